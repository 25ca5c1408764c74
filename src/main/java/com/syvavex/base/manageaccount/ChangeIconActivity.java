/*
 * Lets the user choose an account picture, either one of the standard avatars or a custom image
 * from the device gallery, and sends the choice through the "change_face" action. currentIcon
 * tracks the choice: 1 up to avatarCount - 1 is a standard avatar, while 0 or -1 means the custom
 * slot backed by customIconBitmap. initControls builds the avatar grid into icons, with index 0
 * being the custom ImageView from the layout, and onActivityResult fills the custom slot when the
 * gallery returns. On submit the custom bitmap is uploaded as a file, otherwise the avatar id is
 * sent, and success returns RESULT_OK with a refresh flag.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.model.Avatar;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class ChangeIconActivity extends BaseActivity{

	private Bitmap customIconBitmap = null;
	/**
	 * Size of icons: slot 0 is the custom picture and slots 1 to 29 are standard avatars.
	 */
	private static final int avatarCount = 30;
	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	private final int IMAGE_UPLOAD = 1;
	/**
	 * Starts from the avatar_id extra; it becomes -1 whenever the custom image is selected.
	 */
	private int currentIcon = 0;
	/**
	 * Edge, in pixels, of the square that a picked image is scaled to before upload.
	 */
	private static final int iconWidth = 31;
	private ImageView customIcon;
	private TableLayout tableLayout;
	private ImageView[] icons = new ImageView[avatarCount];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_icon_layout);
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so a missing avatar_id selects the custom
		// slot.
		currentIcon = extras.getInt("avatar_id");
		initControls();
	}
	private void initControls(){
		tableLayout = (TableLayout)findViewById(R.id.tableLayout);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int avCellWidth = DIPConvertor.dptopx(48);
		// Row capacity comes from screen width. For example, with a 480 px screen and the two
		// dptopx values at 30 and 72, the result is (480 - 30) / 72 = 6.
		int numCellInRow = (screenWidth - DIPConvertor.dptopx(20))/avCellWidth;
		int columnNumber = 0;
		LinearLayout tableRow = null;
		int rowNumber = 0;
		// Creates views only for standard avatars 1 to avatarCount - 1; slot 0 comes from the
		// layout below.
		for(int i = 1; i <= avatarCount -1; i++){
			if(columnNumber == 0){
				tableRow = new LinearLayout(ChangeIconActivity.this);
				tableRow.setOrientation(LinearLayout.HORIZONTAL);
				tableRow.setGravity(Gravity.LEFT);
				// Each new row is inserted at index rowNumber + 1, so the rows follow the table's
				// first child in order.
				tableLayout.addView(tableRow, rowNumber + 1, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			ImageView addedImageView = new ImageView(ChangeIconActivity.this);
			addedImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.width = DIPConvertor.dptopx(40);
			lp.height = DIPConvertor.dptopx(40);
			int margin = DIPConvertor.dptopx(4);
			lp.bottomMargin = margin;
			lp.topMargin = margin;
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			tableRow.addView(addedImageView, lp);
			icons[i] = addedImageView;
			columnNumber++;
			// A row is closed after numCellInRow - 1 icons. With numCellInRow at 6, icons 1 to 5
			// fill row 0 and icon 6 starts row 1.
			if(columnNumber == numCellInRow - 1){
				columnNumber = 0;
				rowNumber++;
			}
		}
					
		customIcon = (ImageView)findViewById(R.id.customIcon);
		icons[0] = customIcon;
		// When the custom slot is the current choice it gets the border. customIconBitmap is still
		// null at this point, so the view shows no image.
		if(currentIcon == -1 || currentIcon == 0){
			customIcon.setImageBitmap(customIconBitmap);
			customIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
		}
		
		for(int i = 0; i < avatarCount; i++){
			// Slot 0 keeps its own image, slots 1 and up show standard avatar i, and the slot
			// equal to currentIcon gets the border.
			if(i > 0)icons[i].setImageBitmap(Avatar.getStandartAvatar(Avatar.AvatarSize.MEDIUM, i));
			if(i == currentIcon){
				icons[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
			}
			// Every slot, the custom one included, gets a listener that clears all borders,
			// records the tapped slot (i, or -1 for the custom view) and borders the tapped view.
			icons[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for(int i = 1; i < avatarCount; i++){
						icons[i].setBackgroundDrawable(null);
						if(v == icons[i])currentIcon = i;
						if(v == customIcon)currentIcon = -1;
					}
					customIcon.setBackgroundDrawable(null);
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));					
				}
			});
		}
	}
	/**
	 * The gallery is offered only when the current user's e-mail is confirmed. Otherwise a dialog
	 * can open ConfirmSignupActivity, passing the stored user name and password.
	 */
	public void choosePictureClick(View button){
		final ChangeIconActivity context = this;
		
		final User user = User.getCurrentUser();
		if(!user.isEmailConfirmed()){
			AlertDialog.Builder builder = new AlertDialog.Builder(ChangeIconActivity.this);
			builder.setTitle(R.string.change_icon_needs_reg_title);
			builder.setMessage(R.string.change_icon_needs_reg_message);
			builder.setPositiveButton(R.string.change_icon_needs_reg_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					User cUser = User.getCurrentUser();
					Intent intent = 
						new Intent(context, ConfirmSignupActivity.class);
					intent.putExtra("username", cUser.getUser());
					intent.putExtra("password", cUser.getPassword());					
					context.startActivity(intent );
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.change_icon_needs_reg_negative, null);		    
			builder.create().show();
		}else{
			// The picked image comes back in onActivityResult under IMAGE_UPLOAD.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), IMAGE_UPLOAD);
		}
	}
	/**
	 * Builds both tasks but runs only one, chosen by currentIcon at the time of the tap.
	 */
	public void sumbitButtonClick(View button){
		AsyncTask<Void, Void,  Map<String, String>> chooseStandartIconTask = new AsyncTask<Void, Void, Map<String, String>>(){
			ProgressDialog pd;
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				pd.dismiss();
				if(result != null){
					// Any code other than "0" shows the server's "descr" text as the error.
					if(result.get("code").equals("0")){
						Intent res = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
						res.putExtra("EXTRA_ACTIVITY_REFRESH", true);
						setResult(RESULT_OK, res);
						finish();
						
					}else{
						MessageBox.show(ChangeIconActivity.this, R.string.error, result.get("descr") );
					}
					
				}else{
					MessageBox.show(ChangeIconActivity.this, R.string.error, R.string.try_again );
				}
			}
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(ChangeIconActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.wait));
				super.onPreExecute();
			}
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> parameters = new HashMap<String, String>();
				// The server id is the slot index plus one, so slot 5 is sent as "6".
				parameters.put("id", Integer.toString(currentIcon + 1));
				Map<String, String> result = null;
				// An exception leaves result null, which onPostExecute reports with the try-again
				// message.
				try {
					result  = ApiWrapper.requestAction("change_face", parameters);
				} catch (Exception e) {
				}
				return result;
			}
		};
		AsyncTask<Void, Void,  HttpResponse> setCustomIconTask = new AsyncTask<Void, Void, HttpResponse>(){
			ProgressDialog pd;
			@Override
			protected void onPostExecute(HttpResponse result) {
				super.onPostExecute(result);
				pd.dismiss();
				// A chosen picture that did not reach the server stays, so the user can try again.
				if (result == null && customIconBitmap != null) {
					MessageBox.show(ChangeIconActivity.this, R.string.error, R.string.try_again);
					return;
				}
				// Any other outcome clears the stored bitmap and closes with RESULT_OK and the
				// refresh flag.
				customIconBitmap = null;
				Intent res = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
				res.putExtra("EXTRA_ACTIVITY_REFRESH", true);
				setResult(RESULT_OK, res);
				finish();
			}
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(ChangeIconActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.wait));
				super.onPreExecute();
			}
			@Override
			protected HttpResponse doInBackground(Void... params) {
				HttpResponse result = null;
				try {
					// Sends the bitmap under the "avafile" field to the same "change_face" action
					// used for standard avatars.
					result = ApiWrapper.uploadImage("change_face", "avafile", customIconBitmap);
				} catch (Exception e) {
				}
				return result;
			}
		};
		// 0 and -1 both mean the custom slot, matching the test in initControls.
		if(currentIcon == -1 || currentIcon == 0){
			setCustomIconTask.execute();
		}else{
			chooseStandartIconTask.execute();
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		super.onActivityResult(requestCode, resultCode, intent);
		// A null intent, as when the pick returns no data, is ignored.
		if(requestCode == IMAGE_UPLOAD && intent != null){
			Uri dataUri = Uri.parse(intent.getDataString());
			ContentResolver contentResolver = getContentResolver();				
			try{				
				InputStream is = contentResolver.openInputStream(dataUri);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at one eighth of the width and height to keep memory low before the
				// final scale.
				opts.inSampleSize = 8 ;				
				customIconBitmap = BitmapFactory.decodeStream(is, null, opts);
				is.close();
				if(customIconBitmap != null){
					// Scaled to iconWidth by iconWidth without filtering, then shown in the custom
					// slot, which becomes the only bordered slot.
					customIconBitmap = Bitmap.createScaledBitmap(customIconBitmap, iconWidth, iconWidth, false);
					customIcon.setImageBitmap(customIconBitmap);
					customIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
					for(int i = 1; i < avatarCount; i++){
						icons[i].setBackgroundDrawable(null);
					}
					// Marks the custom slot as selected, so submit takes the upload path.
					currentIcon = -1;
				}else{
					// A stream that does not decode is turned into an IOException, so the same
					// catch shows its message.
					throw new FileNotFoundException("File not found or has wrong extension!");
				}				
			}catch (IOException e){
				MessageBox.show(ChangeIconActivity.this, R.string.error, e.getMessage());
			}					
		}				
	}
}
