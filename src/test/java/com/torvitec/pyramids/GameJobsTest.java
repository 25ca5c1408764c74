package com.torvitec.pyramids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syvavex.base.SoundEngine;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.info.TournamentInfoActivity;
import com.syvavex.base.info.TournamentsListActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.PreGameActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.TCPClient;
import com.torvitec.pyramids.game.CardView;
import com.torvitec.pyramids.game.GameActivity;
import com.torvitec.pyramids.game.GLTextView;
import com.torvitec.pyramids.game.GameBoard;
import com.torvitec.pyramids.game.GreenView;
import com.torvitec.pyramids.game.model.Card;
import com.torvitec.pyramids.game.model.GameState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import standin.GLHost;
import standin.GameServer;
import standin.GameTable;

/**
 * Jobs 15 and 16 of shared/NOTES.md: Pyramids against the game-server stand-in (the board drawn by
 * the renderer stand-in), and tournament info.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

	private GameActivity game;
	private GameBoard board;
	private GameTable table;

	/** Job 15: the deal, a tap and a drag onto the discard pile, the stock, time and score, sound, exit, result, info. */
	@Test
	public void playPyramids() throws Exception {
		start();
		try {
			String dealt = server();
			tap(pyramid(playable()));
			assertTrue(App.waitFor(() -> !dealt.equals(server()) && green(R.id.scoreView).equals("00010"), 5000));
			settle();
			String tapped = server();
			drag(pyramid(playable()), at(discard()));
			assertTrue(App.waitFor(() -> !tapped.equals(server()), 5000));
			assertEquals(20, table.score());
			settle();
			int stock = table.stockSize();
			tap(last(field("deckView")));
			assertTrue(App.waitFor(() -> table.stockSize() == stock - 1, 5000));
			settle();
			assertEquals(table.discardTop(), discard().getCard().toString());
			assertTrue(green(R.id.timeView), green(R.id.timeView).matches("0[34]:[0-5]\\d"));

			assertEquals("Sound on", menu().getTitle());
			game.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu());
			assertEquals("Sound off", menu().getTitle());
			assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("soundEnabled", true));
			game.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu());
			assertTrue(SoundEngine.getInstance().isSoundEnabled());

			int score = table.score();
			App.click(game, R.string.label_exit);
			App.click(game, R.string.ok);
			assertTrue(App.waitFor(() -> App.dialog() != null, 5000));
			assertTrue(table.isOver());
			assertTrue(message().startsWith(String.format(game.getString(R.string.result_score), score)));
			App.click(game, R.string.result_ok_button);
			TournamentInfoActivity info = App.next(TournamentInfoActivity.class, 2000);
			Intent hall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MainHallActivity.class.getName(), hall.getComponent().getClassName());
			assertResults(info, table.getTournamentId(), score);
		} finally {
			TCPClient.getSharedClient().logout();
		}
	}

	/**
	 * Job 15's rules: a refused card (tap and drag), undo enabled only after a pyramid move (not
	 * after the wild card, which the server cannot take back), the wild card once (a second is the
	 * server's rules error) and its hint.
	 */
	@Test
	public void moveRules() throws Exception {
		start();
		try {
			View undo = game.findViewById(R.id.undoButton);
			assertFalse(undo.isEnabled());
			String dealt = server();
			int sounds = sounds();
			CardView refused = pyramid(refused());
			PointF place = at(refused);
			// a tap and a drag each play the refusal sound
			tap(refused);
			assertTrue(App.waitFor(() -> sounds() == sounds + 1, 2000));
			drag(refused, at(discard()));
			assertTrue(App.waitFor(() -> sounds() == sounds + 2, 2000));
			settle();
			assertEquals(dealt, server());
			assertEquals(place, at(refused));

			int i = playable();
			String card = table.card(i);
			tap(pyramid(i));
			assertTrue(App.waitFor(() -> table.card(i) == null && undo.isEnabled(), 5000));
			settle();
			undo.performClick();
			assertTrue(App.waitFor(() -> card.equals(table.card(i)) && pyramid(i) != null, 5000));
			assertFalse(undo.isEnabled());
			assertEquals(dealt, server());
			settle();
			tap(pyramid(i));
			assertTrue(App.waitFor(() -> undo.isEnabled(), 5000));
			settle();

			CardView wild = field("jokerView");
			PointF spot = at(wild);
			tap(wild);
			assertTrue(App.waitFor(() -> !table.wildLeft() && "YY".equals(table.discardTop()), 5000));
			assertFalse(undo.isEnabled());
			settle();
			assertEquals("Play any card", ((GLTextView) field("nextCardView")).getText());
			String played = server();
			int before = sounds();
			tap(spot);
			assertTrue(App.waitFor(() -> sounds() == before + 1, 2000));
			App.waitFor(() -> false, 500);
			assertEquals(played, server());
			// sent anyway, a second wild card breaks the rules: the server's error is shown
			model().cardMove(GameBoard.FROM_WILD, model().getModel().getLastCardInDiscard());
			assertTrue(App.waitFor(() -> game.getString(R.string.PLAY_RULES_VIOLATED).equals(App.message()), 5000));
			assertEquals(played, server());

			// a bottom card away from slot i, so no card turns over
			tap(pyramid(i < 23 ? 27 : 18));
			assertTrue(App.waitFor(() -> undo.isEnabled(), 5000));
			settle();
			tap(last(field("deckView")));
			assertTrue(App.waitFor(() -> !undo.isEnabled(), 5000));
		} finally {
			TCPClient.getSharedClient().logout();
		}
	}

	/** Job 15: 5 minutes away from the game disconnects it; what the server sent just before is dropped with the game. */
	@Test
	public void idleDisconnect() throws Exception {
		start();
		try {
			String dealt = server();
			tap(pyramid(playable()));
			// the server's answer waits unread on the socket while the player leaves the app
			long end = System.currentTimeMillis() + 5000;
			while (dealt.equals(server()) && System.currentTimeMillis() < end)
				Thread.sleep(10);
			Thread.sleep(300);
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
			ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
			assertTrue(App.waitFor(() -> !TCPClient.getSharedClient().isConnected(), 5000));
			assertNull(TCPClient.getSharedClient().getTournament());
		} finally {
			TCPClient.getSharedClient().logout();
		}
	}

	/** Job 15: a game screen brought back with no game under way (no tournament) is left with Back. */
	@Test
	public void gameScreenWithoutGame() throws Exception {
		App.reset();
		App.login("john", "john123");
		ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// the main hall's avatar download ends here, not in the next test
		App.settle();
	}

	/**
	 * Job 15: a move the server refuses makes it answer REPEAT; the client logs in again and the
	 * board is rebuilt from GAME_PROGRESS. A result that comes while no screen is in front is a
	 * notification, which opens the game screen with the result.
	 */
	@Test
	public void reconnectAndNotification() throws Exception {
		start();
		try {
			tap(pyramid(playable()));
			assertTrue(App.waitFor(() -> table.score() == 10, 5000));
			settle();
			GameState before = model();
			before.cardMove(GameBoard.FROM_PYRAMIDS, Card.fromString(table.card(refused())));
			assertTrue(App.waitFor(() -> model() != before && model().getModel() != null, 10000));
			settle();
			List<CardView> views = field("pyramidesView");
			for (int i = 0; i < 28; i++)
				assertEquals(table.card(i) == null, views.get(i) == null);
			assertEquals(table.stockSize(), ((List<?>) field("deckView")).size());
			assertEquals(table.discardTop(), discard().getCard().toString());
			assertEquals("00010", green(R.id.scoreView));
			tap(pyramid(playable()));
			assertTrue(App.waitFor(() -> table.score() == 20, 5000));
			settle();

			// the screen goes to the background before the result can arrive
			App.click(game, R.string.label_exit);
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
			App.click(game, R.string.ok);
			NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue(App.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000));
			Notification notification = shadowOf(manager).getAllNotifications().get(0);
			assertEquals(game.getString(R.string.result_title), shadowOf(notification).getContentTitle());
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
			assertNull(App.dialog());
			Robolectric.buildActivity(GameActivity.class, intent).setup();
			assertTrue(message().startsWith(String.format(game.getString(R.string.result_score), 20)));
			assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		} finally {
			TCPClient.getSharedClient().logout();
		}
	}

	/** Job 16: a played tournament in the history list and the balance statement, each opening its info and results. */
	@Test
	public void tournamentInfo() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		// the game server's part in a game: the tournament opened and its score reported
		long tid = standin.ApiServer.joinTournament("john", User.getCurrentUser().getSession(), 2512);
		standin.ApiServer.finishTournament(tid, 1234);
		shadowOf(hall).clickMenuItem(MainHallActivity.MENU_ACCOUNT);
		ManageAccountActivity account = App.next(ManageAccountActivity.class, 5000);

		account.findViewById(R.id.showArcadetournamentsButton).performClick();
		ViewGroup list = App.next(TournamentsListActivity.class, 5000).findViewById(R.id.cellsContainer);
		assertTrue(App.waitFor(() -> list.getChildCount() > 1, 10000));
		list.getChildAt(1).performClick();
		assertResults(App.next(TournamentInfoActivity.class, 2000), tid, 1234);

		account.findViewById(R.id.viewAccButton).performClick();
		ViewGroup statement = App.next(BalanceActivity.class, 5000).findViewById(R.id.cellsContainer);
		assertTrue(App.waitFor(() -> statement.getChildCount() > 1, 10000));
		assertEquals("Entry fee, tournament #" + tid, text(statement.getChildAt(1), R.id.titleLabel));
		statement.getChildAt(1).performClick();
		assertResults(App.next(TournamentInfoActivity.class, 2000), tid, 1234);
	}

	// ---------------------------------------------------------------- driving

	/** Logs john in, joins the 1.00 instant tournament and plays: the game screen, drawn, after the deal. */
	private void start() throws Exception {
		App.reset();
		MainHallActivity hall = App.login("john", "john123");
		((ViewGroup) hall.findViewById(R.id.instantTournaments).findViewById(R.id.cellsContainer)).getChildAt(1)
				.findViewById(R.id.playButton).performClick();
		PreGameActivity pregame = App.next(PreGameActivity.class, 2000);
		pregame.findViewById(R.id.termsReadCheckbox).performClick();
		App.click(pregame, R.string.label_play);
		game = App.next(GameActivity.class, 5000);
		board = game.findViewById(R.id.gameBoard);
		GLHost.attach(board);
		assertTrue(App.waitFor(() -> model().getModel() != null && model().getModel().getDiscardSize() > 0, 20000));
		// the first stock card stays face down until the deal is done and it goes to the discard pile
		boolean closed = model().getModel().getDiscardCard(0).isClose();
		assertTrue(closed || !((List<?>) field("usedCards")).isEmpty());
		settle();
		table = GameServer.table("john");
	}

	/** The info screen shows the tournament and its results: the player's score, then a seat still to be matched. */
	private static void assertResults(TournamentInfoActivity info, long tid, int score) {
		ViewGroup results = info.findViewById(R.id.resultsTable);
		assertTrue(App.waitFor(() -> results.getChildCount() == 2, 10000));
		assertTrue(text(info.findViewById(R.id.infoContainer), R.id.titleLabel).endsWith("#" + tid));
		assertEquals("john", text(results.getChildAt(0), R.id.playerNameView));
		assertEquals(Integer.toString(score), text(results.getChildAt(0), R.id.scoreView));
		assertEquals(info.getString(R.string.arcade_results_you_will_be_matched), text(results.getChildAt(1), R.id.playerNameView));
	}

	/** The options menu as the window makes it when the menu key is pressed: its one item, the sound toggle. */
	private MenuItem menu() {
		Menu menu = new RoboMenu(game);
		game.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		game.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals(1, menu.size());
		return menu.getItem(0);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String message() {
		return ((TextView) App.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private String green(int id) {
		return ((GreenView) game.findViewById(id)).getText();
	}

	private static GameState model() {
		return (GameState) TCPClient.getSharedClient().getTournament().getGameState();
	}

	/** Runs the looper until the board has drawn its last animation. */
	private static void settle() throws Exception {
		for (int i = 0; i < 2; i++) {
			assertTrue(GLHost.awaitIdle(10000));
			App.waitFor(() -> false, 300);
		}
	}

	/** The server's game: top discard, stock, decks left, score, wild card left, over. */
	private String server() {
		return table.discardTop() + " " + table.stockSize() + " " + table.decksLeft() + " " + table.score() + " "
				+ table.wildLeft() + " " + table.isOver();
	}

	/** A pyramid card the server would take. */
	private int playable() {
		for (int i = 27; i >= 0; i--)
			if (table.playable(i))
				return i;
		throw new AssertionError("no playable card");
	}

	/** A free face-up card of the bottom row whose rank is not next to the top discard's. */
	private int refused() {
		for (int i = 18; i < 28; i++)
			if (table.card(i) != null && !table.playable(i))
				return i;
		throw new AssertionError("no refused card");
	}

	private CardView pyramid(int i) {
		List<CardView> views = field("pyramidesView");
		return views.get(i);
	}

	private CardView discard() {
		return last(field("usedCards"));
	}

	private static CardView last(List<CardView> views) {
		return views.get(views.size() - 1);
	}

	/** A view list or view of the board (the cards it hit-tests). */
	@SuppressWarnings("unchecked")
	private <T> T field(String name) {
		try {
			Field f = GameBoard.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(board);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sounds the app's sound pool has played so far. */
	private static int sounds() {
		try {
			Field pool = SoundEngine.class.getDeclaredField("pool");
			pool.setAccessible(true);
			Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
			played.setAccessible(true);
			return ((List<?>) played.get(shadowOf((SoundPool) pool.get(SoundEngine.getInstance())))).size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private PointF at(CardView card) {
		return board.tableToScreen(new PointF(card.getPosition().getX(), card.getPosition().getY()));
	}

	private void tap(CardView card) {
		tap(at(card));
	}

	/** A finger down and up. */
	private void tap(PointF p) {
		long t = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/** A finger held on the card (a drag starts after 100 ms), moved to the point and lifted. */
	private void drag(CardView card, PointF to) throws InterruptedException {
		PointF p = at(card);
		long t = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		Thread.sleep(150);
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, p.x + 1, p.y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, to.x, to.y, 0));
	}
}
