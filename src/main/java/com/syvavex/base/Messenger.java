/*
 * Shows messages as dialogs on whichever BaseActivity is current and queues them when none is.
 * Callers build a Message directly, through MessageBuilder, or through a subclass whose showDialog
 * draws a custom view or opens another activity. postMessage either shows the message at once or
 * appends it to a queue, and for urgent ones it also posts a system notification. The singleton
 * registers itself as a BaseActivity listener in its constructor, so the queue is flushed onto the
 * next activity that resumes, and the urgent notification is cancelled at that point.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.ResultsActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
	INSTANCE;
	/**
	 * One labelled button or list entry, paired with the click listener it fires.
	 */
	public static class Option {
		public final String title;
		public final DialogInterface.OnClickListener listener;
		private Option(String title, DialogInterface.OnClickListener listener) {
			this.title = title;
			this.listener = listener;
		}
	}

	/**
	 * Collects dialog settings. create copies the option list, so adding options to the same
	 * builder later does not change messages already created.
	 */
	public static class MessageBuilder {
		private String title;
		private String message;
		private List<Option> options = new LinkedList<Option>();

		private String checkboxTitle;
		private CompoundButton.OnCheckedChangeListener checkboxListener;
		private DialogInterface.OnCancelListener cancelListener;

		public MessageBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MessageBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public MessageBuilder addOption(String title, DialogInterface.OnClickListener listener) {
			Option option = new Option(title, listener);
			options.add(option);
			return this;
		}

		/**
		 * Only one checkbox is kept; a second call replaces the earlier title and listener.
		 */
		public MessageBuilder addCheckbox(String title, CompoundButton.OnCheckedChangeListener listener) {
			this.checkboxTitle = title;
			this.checkboxListener = listener;
			return this;
		}

		public MessageBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		public Message create() {
			return new Message(title, message, options, checkboxTitle, checkboxListener, cancelListener);
		}
	}

	public static class Message {
		public final String title;
		public final String message;
		public final List<Option> options;
		public final CompoundButton.OnCheckedChangeListener checkboxListener;
		public final String checkboxTitle;
        /**
         * No constructor here sets this. A caller must set it to true before showDialog for three
         * options to appear as three buttons rather than a list.
         */
        public boolean threeButtons;
        public final DialogInterface.OnCancelListener cancelListener;

		private Message(String title, String message, List<Option> options,
				String checkboxTitle, CompoundButton.OnCheckedChangeListener checkboxListener, DialogInterface.OnCancelListener cancelListener) {
			this.title = title;
			this.message = message;
			// Plain text messages pass null options, which stay null; hasOptions treats null and
			// an empty list alike.
			if (options==null) {
				this.options = null;
			}
			else {
				this.options = new ArrayList<Option>(options);
			}
			this.checkboxListener = checkboxListener;
			this.checkboxTitle = checkboxTitle;
            this.cancelListener = cancelListener;
		}
		private boolean hasOptions() {
			return options!=null && options.size() > 0;
		}
		/**
		 * A checkbox appears only when a listener was given; a title without a listener is
		 * ignored.
		 */
		private boolean hasCheckbox() {
			return checkboxListener!=null;
		}

		public void showDialog(Context context)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			// The option count decides the layout. None gives a single OK button, and one option
			// becomes the negative button. Two options map to negative then positive, and three
			// with threeButtons map to negative, neutral and positive. Any other count, such as
			// four, becomes a single-choice list.
			if (!hasOptions()) {
				builder.setNegativeButton(R.string.ok, null);
			}
			else {
				if (options.size()==1) {
					Option option = options.get(0);
					builder.setNegativeButton(option.title, option.listener);
				}
				else if (options.size()==2) {
					Option option0 = options.get(0);
					Option option1 = options.get(1);
					builder.setNegativeButton(option0.title, option0.listener);
					builder.setPositiveButton(option1.title, option1.listener);
				}
                else if (threeButtons && options.size() == 3) {
                    Option option0 = options.get(0);
                    Option option1 = options.get(1);
                    Option option2 = options.get(2);
                    builder.setNegativeButton(option0.title, option0.listener);
                    builder.setNeutralButton(option1.title, option1.listener);
                    builder.setPositiveButton(option2.title, option2.listener);
                }
                else {
					String[] items = new String[options.size()];
					for (int i = 0; i < options.size(); i++) {
						items[i] = options.get(i).title;
					}
					// -1 preselects no item. Tapping item n runs option n's listener with which =
					// n, then dismisses the dialog.
					builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							options.get(which).listener.onClick(dialog, which);
							dialog.dismiss();
						}
					});
				}


			}
            // The dialog can be cancelled only when a cancel listener is present; otherwise the
            // user must pick a button or an item.
            if (cancelListener != null) {
                builder.setCancelable(true);
                builder.setOnCancelListener(cancelListener);
            } else {
                builder.setCancelable(false);
            }
			AlertDialog dialog = builder.create();

			if (hasCheckbox()) {
				CheckBox view = (CheckBox)LayoutInflater.from(context).inflate(R.layout.alert_dialog_checkbox, null);
				view.setText(checkboxTitle);
				view.setOnCheckedChangeListener(checkboxListener);
				dialog.setView(view);
			}

			dialog.show();
		}
	}

	/**
	 * Opens ResultsActivity with the title and message as extras instead of showing a dialog.
	 */
	public static class FreeWinMessage extends Message{
		public FreeWinMessage(String _title, String _message)
		{
			super(_title,_message,new LinkedList<Option>(),null,null,null);
		}

		@Override
		public void showDialog(Context context)
		{
			Intent i = new Intent(context,ResultsActivity.class);
			i.putExtra("title",title);
			i.putExtra("message",message);
			context.startActivity(i);
		}
	}

	/**
	 * Shows the message inside the coin_dialog layout with a single OK button.
	 */
	public static class TicketWinMessage extends Message{
		public TicketWinMessage(String _title, String _message)
		{
			super(_title,_message,new LinkedList<Option>(),null,null,null);
		}

		@Override
		public void showDialog(Context context)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setPositiveButton(context.getString(R.string.ok), null);
			ViewGroup dialogLayout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.coin_dialog, null);
			TextView messageView = (TextView)dialogLayout.findViewById(R.id.messageView);
			messageView.setText(message);
			builder.setView(dialogLayout);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * All three listeners receive null as their View argument.
	 */
	public static class DoubleMessage extends Message{
		public final View.OnClickListener onTakeClicledListener;
		public final View.OnClickListener onDropClicledListener;
		public final View.OnClickListener onViewBoardClicledListener;
		public final String pipCount;

		public DoubleMessage(String _title, String _message,String _pipCount,View.OnClickListener _onTakeClicledListener,View.OnClickListener _onDropClicledListener,View.OnClickListener _onViewBoardClicledListener)
		{
			super(_title,_message,new LinkedList<Option>(),null,null,null);
			onTakeClicledListener = _onTakeClicledListener;
			onDropClicledListener = _onDropClicledListener;
			onViewBoardClicledListener = _onViewBoardClicledListener;
			pipCount = _pipCount;

		}

		@Override
		public void showDialog(Context context)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			ViewGroup dialogLayout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.double_dialog, null);
			TextView titleTextView = (TextView)dialogLayout.findViewById(R.id.titleView);
			Button takeButton = (Button)dialogLayout.findViewById(R.id.takeButton);
			Button dropButton = (Button)dialogLayout.findViewById(R.id.dropButton);
			Button viewBoardButton = (Button)dialogLayout.findViewById(R.id.viewBoardButton);
			TextView pips = (TextView)dialogLayout.findViewById(R.id.pipCount);

			// ARGB colours with alpha 0x33; the MULTIPLY filter tints the take button green and
			// the drop button red.
			int greenChannel = 0x3300ff00;
            takeButton.getBackground().setColorFilter(greenChannel, PorterDuff.Mode.MULTIPLY);

			int redChannel = 0x33ff0000;
            dropButton.getBackground().setColorFilter(redChannel, PorterDuff.Mode.MULTIPLY);

			builder.setView(dialogLayout);
			// Cancelling the dialog, for example with the back key, behaves like the view-board
			// button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					onViewBoardClicledListener.onClick(null);
				}
			});
			// The button listeners are attached after show and capture this final dialog, so each
			// click dismisses it before calling back.
			final AlertDialog dialog = builder.create();
			dialog.show();
			titleTextView.setText(message);
			takeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					onTakeClicledListener.onClick(null);
				}
			});
			dropButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					onDropClicledListener.onClick(null);
				}
			});

			viewBoardButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					onViewBoardClicledListener.onClick(null);
				}
			});
			pips.setText(pipCount);
		}


	}

	public static Messenger getInstance() {
		return INSTANCE;
	}

	private static final int URGENT_NOTIFICATION = 1;
	private Queue<Message> delayedMessages = new LinkedList<Message>();

	/**
	 * Registration happens when INSTANCE is first initialized, the first time Messenger is used.
	 */
	Messenger() {
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}

	public void postMessage(String title, String message) {
		postMessage(title, message, false);
	}

	public void postMessage(String title, String message, boolean urgent) {
		Message messageObject = new Message(title, message, null, null, null, null);
		postMessage(messageObject, urgent);
	}

	public void postMessage(Message message) {
		postMessage(message, false, false);
	}

	public void postMessage(Message message, boolean urgent) {
		postMessage(message, urgent, false);
	}

	/**
	 * A delayed message is queued even while an activity is showing and reaches the user on the
	 * next resume. An urgent message also replaces any earlier urgent notification, which shares
	 * id 1, and tapping that notification opens the game activity.
	 */
	public void postMessage(Message message, boolean urgent, boolean delayed) {
		BaseActivity activity = BaseActivity.getCurrentActivity();
		if (activity==null || delayed) {
			if (urgent) {
				NotificationManager manager = (NotificationManager)BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(URGENT_NOTIFICATION);
				Intent intent = new Intent(BaseApplication.getInstance(), AbstractGameFactory.getInstance().getGameActivityClass());
				PendingIntent pendingIntent = PendingIntent.getActivity(BaseApplication.getInstance(), 0, intent, 0);
				Notification notification = new NotificationCompat.Builder(BaseApplication.getInstance())
					.setContentIntent(pendingIntent)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(message.title)
					.setContentText(message.message)
					.build();
				manager.notify(URGENT_NOTIFICATION, notification);
			}
			delayedMessages.offer(message);
		}
		else {
			presentMessageAsAlert(activity, message);
		}
	}

	private void presentMessageAsAlert(Context context, Message message) {
		message.showDialog(context);
	}

	@Override
	public void onActivityDidAppear(Activity activity) {
		NotificationManager manager = (NotificationManager)BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(URGENT_NOTIFICATION);
		// Copying and clearing first means a message queued while these dialogs are shown goes
		// into the emptied queue, not into the list being iterated.
		List<Message> messagesCopy = new ArrayList<Message>(delayedMessages);
		delayedMessages.clear();
		for (Message message : messagesCopy) {
			presentMessageAsAlert(activity, message);
		}
	}

	@Override
	public void onActivityDidDisappear() {
		// Do nothing. We handle it in postMessage
	}
}
