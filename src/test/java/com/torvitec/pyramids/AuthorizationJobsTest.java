package com.torvitec.pyramids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.PagerActivity;
import com.syvavex.base.authorization.PromotionActivity;
import com.syvavex.base.authorization.SignupActivity;
import com.syvavex.base.authorization.SocialAuthActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.CenteredListView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ApiServer;

/** Jobs 1-8 of NOTES.md: log in, sign up, social log-in, pager, promotion, registration, e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationJobsTest {

	/** The app as built with logging on (settings.xml config_log_enabled true). */
	public static class LoggingOn extends PyramidsApplication {
		@Override
		public boolean isLogEnabled() {
			return true;
		}
	}

	@Test
	public void logInShowsNameBalanceAndTournaments() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		assertNotNull(hall);
		assertEquals("john", App.text(hall, R.id.userNameLabel));
		assertEquals("12.50", App.text(hall, R.id.ticketCountLabel));
		View instant = hall.findViewById(R.id.instantTournaments);
		assertEquals(3, ((ViewGroup) instant.findViewById(R.id.cellsContainer)).getChildCount());
	}

	@Test
	public void logInRefusals() throws Exception {
		App.reset();
		Activity launcher = App.typeLogin("john", "");
		// The message is read with no wait, right after the click has idled the main looper, so
		// the empty password is refused before any server reply.
		assertEquals(launcher.getString(R.string.signup_fill_all), App.message());
		App.click(launcher, R.string.ok);

		App.edit(launcher, R.id.passwordEdit, "wrong");
		App.click(launcher, R.string.login_screen_login_button);
		// A wrong password needs the server's answer, so the message is polled for up to 20 s; no
		// user is set afterwards.
		assertTrue(App.waitFor(() -> launcher.getString(R.string.login_error_auth).equals(App.message()), 20000));
		assertNull(User.getCurrentUser());
	}

	@Test
	public void logInFromLaunchExtras() throws Exception {
		App.reset();
		App.launch(new Intent().putExtra("login", "mary").putExtra("password", "mary123"));
		assertNotNull(App.next(MainHallActivity.class, 20000));
		// The session is kept so the second launch can hand it over as sso_session; the same
		// session must come back.
		String session = User.getCurrentUser().getSession();

		// another app of the suite hands over its open session
		settle();
		// settle, the @After method called here by hand, first lets the first main hall's
		// background work end. Clearing the user then makes the second launch log in by the
		// handed-over session alone.
		User.setCurrentUser(null);
		App.launch(new Intent().putExtra("sso_login", "mary").putExtra("sso_session", session));
		assertNotNull(App.next(MainHallActivity.class, 20000));
		assertEquals(session, User.getCurrentUser().getSession());
	}

	@Test
	@Config(application = LoggingOn.class)
	public void logInAsPickedTestUser() throws Exception {
		App.reset();
		Activity launcher = App.launch(null);
		App.click(launcher, R.string.login_screen_test_users_button);
		// Item 0 of the test-user list fills the login field with its name, which is then used to
		// log in.
		shadowOf(App.dialog()).clickOnItem(0);
		assertEquals("john_111", App.text(launcher, R.id.loginEdit));
		App.click(launcher, R.string.login_screen_login_button);
		assertNotNull(App.next(MainHallActivity.class, 20000));
		assertEquals("john_111", User.getCurrentUser().getUser());
	}

	@Test
	public void signUpThenLogIn() throws Exception {
		App.reset();
		SignupActivity signup = fillSignup("newplayer", "newplayer is available.");
		assertTrue(App.text(signup, R.id.year).matches("19\\d\\d"));
		App.edit(signup, R.id.captchaText, ApiServer.lastCaptchaAnswer());
		App.click(signup, R.string.label_sign_up);
		// Both the dialog and its text are checked, so an earlier or progress dialog does not end
		// the wait.
		assertTrue(App.waitFor(() -> App.dialog() != null
				&& signup.getString(R.string.signup_success_message).equals(App.message()), 20000));
		App.click(signup, R.string.ok);
		assertNotNull(App.next(MainHallActivity.class, 20000));
		assertEquals("newplayer", User.getCurrentUser().getUser());
	}

	@Test
	public void signUpRefusals() throws Exception {
		App.reset();
		// The taken-name note does not block the form. The captcha is checked first, so "WRONG"
		// gets the bad-captcha message.
		SignupActivity signup = fillSignup("john", "john is already taken.");
		App.edit(signup, R.id.captchaText, "WRONG");
		App.click(signup, R.string.label_sign_up);
		assertTrue(App.waitFor(() -> signup.getString(R.string.signup_failed_bad_captcha).equals(App.message()), 20000));
		App.click(signup, R.string.ok);

		// With the right captcha answer, the server's own taken-name refusal is shown word for
		// word as the dialog message.
		App.edit(signup, R.id.captchaText, ApiServer.lastCaptchaAnswer());
		App.click(signup, R.string.label_sign_up);
		assertTrue(App.waitFor(() -> "The login john is already taken.".equals(App.message()), 20000));
	}

	/** A year picker flung before it is given its years stops; the fling must not crash the app. */
	@Test
	public void pickerFlungBeforeItHasItems() {
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.centered_list_layout, null);
		CenteredListView picker = view.findViewById(R.id.yearPicker);
		picker.setCellHeight(48);
		// No items were ever given to the picker. The test passes if the fling and the looper work
		// it posts throw nothing.
		picker.fling(2000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void socialLogInForEachNetwork() throws Exception {
		// Ids 4, 1 and 3 pick the Facebook, Twitter and Google buttons in the ternary below.
		for (int network : new int[] {4, 1, 3}) {
			App.reset();
			Activity launcher = App.launch(null);
			App.click(launcher, network == 4 ? R.string.login_screen_facebook_button
					: network == 1 ? R.string.login_screen_twitter_button : R.string.login_screen_google_button);
			SocialAuthActivity auth = App.next(SocialAuthActivity.class, 5000);
			// Only the Google path asks for GET_ACCOUNTS. The grant and the result callback, with
			// request code 3, are both made by hand here.
			if (network == 3) {
				String[] accounts = {Manifest.permission.GET_ACCOUNTS};
				assertEquals(accounts[0], shadowOf(auth).getLastRequestedPermission().requestedPermissions[0]);
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(accounts);
				auth.onRequestPermissionsResult(3, accounts, new int[] {PackageManager.PERMISSION_GRANTED});
			}
			assertTrue(App.waitFor(auth::isFinishing, 10000));
			assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
			// The launcher receives the auth screen's result as it would when that screen
			// finishes. Only then does it open the main hall.
			shadowOf(launcher).receiveResult(auth.getIntent(), Activity.RESULT_OK, shadowOf(auth).getResultIntent());
			assertNotNull(App.next(MainHallActivity.class, 20000));
			assertEquals("samsocial", User.getCurrentUser().getUser());
			// Runs between iterations, because the next App.reset clears the user while its
			// background work could still be running.
			settle();
		}
	}

	@Test
	public void pagerAfterLogIn() throws Exception {
		App.reset();
		logInAsPat();
		// logInAsPat waits only for the user to be set, so the pager's start intent is still
		// queued here.
		PagerActivity pager = App.next(PagerActivity.class, 5000);
		assertEquals(pager.getString(R.string.pager_title_multiple), App.text(pager, R.id.titleView));
		ListView list = pager.findViewById(R.id.listView);
		// two messages and the one challenge of this game, each part with its header
		assertEquals(5, list.getAdapter().getCount());
		// Position 4, the last row, is the challenge. Clicking it starts an ACTION_VIEW whose URL
		// carries the challenge id, the user and the current session.
		list.performItemClick(null, 4, 0);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().contains("chid=C-5001&partner=AA&a_usr=pat&a_sid=" + User.getCurrentUser().getSession()));
	}

	@Test
	public void promotionAfterLogIn() throws Exception {
		App.reset();
		logInAsPat();
		PromotionActivity promotion = App.next(PromotionActivity.class, 5000);
		assertEquals("Valid until Dec 31, 2035", App.text(promotion, R.id.endDateView));
	}

	@Test
	public void completeRegistrationFromMainHall() throws Exception {
		VipSignupActivity vip = registrationOfMary();

		// the pickers: the gender list checks no row; OK on the country shown keeps it (the geo one)
		vip.findViewById(R.id.genderButton).performClick();
		// INVALID_POSITION shows that no gender is preselected; the dialog is then dismissed
		// without picking.
		assertEquals(ListView.INVALID_POSITION, App.dialog().getListView().getCheckedItemPosition());
		App.dialog().dismiss();
		assertEquals("USA", App.text(vip, R.id.countryButton));
		vip.findViewById(R.id.countryButton).performClick();
		App.click(vip, R.string.ok);
		assertEquals("USA", App.text(vip, R.id.countryButton));
		// For the USA the state picker's frame is shown.
		assertEquals(View.VISIBLE, vip.findViewById(R.id.stateFrame).getVisibility());

		vip.findViewById(R.id.termsButton).performClick();
		Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
		// The terms button starts the web view screen with an https address in its "url" extra,
		// not the form itself.
		assertTrue(terms.getStringExtra("url").startsWith("https://"));

		fillAndSubmit(vip, "mary@mail.example", "62704");
		// fillAndSubmit returned on the server's answer dialog; its OK leads back to a new main
		// hall.
		App.click(vip, R.string.ok);
		MainHallActivity again = App.next(MainHallActivity.class, 20000);
		assertTrue(User.getCurrentUser().isVip());
		assertFalse(User.getCurrentUser().isEmailConfirmed());
		// The account is now VIP but unconfirmed, and the server holds a confirmation code for it.
		assertNotNull(ApiServer.lastConfirmCode("mary"));

		// the e-mail is still to confirm: the ticket box leads there
		again.findViewById(R.id.ticketBox).performClick();
		App.click(again, R.string.ok);
		ConfirmSignupActivity confirm = App.next(ConfirmSignupActivity.class, 5000);
		assertEquals("mary", App.text(confirm, R.id.usernameEdit));
	}

	/** The zip check comes first: a code it does not know warns once, and the next submit registers. */
	@Test
	public void completeRegistrationChecksTheZipFirst() throws Exception {
		VipSignupActivity vip = registrationOfMary();
		vip.findViewById(R.id.countryButton).performClick();
		CenteredListView countries = App.dialog().findViewById(R.id.yearPicker);
		// Calls the picker's selection listener directly with Canada's index in the country list,
		// instead of scrolling.
		countries.getOnItemSelectedListener().onItemSelected(countries, CountriesManager.countryList().indexOf("Canada"));
		App.click(vip, R.string.ok);
		App.edit(vip, R.id.provinceEdit, "Ontario");
		fillAndSubmit(vip, "mary@mail.example", "M5V 2T6");
		// No wait is needed: fillAndSubmit has already waited for a dialog that is not a progress
		// dialog, and here that dialog is the zip warning.
		assertEquals(vip.getString(R.string.vip_signup_failed_bad_zip), App.message());
		App.click(vip, R.string.ok);
		// The warning is shown once; the second submit with the same zip registers.
		App.click(vip, R.string.label_submit);
		assertTrue(App.waitFor(() -> vip.getString(R.string.vip_signup_congratulations).equals(App.message()), 20000));
	}

	/** The registration form shown in a window that wraps its content takes the room it is given. */
	@Test
	public void completeRegistrationFormInWrappingWindow() {
		ViewGroup screen = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.complete_registration_layout, null);
		// AT_MOST 600 by 2000 is how a window that wraps its content measures the form. The first
		// child must still get a width above zero.
		screen.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		assertTrue(screen.getChildAt(0).getMeasuredWidth() > 0);
	}

	/** A social account has no password: it sets one while confirming, then logs in with it. */
	@Test
	public void confirmEmailSetsPasswordAndLogsIn() throws Exception {
		App.reset();
		Activity launcher = App.launch(null);
		App.click(launcher, R.string.login_screen_facebook_button);
		SocialAuthActivity auth = App.next(SocialAuthActivity.class, 5000);
		assertTrue(App.waitFor(auth::isFinishing, 10000));
		shadowOf(launcher).receiveResult(auth.getIntent(), Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		MainHallActivity hall = App.next(MainHallActivity.class, 20000);
		hall.findViewById(R.id.userNameLabel).performClick();
		// Tapping the name of a social account that has not completed registration opens the
		// registration form.
		VipSignupActivity first = openVipSignup();
		fillAndSubmit(first, "sam@mail.example", "62704");
		App.click(first, R.string.ok);
		hall = App.next(MainHallActivity.class, 20000);
		assertTrue(User.getCurrentUser().isVip());

		// the address to confirm shows in manage account, and a tap on it opens the confirmation
		hall.findViewById(R.id.userNameLabel).performClick();
		ManageAccountActivity acct = App.next(ManageAccountActivity.class, 5000);
		assertTrue(App.waitFor(() -> "sam@mail.example".equals(App.text(acct, R.id.verifyLabel)), 20000));
		acct.findViewById(R.id.verifyLabel).performClick();
		ConfirmSignupActivity confirm = App.next(ConfirmSignupActivity.class, 5000);
		assertEquals(confirm.getString(R.string.change_password2), App.text(confirm, R.id.passTV));
		App.edit(confirm, R.id.passEdit, "newpass1");
		// Sends whichever of 000000 and 111111 differs from the real code, so the code is always
		// wrong. For example, a real code of 000000 gets 111111.
		App.edit(confirm, R.id.codeEdit, "000000".equals(ApiServer.lastConfirmCode("samsocial")) ? "111111" : "000000");
		App.click(confirm, R.string.label_submit);
		assertTrue(App.waitFor(() -> confirm.getString(R.string.confirm_email_error_wrong_code).equals(App.message()), 20000));
		App.click(confirm, R.string.ok);

		App.edit(confirm, R.id.codeEdit, ApiServer.lastConfirmCode("samsocial"));
		App.click(confirm, R.string.label_submit);
		assertTrue(App.waitFor(() -> confirm.getString(R.string.confirm_signup_complete).equals(App.message()), 20000));
		App.click(confirm, R.string.ok);
		assertNotNull(App.next(MainHallActivity.class, 20000));
		assertEquals("samsocial", User.getCurrentUser().getUser());
		assertTrue(User.getCurrentUser().isEmailConfirmed());
	}

	/** Lets the account update and avatar download that a main hall started finish. */
	@After
	public void settle() throws Exception {
		User user = User.getCurrentUser();
		// The download flag is a private field of User, read by reflection. If it is renamed,
		// getDeclaredField throws and every test fails here.
		Field downloading = User.class.getDeclaredField("avatarDownloadInProgress");
		downloading.setAccessible(true);
		// The user is read once, before the wait. No current user passes at once; otherwise the
		// wait gives up after 20 s and the assertion fails.
		assertTrue(user == null || App.waitFor(() -> {
			try {
				return !user.isUpdateInProgress() && !downloading.getBoolean(user);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 20000));
	}

	/** Logs in the player with pager messages and a bonus; returns when the reply is handled. */
	private static void logInAsPat() throws Exception {
		App.typeLogin("pat", "pat123");
		// Waits for the user rather than a screen. The started activities stay queued for the
		// caller's App.next.
		assertTrue(App.waitFor(() -> User.getCurrentUser() != null, 20000));
	}

	/** Opens sign-up, types the name and waits for the name check's note, then the password and a year. */
	private static SignupActivity fillSignup(String name, String note) throws Exception {
		SignupActivity signup = openSignup();
		App.edit(signup, R.id.username, name);
		// The name check's note is awaited before the password is typed, so the check's reply is
		// not raced.
		assertTrue(App.waitFor(() -> note.equals(App.text(signup, R.id.checkLoginNote)), 20000));
		App.edit(signup, R.id.passwd, "secret1");
		App.edit(signup, R.id.confirm_passwd, "secret1");
		signup.findViewById(R.id.year).performClick();
		// OK on the year picker keeps the year it shows; signUpThenLogIn expects a 19xx year from
		// this.
		App.click(signup, R.string.ok);
		return signup;
	}

	private static SignupActivity openSignup() throws Exception {
		Activity launcher = App.launch(null);
		App.click(launcher, R.string.login_screen_signup_button);
		SignupActivity signup = App.next(SignupActivity.class, 5000);
		ImageView captcha = signup.findViewById(R.id.captcha);
		// The captcha image must be loaded before its answer is read, so the answer matches the
		// captcha shown.
		assertTrue(App.waitFor(() -> captcha.getDrawable() instanceof BitmapDrawable, 20000));
		assertNotNull(ApiServer.lastCaptchaAnswer());
		return signup;
	}

	/** Logs in the player whose registration is not complete and opens it from the main hall. */
	private static VipSignupActivity registrationOfMary() throws Exception {
		App.reset();
		App.login("mary", "mary123").findViewById(R.id.userNameLabel).performClick();
		return openVipSignup();
	}

	private static VipSignupActivity openVipSignup() {
		VipSignupActivity vip = App.next(VipSignupActivity.class, 5000);
		// The country button is filled after the form opens, so tests wait until it shows any
		// text.
		assertTrue(App.waitFor(() -> App.text(vip, R.id.countryButton).length() > 0, 20000));
		return vip;
	}

	/** Fills the form with a state of the USA and this zip and submits it; returns when the server has answered. */
	private static void fillAndSubmit(VipSignupActivity vip, String email, String zip) {
		App.edit(vip, R.id.firstNameEdit, "Mary");
		App.edit(vip, R.id.lastNameEdit, "Major");
		vip.findViewById(R.id.genderButton).performClick();
		// Item 1 of the gender list and item 2 of the secret questions are picked. The state
		// picker's OK keeps the state it shows.
		shadowOf(App.dialog()).clickOnItem(1);
		vip.findViewById(R.id.stateButton).performClick();
		App.click(vip, R.string.ok);
		App.edit(vip, R.id.cityEdit, "Springfield");
		App.edit(vip, R.id.addressEdit, "1 Elm Street");
		App.edit(vip, R.id.postalCodeEdit, zip);
		App.edit(vip, R.id.emailEdit, email);
		App.edit(vip, R.id.emailConfirmEdit, email);
		vip.findViewById(R.id.secretQuestionButton).performClick();
		shadowOf(App.dialog()).clickOnItem(2);
		App.edit(vip, R.id.answerEdit, "Rex");
		((CheckBox) vip.findViewById(R.id.termsCheckBox)).setChecked(true);
		App.click(vip, R.string.label_submit);
		// Waits for a dialog that is not the progress dialog: either a local warning or the
		// server's answer.
		assertTrue(App.waitFor(() -> App.dialog() != null && !(App.dialog() instanceof ProgressDialog), 20000));
	}



}
