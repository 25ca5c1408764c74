/*
 * Android activity for one game screen: it ties a GameBoard view to the current GameState by
 * registering the board and itself as listeners on the state while resumed. When the base class
 * swaps states, those registrations move to the new state. A main-thread runnable refreshes the
 * countdown clock every 250 ms, and score changes update a zero-padded counter. Once the board's
 * OpenGL setup finishes, the UI panel is placed over a table point. The options menu toggles sound
 * and, when logging is enabled, offers debug actions, including exporting the log file by mail.
 */
package com.torvitec.pyramids.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.Game;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.TCPClient;
import com.torvitec.pyramids.R;
import com.torvitec.pyramids.game.model.GameState;
import com.zenberel.utils.ButtonPlus;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GameActivity extends BaseGameActivity
		implements GameBoard.OnInitializedListener, GameState.OnDataChangeListener, GameState.OnPositionChangeListener,
		GameBoard.OnGameBoardLoadListener, GameBoard.OnButtonStateChange {
	
  	private LinearLayout uiPanelLayout;
  	private View screen;
	private GameBoard gameBoard;
	private GreenView timeView;
	private GreenView scoreView;
	private ButtonPlus undoButton;

	/**
	 * Static handler on the main looper, shared by every instance; checkTime is posted on it in
	 * onResume and removed in onPause.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private Runnable checkTime = new Runnable() {
		@Override
		public void run() {
			if (state != null && state.getTableOptions() != null) {
				// Remaining time is the game length converted from minutes to milliseconds minus
				// elapsed clock time, e.g. 5 minutes gives 300000 ms, and after 42500 ms elapsed
				// 257500 ms shows as "04:17".
				long time = state.getTableOptions().timeGame * 60 * 1000;
				timeView.setText(formatTime(time - state.getClock().getTime()));
			}
			// Reposts itself every 250 ms, even while no state or options exist, until it is
			// removed in onPause.
			handler.postDelayed(checkTime, 250);
		}
	};

	/**
	 * Item ids for the options menu; MENU_SOUND is the only item added regardless of logging.
	 */
	private final int MENU_SENDLOGS = 101,
			MENU_SIM_PROBLEMS = 102,
			MENU_SIM_ERROR = 103,
			MENU_CHEAT = 104,
			MENU_AUTOSOLVE = 105,
			MENU_SOUND = 106;
	private final String
			SOUND_ON = "Sound on",
			SOUND_OFF = "Sound off";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_activity);

		undoButton = findViewById(R.id.undoButton);
		gameBoard = findViewById(R.id.gameBoard);
		// The board takes the time label's text paint, so the text it draws matches that label's
		// style.
		gameBoard.setDefaultTextPaint(((TextView)findViewById(R.id.timeLabelView)).getPaint());
		timeView = findViewById(R.id.timeView);
		
		scoreView = findViewById(R.id.scoreView);

		uiPanelLayout = findViewById(R.id.uiPanel);
		screen = findViewById(R.id.screen);
	}
	
	private GameState getState() {
		return (GameState) state;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a state nothing is registered and the clock is not started; onPause returns
		// early on the same condition.
		if (getState() == null)
			return;
			
		gameBoard.setState(getState());
        gameBoard.onResume();
        gameBoard.addOnGameBoardLoadListener(this);
		getState().addOnPositionChangeListener(gameBoard);
		getState().addOnPositionChangeListener(this);
		getState().addOnMoveUndoListener(gameBoard);
		getState().addFirstCardReceiveListener(gameBoard);
		getState().addOnDataChangeListener(this);
		getState().addOnStateChangeListener(gameBoard);

        // If OpenGL is already ready the panel is placed right away; otherwise the board calls
        // back later through the registered listener.
        if (gameBoard.isInitialized()) {
            onOpenglFinishedInitialization();
        }
        else {
            gameBoard.setOnInitializedListener(this);
            gameBoard.setOnButtonStateChange(this);
        }
        
		// Shows the current score at once rather than waiting for the first change.
		onScoreChanged();

		getState().startReconnectCheck();
		
		handler.post(checkTime);
	}
	
	@Override
	public void onStateReset(BaseGameState gameStateFrom, BaseGameState gameStateTo) {
		super.onStateReset(gameStateFrom, gameStateTo);
		
		GameState st;
		st = (GameState)gameStateFrom;
		st.remvoeOnPositionChangeListener(gameBoard);
		st.remvoeOnPositionChangeListener(this);
		st.remvoeOnDataChangeListener(this);
		st.remvoeOnMoveUndoListener(gameBoard);
		st.removeFirstCardReceiveListener(gameBoard);
		st.remvoeOnStateChangeListener(gameBoard);
		st.stopReconnectCheck();

		st = (GameState)gameStateTo;
		gameBoard.setState(st);
		st.addOnMoveUndoListener(gameBoard);
		st.addOnPositionChangeListener(gameBoard);
		st.addFirstCardReceiveListener(gameBoard);
		st.addOnPositionChangeListener(this);
		st.addOnDataChangeListener(this);
		st.addOnStateChangeListener(gameBoard);
		st.startReconnectCheck();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getState() == null)
			return;
		getState().removeFirstCardReceiveListener(gameBoard);
        // Cancels any drag in progress before the listeners are removed.
        gameBoard.onPause();
        gameBoard.onDragCancelled();
        gameBoard.removeOnGameBoardLoadListener(this);
		getState().remvoeOnPositionChangeListener(gameBoard);
		getState().remvoeOnPositionChangeListener(this);
		getState().remvoeOnMoveUndoListener(gameBoard);
		getState().remvoeOnDataChangeListener(this);
        getState().remvoeOnStateChangeListener(gameBoard);
		getState().stopReconnectCheck();
		
		// Stops the clock refresh loop started in onResume.
		handler.removeCallbacks(checkTime);
	}

	@Override
	public void onBackPressed() {
		// Leaves directly when no game is running; otherwise the base class handles back.
		if (getState() == null || !getState().isGameInProgress()) {
			finish();
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Clamps negative remaining time to zero and truncates milliseconds to whole seconds, e.g.
	 * 61999 ms becomes 61 s and shows as "01:01".
	 */
	private String formatTime(long time) {
		long ms = 0;
		
		if (time < 0)
			ms = 0;
		else
			ms = time;
		
		int secs = (int)(ms / 1000);
		return String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
	}
	
	@Override
	public void onCardsUpdated() {
	}
	
	@Override
	public void onDeckChanged() {
	}
	
	@Override
	public void onCardsInPyramidsOpen() {

	}

	@Override
	public void onPositionChanged() {
	}
	
	@Override
	public void onScoreChanged() {
		// Formats the score as five digits with leading zeros, e.g. 42 shows as "00042".
		scoreView.setText(String.format(Locale.US, "%05d", getState().getScore()));
	}
	
	@Override
	public void onPossibleMovesCountChanged() {
	}
	
	@Override
	public void onLayoutNameChanged() {
	}
	
	@Override
	public void onReshufflesCountChanged() {
	}
	
	public void shuffle(View view) {
	}

	public void finishGame(View view) {
		showExitDialog();
	}

	/**
	 * Button handler from the layout; passes the undo to the state.
	 */
	public void undoMove(View view) {
		((GameState)state).undoMove();
	}
	
	@Override
	public void onButtonStateChange(boolean enabled) {
		// The board reports whether undo is currently allowed.
		undoButton.setEnabled(enabled);
	}

	@Override
	public void onNoMovesAvailable() {
	}
	
	@Override
	public void onGameBoardLoadListener() {
	}

	@Override
    public void onOpenglFinishedInitialization() {
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The panel anchor comes from the board in table coordinates and is converted to screen
        // pixels, then shifted 16 dp right and 24 dp up.
        int marginLeft = gameBoard.getUiPanelLayoutMarginLeft();
        int marginTop = gameBoard.getUiPanelLayoutMarginTop();
		
        PointF tablePoint = new PointF(marginLeft, marginTop);
        PointF screenPoint = gameBoard.tableToScreen(tablePoint);

        lp.topMargin = (int)screenPoint.y - DIPConvertor.dptopx(24);
		lp.leftMargin = (int)screenPoint.x + DIPConvertor.dptopx(16);

		Log.d("MX: ", String.valueOf(screenPoint.x));
		Log.d("MY: ", String.valueOf(screenPoint.y));
		
		// The view changes run on the main thread after 10 ms: the covering screen view is hidden
		// and the panel is shown at the computed margins.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				screen.setVisibility(View.GONE);
				uiPanelLayout.setVisibility(View.VISIBLE);
				uiPanelLayout.setLayoutParams(lp);
				BaseGameActivity.mainThreadHandler.removeCallbacks(this);
			}
		};
		mainThreadHandler.postDelayed(runnable, 10);
	}

	// ------------------ Menu ------------------
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Debug items appear only when logging is enabled.
		if (Log.LOG_ENABLED) {
			menu.add(0, MENU_SENDLOGS, 0, "Send logs");
			menu.add(0, MENU_SIM_PROBLEMS, 0, "Simulate conn. problems");
			menu.add(0, MENU_SIM_ERROR, 0, "Simulate conn. error");
			menu.add(0, MENU_CHEAT, 0, "Highlight avail. moves");
			menu.add(0, MENU_AUTOSOLVE, 0, "Attempt to solve automatically");
		}
		menu.add(0, MENU_SOUND, 0, SoundEngine.getInstance().isSoundEnabled() ? SOUND_ON : SOUND_OFF);
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String title;
		int iconResource;
		if (SoundEngine.getInstance().isSoundEnabled()) {
			iconResource = R.drawable.volume_on;
			title = SOUND_ON;
		}
		else {
			iconResource = R.drawable.volume_off;
			title = SOUND_OFF;
		}
		MenuItem mi = menu.findItem(MENU_SOUND);
		mi.setIcon(iconResource);
		mi.setTitle(title);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; the cheat and autosolve entries do nothing here.
		if (item.getItemId() == MENU_SENDLOGS) {
			sendLog("developer@mail.example", Game.getInstance().getAppIdentifier() + " logs", "");
		}
		else if (item.getItemId() == MENU_SIM_PROBLEMS) {
			TCPClient.getSharedClient().testConnectionError();
		}
		else if (item.getItemId() == MENU_SIM_ERROR) {
			TCPClient.getSharedClient().testConnectionFailure();
		}
		else if (item.getItemId() == MENU_CHEAT) {
		}
		else if (item.getItemId() == MENU_AUTOSOLVE) {
		}
		else if (item.getItemId() == MENU_SOUND) {
			SoundEngine engine = SoundEngine.getInstance();
			// Flips the global sound setting; the label updates on the next onPrepareOptionsMenu.
			engine.setSoundEnabled(!engine.isSoundEnabled());
		}

		return true;
	}
	
	/**
	 * Copies the whole source into the destination through file channels, creating the destination
	 * if it is missing; both channels are closed in finally, even when the transfer throws.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException {
	    if (!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        destination.transferFrom(source, 0, source.size());
	    }
	    finally {
	        if (source != null) {
	            source.close();
	        }
	        if (destination != null) {
	            destination.close();
	        }
	    }
	}
	
	/**
	 * Copies the log to a timestamp-named file in the app's external files directory, then offers
	 * it to a mail app as an attachment; if the copy fails, an error is shown and no mail is
	 * started.
	 */
	private void sendLog(String address, String subject, String text) {
        File logFile = Log.getLogFile();

        File attachFile = null;
        try {
            File path = getExternalFilesDir(null);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
            String filename = sdf.format(new Date()) + ".log";
            attachFile = new File(path, filename);

            copyFile(logFile, attachFile);
            Toast.makeText(this, attachFile.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            MessageBox.show(this, R.string.error, "Cannot save logs to file. " + e.getMessage());
            Log.e("Cannot save log to file!");
            e.printStackTrace();
            return;
        }

        // Only a missing handler for the send intent is caught here; it is reported with a message
        // box.
        try {
            Intent gmail = new Intent(Intent.ACTION_SEND);
            gmail.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            gmail.putExtra(Intent.EXTRA_SUBJECT, subject);
            gmail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachFile.getAbsolutePath()));

            gmail.setType("text/plain");

            startActivity(gmail);
        }
        catch (ActivityNotFoundException exception) {
            MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
            Log.e("Cannot send log by mail!");
            exception.printStackTrace();
        }
	}
}
