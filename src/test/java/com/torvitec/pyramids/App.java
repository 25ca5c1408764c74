package com.torvitec.pyramids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.mainhall.MainHallActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app under Robolectric as a user and the system would: starts the stand-in servers,
 * launches the manifest's launcher, brings up each screen the app starts and runs the main looper
 * while the app's background work and servers answer.
 */
public final class App {
	private App() {
	}

	public static void servers() {
		standin.ApiServer.start();
		standin.GameServer.start();
	}

	/** Starts the servers with their data as the data file gives it and no user logged in. */
	public static void reset() throws Exception {
		servers();
		standin.ApiServer.reset();
		User.setCurrentUser(null);
	}

	/** Types a login into the launcher and waits for the main hall it opens. */
	public static MainHallActivity login(String login, String password) throws Exception {
		typeLogin(login, password);
		return next(MainHallActivity.class, 20000);
	}

	/** Types a login into the launcher and taps Log in; returns the launcher. */
	public static Activity typeLogin(String login, String password) throws Exception {
		Activity launcher = launch(null);
		edit(launcher, R.id.loginEdit, login);
		edit(launcher, R.id.passwordEdit, password);
		click(launcher, R.string.login_screen_login_button);
		return launcher;
	}

	/** Lets the background tasks the screens queued finish, so none reaches into the next test. */
	public static void settle() {
		for (int i = 0; i < 3; i++) {
			AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					return null;
				}
			}.execute();
			if (!waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED, 20000)) {
				throw new AssertionError("background work still running");
			}
		}
	}

	public static void edit(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the dialog showing, or null. */
	public static String message() {
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Clicks the view of this screen (or of the dialog showing) whose text is this string. */
	public static void click(Activity activity, int text) {
		String label = activity.getString(text);
		AlertDialog dialog = dialog();
		View view = dialog != null ? find(dialog.getWindow().getDecorView(), label) : null;
		if (view == null) {
			view = find(activity.getWindow().getDecorView(), label);
		}
		if (view == null) {
			throw new AssertionError("No view reads " + label);
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String label) {
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the main looper, its clock moving on with real time, until the condition holds; false
	 * after ms milliseconds.
	 */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The manifest's MAIN/LAUNCHER activity, started with the given launch extras (or none). */
	public static Activity launch(Intent extras) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name;
		if (extras != null) {
			main.putExtras(extras);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		return Robolectric.buildActivity(cls, main).setup().get();
	}

	/** Waits for the app to start an activity of this class and brings it up, or returns null. */
	public static <T extends Activity> T next(Class<T> cls, long ms) {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		}, ms);
		return started[0] == null ? null : Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** The newest alert dialog that is showing, or null. */
	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
