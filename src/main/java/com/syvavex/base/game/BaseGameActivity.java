package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;

/**
 * Base for the game screen. The screen is started without extras: it plays the tournament of the
 * TCP client, and its state follows that tournament's state when the state is reset.
 */
public abstract class BaseGameActivity extends BaseActivity implements ArcadeTournament.OnStateListener {

	protected static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	protected BaseGameState state;
	private ArcadeTournament tournament;

	/**
	 * The state is taken here, before the subclass's onResume reads it. Without a tournament the
	 * previous state is kept.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		tournament = TCPClient.getSharedClient().getTournament();
		if (tournament != null) {
			state = tournament.getGameState();
			tournament.addOnStateListener(this);
		}
	}

	/**
	 * Resets are followed only while the screen is in front; onResume takes the current state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (tournament != null) {
			tournament.removeOnStateListener(this);
			tournament = null;
		}
	}

	@Override
	public void onStateReset(BaseGameState gameStateFrom, BaseGameState gameStateTo) {
		state = gameStateTo;
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Yes tells the server the game is left; its result then leads back to the main hall.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_game_question);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				state.finishGame();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
