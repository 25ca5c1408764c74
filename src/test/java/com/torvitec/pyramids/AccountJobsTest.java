package com.torvitec.pyramids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.info.TournamentInfoActivity;
import com.syvavex.base.info.TournamentsListActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ChangeAddressActivity;
import com.syvavex.base.manageaccount.ChangeEmailActivity;
import com.syvavex.base.manageaccount.ChangeIconActivity;
import com.syvavex.base.manageaccount.ChangeLoginActivity;
import com.syvavex.base.manageaccount.ChangeNameActivity;
import com.syvavex.base.manageaccount.ChangePasswordActivity;
import com.syvavex.base.manageaccount.ChangeQuestionActivity;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Money;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.CenteredListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 17-26: manage account, the change screens, the balance statement and the tournament
 * history, each from the launcher; every change is read back from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	@Test
	public void manageAccountShowsTheAccountAndOpensEachScreen() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		hall.findViewById(R.id.userNameLabel).performClick();
		ManageAccountActivity acct = loaded(App.next(ManageAccountActivity.class, 5000));
		assertEquals("john", text(acct, R.id.loginLabel));
		assertEquals("john@mail.example", text(acct, R.id.emailLabel));
		assertEquals("John Doe", text(acct, R.id.nameLabel));
		assertEquals("12 Main Street, Springfield", text(acct, R.id.addressLabel));
		assertEquals(ManageAccountActivity.secretQuestionsList[2], text(acct, R.id.questionLabel));
		assertEquals(View.GONE, acct.findViewById(R.id.verifyLabel).getVisibility());
		assertNotNull(((ImageView) acct.findViewById(R.id.userIcon)).getDrawable());

		int[] rows = {R.id.userIcon, R.id.loginLabel, R.id.passwdLabel, R.id.questionLabel, R.id.nameLabel,
				R.id.addressLabel, R.id.emailLabel, R.id.viewAccButton, R.id.showArcadetournamentsButton};
		Class<?>[] screens = {ChangeIconActivity.class, ChangeLoginActivity.class, ChangePasswordActivity.class,
				ChangeQuestionActivity.class, ChangeNameActivity.class, ChangeAddressActivity.class,
				ChangeEmailActivity.class, BalanceActivity.class, TournamentsListActivity.class};
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		for (int i = 0; i < rows.length; i++) {
			View v = acct.findViewById(rows[i]);
			(v.isClickable() ? v : (View) v.getParent()).performClick();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void forcedLoginChange() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("*player1003", "star123");
		ChangeLoginActivity change = App.next(ChangeLoginActivity.class, 5000);
		EditText login = change.findViewById(R.id.loginEdit);
		assertEquals("*player1003", login.getText().toString());
		login.setText("starplayer");
		App.click(change, R.string.label_submit);
		back(hall, change);
		// the game client logs in under the new name (6.8)
		assertEquals("starplayer", tcp("usr"));

		hall = App.login("starplayer", "star123");
		assertEquals("starplayer", text(hall, R.id.userNameLabel));
		assertNull(App.next(ChangeLoginActivity.class, 1000));
		assertEquals("starplayer", ((EditText) App.launch(null).findViewById(R.id.loginEdit)).getText().toString());
	}

	@Test
	public void changeName() throws Exception {
		ManageAccountActivity acct = manage();
		ChangeNameActivity name = open(acct, R.id.nameLabel, ChangeNameActivity.class);
		assertEquals("John", text(name, R.id.firstNameEdit));
		assertEquals("Doe", text(name, R.id.lastNameEdit));
		((EditText) name.findViewById(R.id.firstNameEdit)).setText("Johnny");
		((EditText) name.findViewById(R.id.lastNameEdit)).setText("O'Neil");
		App.click(name, R.string.label_submit);
		back(acct, name);
		assertTrue(App.waitFor(() -> text(acct, R.id.nameLabel).equals("Johnny O'Neil"), 10000));
	}

	@Test
	public void changeEmail() throws Exception {
		ManageAccountActivity acct = manage();
		ChangeEmailActivity email = open(acct, R.id.emailLabel, ChangeEmailActivity.class);
		assertEquals("john@mail.example", text(email, R.id.emailEdit));
		((EditText) email.findViewById(R.id.emailEdit)).setText("johnny@mail.example");
		App.click(email, R.string.label_submit);
		back(acct, email);
		// the confirmed address stays until the new one is confirmed; the new one shows beneath
		assertTrue(App.waitFor(() -> acct.findViewById(R.id.verifyLabel).getVisibility() == View.VISIBLE, 10000));
		assertEquals("john@mail.example", text(acct, R.id.emailLabel));
		assertEquals("johnny@mail.example", text(acct, R.id.verifyLabel));

		// the new address is confirmed elsewhere with the mailed code; the next refresh shows it alone
		Map<String, String> confirm = new HashMap<String, String>();
		confirm.put("password", "john123");
		confirm.put("num", standin.ApiServer.lastConfirmCode("john"));
		assertEquals("0", ApiWrapper.requestAction("confirm_email", confirm).get("code"));
		ChangeNameActivity name = open(acct, R.id.nameLabel, ChangeNameActivity.class);
		App.click(name, R.string.label_submit);
		back(acct, name);
		assertTrue(App.waitFor(() -> text(acct, R.id.emailLabel).equals("johnny@mail.example"), 10000));
		assertEquals(View.GONE, acct.findViewById(R.id.verifyLabel).getVisibility());
	}

	@Test
	public void changePassword() throws Exception {
		ManageAccountActivity acct = manage();
		ChangePasswordActivity pass = open(acct, R.id.passwdLabel, ChangePasswordActivity.class);
		assertEquals(View.VISIBLE, pass.findViewById(R.id.oldPasswordFrame).getVisibility());
		((EditText) pass.findViewById(R.id.oldPasswordEdit)).setText("john123");
		((EditText) pass.findViewById(R.id.newPasswordEdit)).setText("secret77");
		((EditText) pass.findViewById(R.id.confirmNewPasswordEdit)).setText("secret77");
		App.click(pass, R.string.label_submit);
		assertTrue(App.waitFor(pass::isFinishing, 10000));
		assertNotNull(App.login("john", "secret77"));
	}

	@Test
	public void changeQuestionMarksTheCurrentOne() throws Exception {
		ManageAccountActivity acct = manage();
		ChangeQuestionActivity question = open(acct, R.id.questionLabel, ChangeQuestionActivity.class);
		assertEquals(ManageAccountActivity.secretQuestionsList[2], text(question, R.id.questionButton));
		assertEquals("Rex", text(question, R.id.answerEdit));
		question.findViewById(R.id.questionButton).performClick();
		AlertDialog dialog = App.dialog();
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		dialog.getListView().performItemClick(null, 0, 0);
		assertEquals(ManageAccountActivity.secretQuestionsList[0], text(question, R.id.questionButton));
		((EditText) question.findViewById(R.id.answerEdit)).setText("Smith");
		App.click(question, R.string.label_submit);
		back(acct, question);
		assertTrue(App.waitFor(() -> text(acct, R.id.questionLabel).equals(ManageAccountActivity.secretQuestionsList[0]), 10000));
		question = open(acct, R.id.questionLabel, ChangeQuestionActivity.class);
		assertEquals("Smith", text(question, R.id.answerEdit));
	}

	@Test
	public void changeAddressInTheUsAndAnotherCountry() throws Exception {
		ManageAccountActivity acct = manage();
		ChangeAddressActivity address = open(acct, R.id.addressLabel, ChangeAddressActivity.class);
		assertEquals("USA", text(address, R.id.countryButton));
		assertEquals("IL", text(address, R.id.stateButton));
		assertEquals(View.GONE, address.findViewById(R.id.provinceEdit).getVisibility());
		// the zip comes back filled in (6.5), so it need not be typed again
		assertEquals("62701", text(address, R.id.postalCodeEdit));
		address.findViewById(R.id.stateButton).performClick();
		pick(CountriesManager.USAStates().indexOf("CA"));
		App.click(address, R.string.ok);
		assertEquals("CA", text(address, R.id.stateButton));
		((EditText) address.findViewById(R.id.cityEdit)).setText("Los Angeles");
		((EditText) address.findViewById(R.id.addressEdit)).setText("1 Sunset Blvd");
		App.click(address, R.string.label_submit);
		back(acct, address);
		assertTrue(App.waitFor(() -> text(acct, R.id.addressLabel).equals("1 Sunset Blvd, Los Angeles"), 10000));

		address = open(acct, R.id.addressLabel, ChangeAddressActivity.class);
		assertEquals("CA", text(address, R.id.stateButton));
		address.findViewById(R.id.countryButton).performClick();
		pick(CountriesManager.countryList().indexOf("Canada"));
		App.click(address, R.string.ok);
		assertEquals("Canada", text(address, R.id.countryButton));
		assertEquals(View.GONE, address.findViewById(R.id.stateButton).getVisibility());
		assertEquals(View.VISIBLE, address.findViewById(R.id.provinceEdit).getVisibility());
		((EditText) address.findViewById(R.id.provinceEdit)).setText("Ontario");
		((EditText) address.findViewById(R.id.cityEdit)).setText("Toronto");
		((EditText) address.findViewById(R.id.addressEdit)).setText("1 King St");
		((EditText) address.findViewById(R.id.postalCodeEdit)).setText("M5V 2T6");
		App.click(address, R.string.label_submit);
		back(acct, address);
		assertTrue(App.waitFor(() -> text(acct, R.id.addressLabel).equals("1 King St, Toronto"), 10000));
		address = open(acct, R.id.addressLabel, ChangeAddressActivity.class);
		assertEquals("Canada", text(address, R.id.countryButton));
		assertEquals("Ontario", text(address, R.id.provinceEdit));
		assertEquals("M5V 2T6", text(address, R.id.postalCodeEdit));
		assertEquals(View.GONE, address.findViewById(R.id.stateButton).getVisibility());
	}

	/** The standard avatars are the 29 of the grid; an index past the strip of 30 has none (the picture is downloaded instead). */
	@Test
	public void noStandardAvatarPastTheStrip() {
		assertNotNull(Avatar.getStandartAvatar(Avatar.AvatarSize.BIG, 29));
		assertNull(Avatar.getStandartAvatar(Avatar.AvatarSize.BIG, 30));
		assertNull(Avatar.getStandartAvatar(Avatar.AvatarSize.SMALL, 31));
	}

	@Test
	public void changeAvatarFromTheGridAndAnOwnPicture() throws Exception {
		ManageAccountActivity acct = manage();
		ChangeIconActivity icon = open(acct, R.id.userIcon, ChangeIconActivity.class);
		List<ImageView> grid = grid(icon);
		assertNotNull(grid.get(4).getBackground());
		grid.get(8).performClick();
		assertNull(grid.get(4).getBackground());
		App.click(icon, R.string.label_submit);
		back(acct, icon);
		ImageView userIcon = acct.findViewById(R.id.userIcon);
		Bitmap standard = Avatar.getStandartAvatar(Avatar.AvatarSize.MEDIUM, 8);
		assertTrue(App.waitFor(() -> bitmap(userIcon) == standard, 10000));

		icon = open(acct, R.id.userIcon, ChangeIconActivity.class);
		assertEquals(8, icon.getIntent().getIntExtra("avatar_id", 0));
		assertNotNull(grid(icon).get(8).getBackground());
		App.click(icon, R.string.label_choose_picture);
		Intent pick = shadowOf(icon).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Bitmap picture = Bitmap.createBitmap(248, 248, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff2080c0);
		File file = new File(icon.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(icon).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertNotNull(((ImageView) icon.findViewById(R.id.customIcon)).getDrawable());
		App.click(icon, R.string.label_submit);
		back(acct, icon);
		// the server's picture of the account is the one uploaded
		assertTrue(App.waitFor(() -> bitmap(userIcon) != null && bitmap(userIcon) != standard, 10000));
		int pixel = bitmap(userIcon).getPixel(15, 15);
		assertTrue(Math.abs(Color.blue(pixel) - 0xc0) < 12 && Math.abs(Color.red(pixel) - 0x20) < 12);
	}

	@Test
	public void eachRefusalShowsItsMessage() throws Exception {
		ManageAccountActivity acct = manage();
		ChangeLoginActivity login = open(acct, R.id.loginLabel, ChangeLoginActivity.class);
		refused(login, R.id.loginEdit, "9lives", R.string.change_login_error_restrictions);
		refused(login, R.id.loginEdit, "mary", R.string.change_login_error_is_already_in_use);
		refused(login, R.id.loginEdit, "admin", R.string.change_login_error_not_available);
		((EditText) login.findViewById(R.id.loginEdit)).setText("johnny");
		App.click(login, R.string.label_submit);
		back(acct, login);
		assertTrue(App.waitFor(() -> text(acct, R.id.loginLabel).equals("johnny"), 10000));
		login = open(acct, R.id.loginLabel, ChangeLoginActivity.class);
		assertEquals("johnny", text(login, R.id.loginEdit));
		refused(login, R.id.loginEdit, "johnny2", R.string.change_login_error_once_per_7);
		// only an accepted login is kept for the login screen (6.7)
		assertEquals("johnny", ((EditText) App.launch(null).findViewById(R.id.loginEdit)).getText().toString());

		refused(open(acct, R.id.nameLabel, ChangeNameActivity.class), R.id.firstNameEdit, "J0hn!",
				R.string.change_name_error_invalid);
		refused(open(acct, R.id.emailLabel, ChangeEmailActivity.class), R.id.emailEdit, "johnny-at-mail",
				R.string.change_email_error_wrong_email);

		ChangePasswordActivity pass = open(acct, R.id.passwdLabel, ChangePasswordActivity.class);
		refused(pass, R.id.newPasswordEdit, "", R.string.change_password_error1);
		((EditText) pass.findViewById(R.id.confirmNewPasswordEdit)).setText("secret78");
		refused(pass, R.id.newPasswordEdit, "secret77", R.string.change_password_error2);
		((EditText) pass.findViewById(R.id.confirmNewPasswordEdit)).setText("secret77");
		refused(pass, R.id.oldPasswordEdit, "john999", "The old password is wrong");

		refused(open(acct, R.id.questionLabel, ChangeQuestionActivity.class), R.id.answerEdit, " ", "Enter the answer");

		ChangeAddressActivity address = open(acct, R.id.addressLabel, ChangeAddressActivity.class);
		refused(address, R.id.postalCodeEdit, "6270", R.string.change_address_error_wrong_zip);
		refused(address, R.id.cityEdit, "", R.string.change_address_error_wrong_address);
		refused(address, R.id.addressEdit, "", R.string.change_address_error_wrong_address);
	}

	@Test
	public void sessionRefreshReachesTheGameClient() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		String old = ApiWrapper.getSession();
		assertEquals(old, tcp("session"));
		// the server forgets every session; the next request logs in again (6.8)
		standin.ApiServer.reset();
		shadowOf(hall).clickMenuItem(MainHallActivity.MENU_ACCOUNT);
		loaded(App.next(ManageAccountActivity.class, 5000));
		assertNotEquals(old, ApiWrapper.getSession());
		assertEquals(ApiWrapper.getSession(), tcp("session"));
	}

	@Test
	public void sessionsExpiringAtOnceEndInTryAgain() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		// every session the server opens has expired by the next request: one login again, then the message
		standin.ApiServer.sessionLifetime(0);
		shadowOf(hall).clickMenuItem(MainHallActivity.MENU_ACCOUNT);
		ManageAccountActivity acct = App.next(ManageAccountActivity.class, 5000);
		assertTrue(App.waitFor(() -> acct.getString(R.string.try_again).equals(App.message()), 10000));
	}

	/** Amounts as the balance shows them: cents carry into dollars and borrow from them. */
	@Test
	public void amountsKeepCentsBelowOneDollar() {
		Money sum = new Money("0.75");
		sum.add(new Money("0.50"));
		assertEquals("1.25", sum.toString());
		assertTrue(sum.compareTo(new Money("1.10")) > 0);
		Money rest = new Money("2.00");
		rest.substract(new Money("1/4"));
		assertEquals("1.75", rest.toString());
	}

	@Test
	public void balanceStatement() throws Exception {
		ManageAccountActivity acct = manage();
		acct.findViewById(R.id.viewAccButton).performClick();
		BalanceActivity balance = App.next(BalanceActivity.class, 5000);
		ViewGroup cells = balance.findViewById(R.id.cellsContainer);
		assertTrue(App.waitFor(() -> rows(cells).size() == 4, 10000));
		assertTrue(text(balance, R.id.balance_header_text).contains("12.50"));
		assertEquals("Entry fee, tournament #800102", text(rows(cells).get(0), R.id.titleLabel));
		assertEquals("-2.00", text(rows(cells).get(0), R.id.balanceLabel));
		assertEquals("Balance 12.50", text(rows(cells).get(0), R.id.noteLabel));

		rows(cells).get(0).performClick();
		infoOpens("#800102");

		Calendar past = Calendar.getInstance();
		past.add(Calendar.YEAR, -1);
		date(balance, R.id.startEdit, past);
		date(balance, R.id.endEdit, past);
		App.click(balance, R.string.label_submit);
		assertTrue(App.waitFor(() -> cells.getChildCount() == 2
				&& ((TextView) cells.getChildAt(1)).getText().equals(balance.getString(R.string.not_found)), 10000));
	}

	@Test
	public void tournamentHistory() throws Exception {
		ManageAccountActivity acct = manage();
		acct.findViewById(R.id.showArcadetournamentsButton).performClick();
		TournamentsListActivity list = App.next(TournamentsListActivity.class, 5000);
		ViewGroup cells = list.findViewById(R.id.cellsContainer);
		assertTrue(App.waitFor(() -> rows(cells).size() == 2, 10000));
		assertTrue(text(rows(cells).get(1), R.id.titleLabel).endsWith("#800101"));

		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -6);
		date(list, R.id.startEdit, start);
		App.click(list, R.string.label_submit);
		assertTrue(App.waitFor(() -> rows(cells).size() == 3, 10000));
		// a start the server words otherwise is shown as given, then " EST" (6.22)
		assertEquals("2015-01-05 10:00AM EST", text(rows(cells).get(2), R.id.dateView));

		// a day turned in the picker and cancelled is not the one asked for; the field's day is
		View first = rows(cells).get(0);
		list.findViewById(R.id.startEdit).performClick();
		find(App.dialog().getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2035, 0, 1);
		App.click(list, R.string.cancel);
		App.click(list, R.string.label_submit);
		assertTrue(App.waitFor(() -> rows(cells).size() == 3 && rows(cells).get(0) != first, 10000));

		rows(cells).get(1).performClick();
		infoOpens("#800101");
	}

	// ---------------------------------------------------------------- driving

	/** Lets the app's background work end while its user is current (AsyncTasks run one after another). */
	@After
	public void settle() {
		App.settle();
	}

	private MainHallActivity hall;

	private ManageAccountActivity manage() throws Exception {
		App.reset();
		hall = App.login("john", "john123");
		shadowOf(hall).clickMenuItem(MainHallActivity.MENU_ACCOUNT);
		return loaded(App.next(ManageAccountActivity.class, 5000));
	}

	private static ManageAccountActivity loaded(ManageAccountActivity acct) {
		assertTrue(App.waitFor(() -> text(acct, R.id.loginLabel).length() > 0, 10000));
		return acct;
	}

	/** Taps the row of manage account that holds this view and brings up the screen it opens. */
	private static <T extends Activity> T open(ManageAccountActivity acct, int view, Class<T> cls) {
		((View) acct.findViewById(view).getParent()).performClick();
		return App.next(cls, 5000);
	}

	/** Waits for the screen to close and hands its result to the screen that opened it. */
	private static void back(Activity parent, Activity child) {
		assertTrue(App.waitFor(child::isFinishing, 10000));
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void refused(Activity screen, int field, String input, int message) {
		refused(screen, field, input, screen.getString(message));
	}

	/** Types the input, submits, and sees the message the screen shows; then closes it. */
	private static void refused(Activity screen, int field, String input, String message) {
		((EditText) screen.findViewById(field)).setText(input);
		App.click(screen, R.string.label_submit);
		assertTrue(message, App.waitFor(() -> App.dialog() != null && message.contentEquals(
				((TextView) App.dialog().findViewById(android.R.id.message)).getText()), 10000));
		App.click(screen, R.string.ok);
		assertNull(App.dialog());
	}

	/** Drags the picker in the dialog showing from its first item down to item index, slowly. */
	private static void pick(int index) {
		CenteredListView list = App.dialog().findViewById(R.id.yearPicker);
		assertTrue(App.waitFor(() -> list.getHeight() > 0, 2000));
		int distance = index * list.getCellHeight() + ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= index + 1; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, MotionEvent.ACTION_MOVE, x, y - distance * i / (index + 1), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + index * 1000 + 3000, MotionEvent.ACTION_UP, x, y - distance, 0));
		App.waitFor(() -> false, 300);
	}

	/** Opens the date dialog of this field, sets the picker to the day and presses OK. */
	private static void date(Activity screen, int field, Calendar day) {
		screen.findViewById(field).performClick();
		DatePicker picker = find(App.dialog().getWindow().getDecorView(), DatePicker.class).get(0);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		App.click(screen, R.string.ok);
		assertTrue(text(screen, field).endsWith(Integer.toString(day.get(Calendar.YEAR))));
	}

	private static void infoOpens(String tournament) {
		TournamentInfoActivity info = App.next(TournamentInfoActivity.class, 5000);
		assertEquals(tournament.substring(1), info.getIntent().getStringExtra("tournament_id"));
		ViewGroup container = info.findViewById(R.id.infoContainer);
		assertTrue(App.waitFor(() -> container.getChildCount() > 0 && text(container, R.id.titleLabel).endsWith(tournament), 10000));
	}

	/** The grid of ChangeIconActivity: the own picture first, then the standard avatars 1..29. */
	private static List<ImageView> grid(Activity icon) {
		return find(icon.findViewById(R.id.tableLayout), ImageView.class);
	}

	/** The rows of a list screen, without the separators between them. */
	private static List<View> rows(ViewGroup cells) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < cells.getChildCount(); i++)
			if (cells.getChildAt(i) instanceof ViewGroup)
				rows.add(cells.getChildAt(i));
		return rows;
	}

	private static <T extends View> List<T> find(View view, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(view))
			found.add(cls.cast(view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), cls));
		return found;
	}

	private static String text(Object screen, int id) {
		View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static Bitmap bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** What the game client will send in its next LOGIN. */
	private static Object tcp(String field) throws Exception {
		Field f = TCPClient.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(TCPClient.getSharedClient());
	}
}
