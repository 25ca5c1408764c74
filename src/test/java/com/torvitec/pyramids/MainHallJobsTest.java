package com.torvitec.pyramids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.adsdk.sdk.banner.AdView;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.authorization.PagerActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.mainhall.BuyTicketsActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.PreGameActivity;
import com.syvavex.base.mainhall.SignatureActivity;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TournamentsList;
import com.syvavex.base.support.ContactUsActivity;
import com.syvavex.base.support.MoreGamesActivity;
import com.syvavex.base.support.WebViewActivity;
import com.torvitec.pyramids.game.GameActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Jobs 9-14 and 27 of shared/NOTES.md: the lobby, joining a tournament, buying tickets, help and
 * terms, logging out, more games and contact us, each run from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainHallJobsTest {
	private static final long MINUTE = 60 * 1000;

	/** Job 9: sections, name, avatar, balance, the banner (tapped: registration first), the ad view, the menu. */
	@Test
	public void lobby() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("pat", "pat123");
		assertEquals(View.VISIBLE, hall.findViewById(R.id.instantBonusTournaments).getVisibility());
		assertEquals(2, rows(hall, R.id.instantBonusTournaments).getChildCount());
		assertEquals(View.VISIBLE, hall.findViewById(R.id.jackpotBonusTournaments).getVisibility());
		assertEquals(View.VISIBLE, hall.findViewById(R.id.jackpotTournaments).getVisibility());
		assertEquals(View.GONE, hall.findViewById(R.id.instantTournaments).getVisibility());
		assertEquals("pat", App.text(hall, R.id.userNameLabel));
		assertTrue(App.waitFor(() -> ((TextView) hall.findViewById(R.id.userNameLabel)).getCompoundDrawables()[0] != null, 5000));
		assertEquals("4.00", App.text(hall, R.id.ticketCountLabel));
		assertEquals(hall.getString(R.string.bonus_tickets), App.text(hall, R.id.ticketTypeLabel));

		Menu menu = shadowOf(hall).getOptionsMenu();
		String titles = "";
		for (int i = 0; i < menu.size(); i++) {
			titles += menu.getItem(i).getTitle() + ";";
		}
		assertEquals("Buy tickets;My account;Help;More games;Exit;", titles);

		View banner = hall.findViewById(R.id.syvaVexBanner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertTrue(App.waitFor(() -> App.dialog() != null, 5000));
		assertEquals(hall.getString(R.string.main_menu_full_registration_requared), App.message());
		App.click(hall, R.string.ok);
		assertEquals("pat", App.next(VipSignupActivity.class, 2000).getIntent().getStringExtra("login"));

		// 20 s of banner time later the banner gives way to the ad view, which finds no ad.
		later(hall, "lastBuyTicektsBannerCheck", 20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ViewGroup root = hall.findViewById(R.id.rootElement);
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof AdView);
	}

	/** Job 9: a money player sees no bonus sections and no ads; in free mode a bonus-ticket player gets no money jackpots, and the ad view at once. */
	@Test
	public void lobbyKinds() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		assertEquals(View.GONE, hall.findViewById(R.id.instantBonusTournaments).getVisibility());
		assertEquals(View.GONE, hall.findViewById(R.id.jackpotBonusTournaments).getVisibility());
		assertEquals(3, rows(hall, R.id.instantTournaments).getChildCount());
		assertEquals(1, rows(hall, R.id.jackpotTournaments).getChildCount());
		assertEquals(View.GONE, hall.findViewById(R.id.syvaVexBanner).getVisibility());
		ViewGroup root = hall.findViewById(R.id.rootElement);
		assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof AdView);

		settle();
		App.reset();
		standin.ApiServer.presentationMode("free");
		MainHallActivity free = App.login("pat", "pat123");
		assertEquals(View.VISIBLE, free.findViewById(R.id.instantBonusTournaments).getVisibility());
		assertEquals(View.GONE, free.findViewById(R.id.jackpotTournaments).getVisibility());
		assertEquals(View.GONE, free.findViewById(R.id.syvaVexBanner).getVisibility());
		ViewGroup freeRoot = free.findViewById(R.id.rootElement);
		assertTrue(freeRoot.getChildAt(freeRoot.getChildCount() - 1) instanceof AdView);
	}

	/** Job 9: the one-minute loop fetches the account and the list only once they are 5 minutes old (6.9). */
	@Test
	public void refreshEveryMinute() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		User user = User.getCurrentUser();
		assertTrue(App.waitFor(() -> !user.isUpdateInProgress(), 5000));
		int[] updates = new int[1];
		user.addOnUserInformationListener(new User.OnUserInformationListener() {
			public void onUpdateStarted() {
				updates[0]++;
			}

			public void onUpdateFinished() {
			}

			public void onUpdateFailed() {
			}
		});
		standin.ApiServer.joinTournament("john", user.getSession(), 2512);
		View firstRow = rows(hall, R.id.instantTournaments).getChildAt(0);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(0, updates[0]);
		assertEquals("12.50", App.text(hall, R.id.ticketCountLabel));

		later(user, "lastUpdate", 5 * MINUTE);
		later(TournamentsList.getInstance(), "lastUpdate", 5 * MINUTE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(1, updates[0]);
		assertTrue(App.waitFor(() -> "11.50".equals(App.text(hall, R.id.ticketCountLabel)), 5000));
		assertTrue(App.waitFor(() -> rows(hall, R.id.instantTournaments).getChildAt(0) != firstRow, 5000));
	}

	/** Job 10: a row's Play, the terms box, Play, the TCP connection and the game screen. */
	@Test
	public void joinTournament() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		try {
			PreGameActivity pregame = pregame(hall, R.id.instantTournaments, 1);
			App.click(pregame, R.string.label_play);
			ArcadeTournament joined = TCPClient.getSharedClient().getTournament();
			assertEquals(2512, joined.getTemplateId());
			assertNotNull(App.next(GameActivity.class, 5000));
			// the game server seats the player and starts the game of its tournament
			assertTrue(App.waitFor(() -> standin.GameServer.table("john") != null
					&& joined.getTournamentId() == standin.GameServer.table("john").getTournamentId(), 10000));
			assertTrue(TCPClient.getSharedClient().isConnected());
		} finally {
			TCPClient.getSharedClient().logout();
		}
	}

	/** Job 10's checks: bonus-ticket players are refused money jackpots, a fee above the balance is refused, one equal to it is not. */
	@Test
	public void playRefusals() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("pat", "pat123");
		play(hall, R.id.jackpotTournaments, 0);
		assertEquals(hall.getString(R.string.arcade_only_for_tickets), App.message());

		settle();
		App.reset();
		hall = App.login("kim", "kim123");
		play(hall, R.id.instantTournaments, 1);
		assertEquals(hall.getString(R.string.arcade_insufficient_funds), App.message());
		App.dialog().dismiss();
		play(hall, R.id.instantTournaments, 0);
		assertNotNull(App.next(PreGameActivity.class, 2000));
	}

	/** Job 11: signature (set_sign), the purchase page, can_buy, the price dialog, unpaid, then paid and credited (6.1). */
	@Test
	public void buyTickets() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		menu(hall, MainHallActivity.MENU_TICKET);
		SignatureActivity signature = App.next(SignatureActivity.class, 5000);
		View pad = ((ViewGroup) signature.findViewById(R.id.paintContainer)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 60, 0));
		App.click(signature, R.string.label_submit);
		assertTrue(App.waitFor(() -> App.dialog() != null && signature.getString(R.string.signature_sent).equals(App.message()), 10000));
		App.click(signature, R.string.ok);
		BuyTicketsActivity page = App.next(BuyTicketsActivity.class, 2000);
		WebView web = page.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl()
				.startsWith("https://secure2.arcade-site.example/exec/add.plx?partner=AA&a_usr=john&a_sid=" + User.getCurrentUser().getSession()));
		// the page's own links and redirects load in it
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://secure2.arcade-site.example/exec/add.plx?step=2"));
		back(page, hall);

		menu(hall, MainHallActivity.MENU_TICKET);
		assertTrue(App.waitFor(() -> App.dialog() != null && App.dialog().getListView() != null, 10000));
		assertEquals("Set of 2 $Tickets $1.99", App.dialog().getListView().getAdapter().getItem(0).toString());
		App.click(hall, R.string.subscription_prompt_continue);
		purchase(hall);
		assertTrue(App.message().startsWith("Error: Error purchasing: Payment not made"));

		BillingService.paid = true;
		try {
			menu(hall, MainHallActivity.MENU_TICKET);
			assertTrue(App.waitFor(() -> App.dialog() != null && App.dialog().getListView() != null, 10000));
			App.click(hall, R.string.subscription_prompt_continue);
			purchase(hall);
		} finally {
			BillingService.paid = false;
		}
		assertTrue(App.waitFor(() -> "14.50".equals(App.text(hall, R.id.ticketCountLabel)), 10000));
	}

	/** Job 11 from a row: low balance, Buy tickets, can_buy refused with its reason, Contact us; job 27's checks there. */
	@Test
	public void buyRefusedThenContactChecks() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("kim", "kim123");
		play(hall, R.id.instantTournaments, 1);
		App.click(hall, R.string.buy_tickets);
		assertTrue(App.waitFor(() -> App.dialog() != null && "Purchases are on hold for this account.".equals(App.message()), 10000));
		App.click(hall, R.string.contact_us_title);
		ContactUsActivity contact = App.next(ContactUsActivity.class, 2000);
		assertTrue(App.waitFor(() -> "kim@mail.example".equals(App.text(contact, R.id.emailEdit)), 10000));

		App.edit(contact, R.id.nameEdit, "");
		assertEquals(R.string.contact_us_please_fill_in_your_name, submit(contact));
		App.edit(contact, R.id.nameEdit, "Kim");
		App.edit(contact, R.id.emailEdit, "");
		assertEquals(R.string.contact_us_please_fill_in_your_e_mail, submit(contact));
		App.edit(contact, R.id.emailEdit, "kim at mail");
		assertEquals(R.string.contact_us_invalid_email_address, submit(contact));
		App.edit(contact, R.id.emailEdit, "kim@mail.example");
		assertEquals(R.string.contact_us_please_select_a_topic, submit(contact));
		App.edit(contact, R.id.emailEdit, "kim@kim-lee.example");
		assertEquals(R.string.contact_us_please_select_a_topic, submit(contact));
		contact.findViewById(R.id.topicEdit).performClick();
		App.click(contact, R.string.ok);
		assertEquals(R.string.contact_us_please_fill_in_your_comment, submit(contact));
		assertEquals(0, standin.ApiServer.contactMessages().size());
	}

	/** Job 27 from the pager: the form key and categories, the account's name and e-mail, a topic, submit. */
	@Test
	public void contactUs() throws Exception {
		App.reset();
		App.typeLogin("pat", "pat123");
		PagerActivity pager = App.next(PagerActivity.class, 20000);
		App.click(pager, R.string.label_contact_us);
		ContactUsActivity contact = App.next(ContactUsActivity.class, 2000);
		assertTrue(App.waitFor(() -> "Pat Lee".equals(App.text(contact, R.id.nameEdit)), 10000));
		assertEquals("pat@mail.example", App.text(contact, R.id.emailEdit));
		contact.findViewById(R.id.topicEdit).performClick();
		App.click(contact, R.string.ok);
		assertEquals("Technical problem", App.text(contact, R.id.topicEdit));
		App.edit(contact, R.id.commentEdit, "The timer stops.");
		App.click(contact, R.string.label_submit);
		assertTrue(App.waitFor(() -> App.dialog() != null
				&& contact.getString(R.string.contact_us_submitted).equals(App.message()), 10000));
		JSONObject sent = standin.ApiServer.contactMessages().get(0);
		assertEquals("pat 1 Pat Lee The timer stops.", sent.getString("usr") + " " + sent.getString("category") + " "
				+ sent.getString("name") + " " + sent.getString("comments"));
	}

	/** Job 12: the help page from assets (the hall's Help button) and the terms page from PreGameActivity. */
	@Test
	public void helpAndTerms() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		hall.findViewById(R.id.helpButton).performClick();
		String url = loadedUrl(App.next(WebViewActivity.class, 2000));
		assertEquals("file:///android_asset/help/en/help.html", url);
		hall.getAssets().open(url.substring("file:///android_asset/".length())).close();

		PreGameActivity pregame = pregame(hall, R.id.instantTournaments, 0);
		App.click(pregame, R.string.label_terms);
		assertEquals("https://terms-site.example/wp/terms.html", loadedUrl(App.next(WebViewActivity.class, 2000)));
	}

	/** Job 13: Back asks and logs out; 5 idle minutes and a lost game connection bring back the login screen. */
	@Test
	public void logOut() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		hall.onBackPressed();
		assertEquals(hall.getString(R.string.logout_message), App.message());
		App.click(hall, R.string.logout);
		assertNull(User.getCurrentUser());
		assertTrue(hall.isFinishing());

		MainHallActivity hall2 = App.login("john", "john123");
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(hall2);
		later(BaseActivity.class, "sLastActivityTime", 5 * MINUTE + 1000);
		instrumentation.callActivityOnResume(hall2);
		assertNotNull(App.next(LoginActivity.class, 2000));

		// Logged out on another screen while the hall was stopped: back at the hall, it closes.
		MainHallActivity hall4 = App.login("john", "john123");
		instrumentation.callActivityOnPause(hall4);
		instrumentation.callActivityOnStop(hall4);
		User.setCurrentUser(null);
		instrumentation.callActivityOnRestart(hall4);
		instrumentation.callActivityOnStart(hall4);
		instrumentation.callActivityOnResume(hall4);
		assertTrue(hall4.isFinishing());

		// The game server cannot be reached when Play connects.
		MainHallActivity hall3 = App.login("john", "john123");
		TCPClient.getSharedClient().setHost("game.boardplay.example", 7778);
		PreGameActivity pregame = pregame(hall3, R.id.instantTournaments, 0);
		App.click(pregame, R.string.label_play);
		Activity login = App.next(LoginActivity.class, 10000);
		assertNotNull(login);
		assertEquals(login.getString(R.string.lost_connection), App.message());
	}

	/** Job 14: the menu's More games lists other_games from the server and opens one's store page. */
	@Test
	public void moreGames() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		menu(hall, MainHallActivity.MENU_MORE_GAMES);
		MoreGamesActivity games = App.next(MoreGamesActivity.class, 2000);
		GridView grid = games.findViewById(R.id.gridView);
		assertTrue(App.waitFor(() -> grid.getAdapter().getCount() == 3, 10000));
		MoreGamesActivity.Game first = (MoreGamesActivity.Game) grid.getAdapter().getItem(0);
		assertEquals("Backgammon Live", first.getName());
		assertTrue(App.waitFor(() -> grid.getChildCount() > 0 && ((BitmapDrawable) ((ImageView) grid.getChildAt(0)
				.findViewById(R.id.iconView)).getDrawable()).getBitmap() != null, 10000));
		grid.performItemClick(null, 0, 0);
		Intent store = shadowOf(games).getNextStartedActivity();
		assertEquals("market://details?id=com.example.backgammonlive", store.getDataString());
	}

	/** 6.26: a screen turned to landscape asks for landscape. */
	@Test
	public void landscapeLock() throws Exception {
		App.reset();
		Activity login = App.launch(null);
		Configuration landscape = new Configuration(login.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		login.onConfigurationChanged(landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, login.getRequestedOrientation());
	}

	// ---------------------------------------------------------------- driving

	/** Lets the app's background work (account update, avatar download, ...) finish while its user is current. */
	@After
	public void settle() {
		App.settle();
	}

	private static ViewGroup rows(Activity hall, int section) {
		return hall.findViewById(section).findViewById(R.id.cellsContainer);
	}

	/** Taps Play in a row of a section. */
	private static void play(Activity hall, int section, int row) {
		rows(hall, section).getChildAt(row).findViewById(R.id.playButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Play in a row and ticks the terms box of the PreGameActivity it opens. */
	private static PreGameActivity pregame(Activity hall, int section, int row) {
		play(hall, section, row);
		PreGameActivity pregame = App.next(PreGameActivity.class, 2000);
		assertFalse(pregame.findViewById(R.id.playButton).isEnabled());
		pregame.findViewById(R.id.termsReadCheckbox).performClick();
		assertTrue(pregame.findViewById(R.id.playButton).isEnabled());
		return pregame;
	}

	/** Picks an item of the options menu as onCreateOptionsMenu made it. */
	private static void menu(Activity activity, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store's purchase screen, started for a result, answers; its result goes back to the activity. */
	private static void purchase(Activity activity) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, request.intent).setup().get();
		shadowOf(activity).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Closes the top screen and brings the one under it back to the front. */
	private static void back(Activity top, Activity under) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		top.finish();
		instrumentation.callActivityOnPause(top);
		instrumentation.callActivityOnPause(under);
		instrumentation.callActivityOnResume(under);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves a wall-clock time stamp of the app ms into the past (Robolectric's clock does not move System time). */
	private static void later(Object owner, String name, long ms) throws Exception {
		Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		Object target = owner instanceof Class ? null : owner;
		field.setLong(target, field.getLong(target) - ms);
	}

	/** Submits the contact form and returns which message string the error box shows. */
	private static int submit(ContactUsActivity contact) {
		App.click(contact, R.string.label_submit);
		String shown = App.message();
		App.dialog().dismiss();
		for (int id : new int[] {R.string.contact_us_please_fill_in_your_name, R.string.contact_us_please_fill_in_your_e_mail,
				R.string.contact_us_invalid_email_address, R.string.contact_us_please_select_a_topic,
				R.string.contact_us_please_fill_in_your_comment}) {
			if (contact.getString(id).equals(shown)) {
				return id;
			}
		}
		return 0;
	}

	private static String loadedUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
	}



}
