/*
 * Lets the user edit a postal address and send it to the server through the "change_address"
 * action. onCreate fills the fields from the launching intent's extras, then builds two reusable
 * scroll-picker dialogs, one over CountriesManager.countryList() and one over
 * CountriesManager.USAStates(), opened by the country and state buttons. The chosen country
 * decides which inputs show: "USA" shows the state button and hides the province row, and any
 * other country does the reverse. On submit a background task builds the request from the current
 * field texts and turns the server's numeric code into either a RESULT_OK finish or an error
 * message.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.utils.StringListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeAddressActivity extends BaseActivity {
	Button countryButton;
	Button stateButton;
	EditText cityEdit;
	EditText provinceEdit;
	EditText postalCodeEdit;
	EditText addressEdit;
	TextView postalCodeLabel;
	TextView provinceTitle;
	CenteredListView countryPicker;
	/**
	 * Paired with countryPicker; the OK handler reads the position stored in this adapter, not the
	 * picker's own state.
	 */
	Adapter countryAdapter;
	CenteredListView statePicker;
	Adapter stateAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_address_layout);
		// initControls has to run before initPickers, because initPickers attaches click listeners
		// to the buttons that initControls looks up.
		initControls();
		initPickers();
		
	}
	
	/**
	 * Sends the form as it reads at the moment of the tap, showing a wait dialog until the
	 * background request returns.
	 */
	public void sumbitButtonClick(View button){
		new AsyncTask<Void, Void, Map<String, String>>(){
			ProgressDialog dialog;
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				// The button holds the displayed country name, and CountriesManager.getCode turns
				// it into the value sent under "country".
				String countryCode = CountriesManager.getCode(countryButton.getText().toString());
				Map<String, String> parameters = new HashMap<String, String>();
				
				parameters.put("country", countryCode);
				parameters.put("street", addressEdit.getText().toString());
				parameters.put("city", cityEdit.getText().toString());
				parameters.put("zip", postalCodeEdit.getText().toString());
				
				// This uses the same "USA" test that switches the visible inputs. With "USA" the
				// request gets region "us" plus the state button text. Any other name gets region
				// "int" plus the province text. The hidden field's text is never sent.
				if(countryButton.getText().toString().equals("USA")){
					parameters.put("region", "us");
					parameters.put("state", stateButton.getText().toString());
				}else{
					parameters.put("region", "int");
					parameters.put("province", provinceEdit.getText().toString());
				}
				
				try {
					
					// Any exception from the request becomes null, which onPostExecute handles
					// like a reply without a code.
					return ApiWrapper.requestAction("change_address", parameters);
				} catch (Exception e) {
					return null;
				}
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is set here, before the worker starts, and dismissed first in
				// onPostExecute, so the field is never null when it is used.
				dialog = ProgressDialog.show(ChangeAddressActivity.this, null, getString(R.string.wait));
			}
			
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// No case matches 99, so a null reply or a reply without "code" keeps it and
				// reaches the default branch. For example, a network exception shows the try-again
				// message.
				int resultCode = 99;
				if(result!=null && result.get("code")!= null )resultCode = Integer.parseInt(result.get("code"));
				switch (resultCode) {
				case 0:
					// Code 0 is success: the result intent carries EXTRA_ACTIVITY_REFRESH=true for
					// the caller that started this screen, and the activity closes.
					Intent res = new Intent(ChangeAddressActivity.this, ManageAccountActivity.class);
					res.putExtra("EXTRA_ACTIVITY_REFRESH", true);
					setResult(RESULT_OK, res);
					finish();
					break;
				// 14 is reported as a bad zip, 13 and 15 share the wrong-address message, and
				// every other code, 99 included, gets the generic retry message.
				case 14:
					MessageBox.show(ChangeAddressActivity.this, R.string.error, R.string.change_address_error_wrong_zip);
					break;
				case 15:
				case 13:
					MessageBox.show(ChangeAddressActivity.this, R.string.error, R.string.change_address_error_wrong_address);
					break;
				default:
					MessageBox.show(ChangeAddressActivity.this, R.string.error, R.string.try_again);
					break;
				}
			}
		}.execute();
	}

	private void initControls() {
		countryButton = (Button)findViewById(R.id.countryButton);
		stateButton = (Button)findViewById(R.id.stateButton);
		cityEdit = (EditText)findViewById(R.id.cityEdit);
		provinceTitle = (TextView)findViewById(R.id.provinceTitle);
		provinceEdit = (EditText)findViewById(R.id.provinceEdit);
		postalCodeEdit = (EditText)findViewById(R.id.postalCodeEdit);
		addressEdit = (EditText)findViewById(R.id.addressEdit);
		postalCodeLabel = (TextView)findViewById(R.id.postalCodeLabel);
		// The launching intent must carry extras with a non-null EXTRA_COUNTRY, because that value
		// is compared with equals below; the other extras may be absent.
		Bundle args = getIntent().getExtras();
		countryButton.setText(args.getString("EXTRA_COUNTRY"));
		stateButton.setText(args.getString("EXTRA_STATE"));
		cityEdit.setText(args.getString("EXTRA_CITY"));
		provinceEdit.setText(args.getString("EXTRA_PROVINCE"));
		addressEdit.setText(args.getString("EXTRA_ADDRESS"));
		postalCodeEdit.setText(args.getString("EXTRA_POSTAL_CODE"));
		// Mirrors the country dialog's OK handler for the starting value. For other countries only
		// the state button is hidden here, and the province row and postal label keep their layout
		// defaults.
		if(args.getString("EXTRA_COUNTRY").equals("USA")){
			postalCodeLabel.setText(getResources().getString(R.string.change_address_3));
			stateButton.setVisibility(View.VISIBLE);
			provinceTitle.setVisibility(View.GONE);
			provinceEdit.setVisibility(View.GONE);
		}else{
			stateButton.setVisibility(View.GONE);
		}
		
		
	}
	/**
	 * Builds both picker dialogs once. Each dialog is shown again on every button tap, so its
	 * adapter's stored position carries over between openings.
	 */
	private void initPickers() {
		AlertDialog.Builder pickerDialogBuilder = new AlertDialog.Builder(this);
		View viewInFlater = LayoutInflater.from(ChangeAddressActivity.this).inflate(R.layout.centered_list_layout, null);
		 countryPicker = (CenteredListView)viewInFlater.findViewById(R.id.yearPicker);
		countryAdapter = new Adapter(ChangeAddressActivity.this, CountriesManager.countryList());
		countryPicker.setAdapter(countryAdapter);
		countryPicker.setCellHeight(DIPConvertor.dptopx(48));
		// The picker and the adapter both start at row 0 whatever country is already on the
		// button, so pressing OK without scrolling picks the first list entry.
		countryPicker.setSelectedIndex(0);
		
		countryAdapter.setCurrentPosition(0);
		countryPicker.setInfinite(false);
	
		pickerDialogBuilder.setCancelable(true);
		pickerDialogBuilder.setView(viewInFlater);
		final Dialog countryDialog = pickerDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the adapter position written by the selection listener below.
				countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));
				if(countryAdapter.getItem(countryAdapter.getCurrentPoition()).equals("USA")){
					stateButton.setVisibility(View.VISIBLE);
					provinceTitle.setVisibility(View.GONE);
					provinceEdit.setVisibility(View.GONE);
					postalCodeLabel.setText(getResources().getString(R.string.change_address_3));
					
				}else{
					provinceTitle.setVisibility(View.VISIBLE);
					provinceEdit.setVisibility(View.VISIBLE);
					stateButton.setVisibility(View.GONE);
					// A non-US choice restores the province input and the generic postal label.
					// Both branches must stay in step with the same test in initControls and
					// sumbitButtonClick.
					postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
				}
				
			}
		}).setNegativeButton(R.string.cancel, null).create();
		
		// Every scroll selection is stored in the adapter, and cancelling the dialog does not
		// reset it.
		countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(CenteredListView view, int position) {
				countryAdapter.setCurrentPosition(position);
			}
		});
		
		AlertDialog.Builder stateDialogBuilder = new AlertDialog.Builder(this);
		View stateView = LayoutInflater.from(ChangeAddressActivity.this).inflate(R.layout.centered_list_layout, null);
		 statePicker = (CenteredListView)stateView.findViewById(R.id.yearPicker);
		// Same setup as the country picker, but over the list of US states; its OK button only
		// sets the state button text.
		stateAdapter = new Adapter(ChangeAddressActivity.this, CountriesManager.USAStates());
		statePicker.setAdapter(stateAdapter);
		statePicker.setCellHeight(DIPConvertor.dptopx(48));
		statePicker.setSelectedIndex(0);
		
		stateAdapter.setCurrentPosition(0);
		statePicker.setInfinite(false);
	
		stateDialogBuilder.setCancelable(true);
		stateDialogBuilder.setView(stateView);
		final Dialog stateDialog = stateDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPoition()));
			}
		}).setNegativeButton(R.string.cancel, null).create();
		
		statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(CenteredListView view, int position) {
				stateAdapter.setCurrentPosition(position);
			}
		});
		
		countryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				countryDialog.show();
				
			}
		});
		stateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stateDialog.show();
				
			}
		});
	
	}
	
	
	
	/**
	 * An ArrayAdapter of strings that also remembers one selected position for the dialog's OK
	 * handler; the int field starts at 0.
	 */
	private class  Adapter extends ArrayAdapter<String>{

		int position;

		public Adapter(Context context, List<String> objects) {
			super(context, R.layout.year_list_cell, objects);
		}
		
		public int getCurrentPoition() {
			return position;
		}

		public void setCurrentPosition(int position) {
			this.position = position;
		}

		/**
		 * Reuses convertView when the list recycles a row and otherwise inflates a new cell;
		 * either way the cell gets the string at that index.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StringListCell stringView;
			if (convertView != null) {
				stringView = (StringListCell)convertView;
			} else {
				stringView = (StringListCell)getLayoutInflater().inflate(R.layout.string_list_cell, null);
			}
			stringView.setItem(getItem(position));
			return stringView;
		}
		
	}

}
