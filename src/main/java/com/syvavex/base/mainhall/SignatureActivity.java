/*
 * Captures a handwritten signature and uploads it. The inner PaintView draws finger strokes for
 * each touching pointer into an offscreen bitmap that never shrinks, and clear paints that bitmap
 * white. Submitting renders the view onto a white bitmap and uploads it in an AsyncTask behind a
 * progress dialog, then reads a JSON "code". Code 0 clears the user's needs-signature flag and
 * posts a success message that leads to the ticket-buying screen; any other result shows an error
 * box.
 */
package com.syvavex.base.mainhall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Messenger;
import com.syvavex.base.Messenger.MessageBuilder;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class SignatureActivity extends BaseActivity {

	/**
	 * Created in code and added to paintContainer at full width and height, so its size follows
	 * the container.
	 */
	private PaintView mView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_activity);
		mView = new PaintView(this);
		((FrameLayout)findViewById(R.id.paintContainer)).addView(mView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mView.requestFocus();
	}
	
	
	public void clearButtonClick(View v) {
		mView.clear();
	}
	
	public void sumbitButtonClick(View v) {
		// The snapshot matches the view's current size. It is filled white before drawing because
		// a new bitmap, like the stroke bitmap until clear() runs, is transparent, and the upload
		// needs an opaque background.
		final Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// draw() runs onDraw, which copies the stroke bitmap onto this canvas at the origin.
		mView.draw(canvas);
		
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog dialog;
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(SignatureActivity.this, null, getString(R.string.please_wait));
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					HttpResponse response = ApiWrapper.uploadImage("set_sign", "sign", bitmap);
					if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
						String content = InputStreamUtils.toString(response.getEntity().getContent());
						Log.d("Signature uplaod response: " + content);
						JSONObject json = new JSONObject(content);
						return json.getInt("code");
					}  
				} catch (Exception e) {
					if (Log.LOG_ENABLED) {
						Log.w("Cannot upload signture!");
						e.printStackTrace();
					}
				}
				return 99; 
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				dialog.dismiss();
				if (result == 0) {
					User.getCurrentUser().setNeedsSignature(false);
					MessageBuilder builder = new MessageBuilder();
					builder.setTitle(SignatureActivity.this.getString(R.string.success));
					builder.setMessage(SignatureActivity.this.getString(R.string.signature_sent));
					// Cancelling the message and pressing OK both open the ticket screen, so the
					// user moves on either way.
					builder.setCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showBuyTicketsActivity();
						}
					});
					builder.addOption(getString(R.string.ok), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showBuyTicketsActivity();
						}});
					Messenger.getInstance().postMessage(builder.create());
				} else {
					MessageBox.show(SignatureActivity.this, R.string.error, R.string.signature_not_sent);
				}
			}
		};
		
		task.execute();
	}
	
	private void showBuyTicketsActivity() {
		Intent intent = new Intent(this, BuyTicketsActivity.class);
		startActivity(intent);
	}
	

    class PaintView extends View {
        private final Paint mPaint;

        /**
         * Last known position for each pointer id, so each touch event continues a finger's line
         * from where it last was. Entries are removed on up or cancel, so the next touch starts a
         * new stroke instead of joining the old one.
         */
        private HashMap<Integer, PointF> previousCoordinates = new HashMap<Integer, PointF>();
        
        private Bitmap  mBitmap;
        private Canvas  mCanvas;

        public PaintView(Context context) {
            super(context);
            setFocusable(true);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            // Stroke width is 2dp converted to pixels; round caps hide the joints between the
            // short segments a stroke is built from.
            mPaint.setStrokeWidth(DIPConvertor.dptopx(2));
            mPaint.setStrokeCap(Cap.ROUND);
        }
        
        
        /**
         * Floods the whole bitmap white with the shared paint, then sets the stroke colour back to
         * black. It does nothing before the first size change, because mCanvas is only created in
         * onSizeChanged.
         */
        public void clear() {
        	if (mCanvas != null) {
        		mPaint.setColor(Color.WHITE);
        		mCanvas.drawPaint(mPaint);
        		mPaint.setColor(Color.BLACK);
        		invalidate();
        	}
        }

        @Override
        protected void onSizeChanged(int width, int height, int iw, int ih) {
        	// The bitmap only grows, and old strokes are copied to the top left. For example, a
        	// 1080x600 bitmap and a new 900x800 size give a 1080x800 bitmap, while shrinking to
        	// 900x500 keeps the existing bitmap untouched.
        	final int oldWidth = (mBitmap != null) ? mBitmap.getWidth() : 0;
        	final int oldHeight = (mBitmap != null) ? mBitmap.getHeight() : 0;
        	
        	if (oldWidth >= width && oldHeight >= height)
        		return;
        	
        	Bitmap newBitmap = Bitmap.createBitmap((oldWidth >= width) ? oldWidth : width, 
        										   (oldHeight >= height) ? oldHeight : height, 
        										   Config.ARGB_8888);
        	Canvas c = new Canvas();
            c.setBitmap(newBitmap);

            
            if (mBitmap != null) {
            	// Copy contents from old to new bitmap
            	c.drawBitmap(mBitmap, 0, 0, null);
            }

            mBitmap = newBitmap;
            mCanvas = c;
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	if (mBitmap != null)
        		canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();

            int historySize = event.getHistorySize();
            int pointerCount = event.getPointerCount();
            
            // For each pointer, batched historical samples are replayed in order so fast moves
            // draw as joined segments, then a last segment reaches the current position. With no
            // stored position, the first historical sample seeds the start; on a plain down with
            // no history nothing is drawn and only the position is stored.
            if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE )
            {
            	for (int i = 0; i < pointerCount; i++) {
                    PointF previous = previousCoordinates.get(event.getPointerId(i));
                    for (int h = 0; h < historySize; h++)
                    {
                    	if(previous != null) {
               				paintLine(event.getHistoricalX(i, h), event.getHistoricalY(i, h), previous.x, previous.y);
               				previous.set(event.getHistoricalX(i, h), event.getHistoricalY(i, h));
                    	} else {
                    		previous = new PointF(event.getHistoricalX(i, h), event.getHistoricalY(i, h));
                    	}
                    }
                    
                    if (previous != null) {
               			paintLine(event.getX(i), event.getY(i), previous.x, previous.y);
                    }
                    
                    // The current position becomes the start of this pointer's next segment.
                    previousCoordinates.remove(event.getPointerId(i));
                    previousCoordinates.put(event.getPointerId(i), new PointF(event.getX(i), event.getY(i)));
                }
            }
            
            // Forgets every pointer in the event, so a later touch does not draw a line back to
            // where the last one lifted.
            if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            	for (int i = 0; i < pointerCount; i++) {
            		previousCoordinates.remove(event.getPointerId(i));
            	}
            }
            
            
            // Returning true consumes the down event, so the view keeps receiving the moves and
            // the up of the same gesture.
            return true;
        }
        
        /**
         * Draws only once onSizeChanged has made the bitmap; invalidate schedules onDraw, which
         * copies the bitmap to the screen.
         */
        private void paintLine(float x1, float y1, float x2, float y2) {
    		if( mBitmap != null )
        		mCanvas.drawLine(x1, y1, x2, y2, mPaint);
    		
    		invalidate();
        }
    }
}
