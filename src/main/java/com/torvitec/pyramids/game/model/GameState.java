/*
 * Keeps the client-side state of one networked pyramid card game and relays it to UI listeners.
 * Outgoing moves are encoded into GEN packets and sent to the server, and the local model changes
 * only when the server's reply comes back through onRecieveGamePacket and gotCommand. A START
 * packet seeds the tournament id and the decoder, DEAL creates or refreshes the model, and END,
 * BREAK or finishGame drop it again. A main-thread watchdog in run() forces a reconnect when
 * pyramid cards wait too long to be opened. loadGame rebuilds the whole model from a saved
 * colon-separated snapshot.
 */
package com.torvitec.pyramids.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Messenger;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.info.TournamentInfoActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.Decoder;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.torvitec.pyramids.R;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class GameState extends BaseGameState implements Runnable {
	
	public static interface OnPositionChangeListener {
		public void onCardsUpdated();
		public void onCardsInPyramidsOpen();
		public void onDeckChanged();
		public void onPositionChanged();
		public void onNoMovesAvailable();
	}
	
	public static interface OnCardOpenListener {
		public void onCardOpen(Card card);
	}
	
	public static interface OnMoveUndoListener {
		public void onMoveUndo(Card card, int position);
	}
	
	public static interface OnDataChangeListener {
		public void onLayoutNameChanged();
		public void onScoreChanged();
		public void onReshufflesCountChanged();
		public void onPossibleMovesCountChanged();
	}
	
	public static interface OnStateChangeListener {
		public void onGameStarted();
		public void onGameEnded();
	}
	
	/**
	 * Plain lists with no duplicate check, so a listener added twice is called twice, and each
	 * remove takes out only one entry.
	 */
	private ArrayList<OnPositionChangeListener> listeners;
	private ArrayList<OnDataChangeListener> dataListeners;
	private ArrayList<OnCardOpenListener> cardListeners;
	private ArrayList<OnMoveUndoListener> moveUndoListeners;
	private ArrayList<OnStateChangeListener> stateListeners;

	/**
	 * Used in both directions: it encodes outgoing commands and decodes incoming GEN payloads, so
	 * it must get its string base from START before GEN traffic arrives.
	 */
	private Decoder decoder = new Decoder();
	private CardModel model = null;
	
	private int score = 0;
	private int remainingReshuffles;
	private boolean gameInProgress;
	
	private String layoutTitle;
	
	/**
	 * Bound to the main looper, so run() and its reposting always execute on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	public GameState(ArcadeTournament tournament) {
		super(tournament);

		listeners = new ArrayList<OnPositionChangeListener>();
		dataListeners = new ArrayList<OnDataChangeListener>();
		cardListeners = new ArrayList<OnCardOpenListener>();
		moveUndoListeners = new ArrayList<OnMoveUndoListener>();
		stateListeners = new ArrayList<OnStateChangeListener>();
	}
	
	@Override
	public void run() {
		// No model exists before the first DEAL or after a game ends, so the check just idles and
		// polls again in a second.
		if (getModel() == null) {
			handler.postDelayed(this, 1000);
			
			return;
		}
		
		boolean allCardsSent = true;
		
		// Checks the 28 pyramid cards for ones waiting too long to be opened
		for (int i = 0; i < CardModel.CARDS_IN_PYRAMIDS; i++) {
			// setOpenTime restarts a stale card's timer, so the same card does not trigger another
			// reconnect straight after this one.
			if (getModel().getCard(i) != null && getModel().getCard(i).needReconect()) {
				getModel().getCard(i).setOpenTime();
				allCardsSent = false;
			}
		}
		
		if (allCardsSent) {
			handler.postDelayed(this, 1000);
		} else {
			TCPClient.getSharedClient().reconnect();
			Log.d("Force reconnect");
		}
	}
	
	public void startReconnectCheck () {
		// Each call queues another pending run, so two calls start two polling chains;
		// stopReconnectCheck removes every pending run of this object.
		handler.postDelayed(this, 1000);
	}
	
	public void stopReconnectCheck () {
		handler.removeCallbacks(this);
	}
	
	@Override
	public void onRecieveGamePacket(GamePacketType gamePacketType, byte[] data) {
		Log.d("Recieved game packet of type " + gamePacketType.toString());
		String payload = null;
		// Only GEN bodies stay as raw bytes for the decoder; every other type is read as text in
		// the platform charset.
		if (gamePacketType != GamePacketType.GEN) {
			payload = new String (data);
		}
		switch (gamePacketType) {
		case START:
			if (payload != null) {
				// A non-numeric START payload throws here, before the decoder base is set or the
				// game is marked started.
				tournament.setTournamentId(Integer.parseInt(payload));
				decoder.setStringBase(payload);
			}
			
			onGameStarted();
		break;
		
		case END:
			onGameEnded();
			
			// reconnectionsLeft is inherited, and both END and BREAK restore it to 10 for the next
			// game.
			reconnectionsLeft = 10;
		break;
		
		case BREAK:
			onGameEnded();
			reconnectionsLeft = 10;
		break;
		
		case REPEAT:
			TCPClient.getSharedClient().reconnect();
		break;
		
		case GEN:
			String decoded = decoder.decode(data);
			gotCommand(Command.fromString(decoded));
		break;
		
		default:
			break;
		}
	}
	
	@Override
	public void onRecieveWin(String result, int reason) {
		Log.d("On recieve win result " + result + " reason " + reason);
		SoundEngine.getInstance().playSound(SoundEngine.Sound.GAME_FINISH);

		// The finish sound plays even when the result is empty, but then no dialog is shown.
		if (TextUtils.isEmpty(result)) {
			return;
		}

		Messenger.MessageBuilder message = new Messenger.MessageBuilder();
		message.setTitle(getString(R.string.result_title));

		if (reason == TCPClient.PlayCommand.ABORT.value) {
			message.setMessage(getString(R.string.result_abort));
			// An aborted game shows no score; OK returns to a cleared main hall and drops the
			// connection.
			message.addOption(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Context activity = BaseActivity.getCurrentActivity();
					Intent intent = new Intent(activity, MainHallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					TCPClient.getSharedClient().disconnect();
				}
			});
		} else {
			// Expects "score:time:timeScore:bonusScore". For "120:45:30:10" the dialog shows score
			// 120, time 45, the combined time and bonus 40, and final score 160.
			StringTokenizer tokener = new StringTokenizer(result.trim(), ":");
			int index = 0;
			
			int score = 0;
			int time = 0;
			int timeScore = 0;
			int bonusScore = 0;
			
			while (tokener.hasMoreTokens()) {
				switch (index) {
				case 0:
					try {
						// nextToken runs before parseInt, so a bad token is still consumed and its
						// field just stays 0 without shifting the later fields.
						score = Integer.parseInt(tokener.nextToken());
					} catch (NumberFormatException e) {

					}
				break;
	
				case 1:
					try {
						time = Integer.parseInt(tokener.nextToken());
					} catch (NumberFormatException e) {
	
					}
				break;
	
				case 2:
					try {
						timeScore = Integer.parseInt(tokener.nextToken());
					} catch (NumberFormatException e) {
	
					}
				break;
	
				case 3:
					try {
						bonusScore = Integer.parseInt(tokener.nextToken());
					} catch (NumberFormatException e) {
	
					}
				break;
	
				default:
					// Extra tokens are skipped
					tokener.nextToken();
					break;
				}

				index++;
			}
			
			message.setMessage(
					String.format(getString(R.string.result_score), score) + "\n" +
					String.format(getString(R.string.result_time), time) + "\n" +
					String.format(getString(R.string.result_time_and_score), timeScore + bonusScore) + "\n" +
					String.format(getString(R.string.result_final_score), (score + timeScore + bonusScore)) + 
					"\n\n" +
					getString(R.string.result_system_description));
			
			message.addOption(getString(R.string.result_ok_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Context context = BaseActivity.getCurrentActivity();
					Intent mainHallIntent = new Intent(context, MainHallActivity.class);
					mainHallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(mainHallIntent);
					// The tournament screen is started after the cleared main hall, so it opens on
					// top of it; the id is passed as a string extra.
					Intent tournamentIntent = new Intent(context, TournamentInfoActivity.class);
					tournamentIntent.putExtra("tournament_id", Long.toString(tournament.getTournamentId()));
					context.startActivity(tournamentIntent);
					TCPClient.getSharedClient().disconnect();
				}
			});
		}
		
		Messenger.getInstance().postMessage(message.create(), true, false);
	}
	
	/**
	 * Only sends the request; the drawn card reaches the model when the server replies with an
	 * OPEN command.
	 */
	public void openCardFromStock() {
		Command command = new Command(Command.OPEN);
		TCPClient.getSharedClient().sendCommand(GamePacketType.GEN, decoder.encode(command.toString()));
	}
	
	public void cardMove(String position, Card card) {
		Command command = new Command(position, card);
		TCPClient.getSharedClient().sendCommand(GamePacketType.GEN, decoder.encode(command.toString()));
	}
	
	private void onGameStarted() {
		gameInProgress = true;
		// The inherited clock restarts from 0 on every START packet.
		clock.setTime(0);
		clock.setRunning(true);
		
		for (OnStateChangeListener listener : stateListeners) {
			listener.onGameStarted();
		}
	}
	
	private void onGameEnded() {
		ArcadeTournament.setCurrentArcadeTournament(User.getCurrentUser().getUser(), null, 0);
		
		gameInProgress = false;
		// Clearing the model makes run() idle and makes the next DEAL build a fresh model through
		// setModel instead of changing the old one.
		model = null;
		clock.setRunning(false);
		
		for (OnStateChangeListener listener : stateListeners) {
			listener.onGameEnded();
		}
	}
	
	@Override
	public boolean isGameInProgress() {
		return gameInProgress;
	}

	public void gotCommand(Command command) {
		if (command.getID().equals(Command.DECK)) {
			// Listeners are notified before the pharaoh parts are updated.
			for (OnPositionChangeListener listener : listeners) {
				listener.onDeckChanged();
			}
			
			PharaohPart.setPharaohParts(command.getPharaohPosition());
		} else if (command.getID().equals(Command.DEAL)) {
			// The first DEAL installs the model; later DEALs change the existing object in place
			// so views keep their reference.
			if (model == null)
				setModel(command.getModel());
			else {
				model.changeModel(command.getModel());
				for (OnPositionChangeListener listener : listeners) {
					listener.onCardsUpdated();
				}
			}
		} else if (command.getID().equals(Command.OPEN)) {
			Card c = command.getLastCard();
			// Needs a model from an earlier DEAL or loadGame. When the added card is the only one
			// in the discard pile, it is marked closed.
			model.addCardsToDiscard(c);
			if (model.getDiscardSize() == 1) {
				model.getLastCardInDiscard().setClose(true);
			}
			
			model.stockDecrease();
			for (OnCardOpenListener listener : cardListeners) {
				listener.onCardOpen(c);
			}
		} else if (command.getID().equals(Command.CLOSED)) {
			for (Pair<Integer, Card> pair : command.getNewCards()) {
				// Reveals face-down pyramid cards. The command gives pyramid indexes, which must
				// be converted to array indexes to read the card, as the timing log does.
				getModel().setCardType(pair.first, pair.second);
				Log.d("Time to open card: ", String.valueOf(System.currentTimeMillis() - getModel().getCard(getModel().pyramidIndexToArrayIndex(pair.first)).getOpenTime()));
			}
			
			for (OnPositionChangeListener listener : listeners) {
				listener.onCardsInPyramidsOpen();
			}
		} else if (command.getID().equals(Command.SCORE)) {
			setScore(command.getData());
		} else if (command.getID().equals(Command.UNDO)) {
			// Only listeners react to UNDO; this method does not change the model.
			for (OnMoveUndoListener listener : moveUndoListeners) {
				listener.onMoveUndo(command.getLastCard(), command.getLastCardPosition());
			}
		}
	}

	public CardModel getModel() {
		return model;
	}

	private void setModel(CardModel model) {
		this.model = model;
		for (OnPositionChangeListener listener : listeners) {
			listener.onCardsUpdated();
		}
	}

	public int getScore() {
		return score;
	}

	private void setScore(int score) {
		this.score = score;
		for (OnDataChangeListener listener : dataListeners) {
			listener.onScoreChanged();
		}
	}
	
	@Override
	public void loadGame(int realTournamentId, String command) {
		Log.d("Reload model " + command);
		
		// The local model is built completely before setModel publishes it to listeners.
		CardModel model;

		int score;

		// The snapshot format is "discard:deck:model:variant:score:stock:pharaohDigits"; a missing
		// field throws NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(command, ":");
		String discard = tokenizer.nextToken();
		
		int deck = Integer.parseInt(tokenizer.nextToken());
		
		String modelString = tokenizer.nextToken();
		model = CardModel.fromString(modelString);
		
		int varient = Integer.parseInt(tokenizer.nextToken());
		score = Integer.parseInt(tokenizer.nextToken());
		int stock = Integer.parseInt(tokenizer.nextToken());
		
		String pharaohDigits = tokenizer.nextToken();
		int[] pharaohPositions = new int[9];
		for (int i = 0; i < pharaohPositions.length; i++) {
			// Each of the first nine characters becomes one digit, so a string shorter than nine
			// throws StringIndexOutOfBoundsException.
			pharaohPositions[i] = pharaohDigits.charAt(i) - '0';
		}
		
		model.setStockSize(stock);
		// Variant 1 turns on wild play; any other value turns it off.
		model.setWild(varient ==  1);
		model.setDeckLeft(deck);
		
		// A discard string of odd length of three or more matches neither branch, so no discard
		// cards are loaded. A length of four gives two cards, from substrings 0 to 2 and 2 to 4.
		if (discard.length() < 2) {
			//No cards in discard
		} else if (discard.length() % 2 == 0) {
			//Cards in discard, two characters per card
			
			int count = discard.length() / 2;
			
			Card card;
			
			for (int i = 0; i < count; i++) {
				card = Card.fromString(discard.substring(i * 2, (i + 1) * 2));
				model.addCardsToDiscard(card);
			}
		}
		
		PharaohPart.setPharaohParts(pharaohPositions);
		
		// Score listeners fire before the model is published, so they see the new score while the
		// old model is still in place.
		setScore(score);
		setModel(model);
	}
	
	@Override
	public void resetState() {
		
	}
	
	public void undoMove() {
		TCPClient.getSharedClient().sendCommand(GamePacketType.GEN, decoder.encode(Command.UNDO));
	}
	
	public int getMaxReshuffles() {
		// Reshuffle limits come from the table option minPoints, the same value that seeds
		// remainingReshuffles.
		return tableOptions.minPoints;
	}
	
	public int getRemainingReshuffles() {
		return remainingReshuffles;
	}
	
	public String getLayoutTitle() {
		return layoutTitle;
	}
	
	@Override
	public void finishGame() {
		super.finishGame();
		// Runs the inherited shutdown first, then the local cleanup, so state listeners hear about
		// the end after it.
		onGameEnded();
	}
	
	@Override
	public void setTableOptions(TableOptions tableOptions) {
		super.setTableOptions(tableOptions);
		// The reshuffle counter is reset to the full limit each time table options arrive.
		remainingReshuffles = tableOptions.minPoints;
		
		for (OnDataChangeListener listener : dataListeners) {
			listener.onReshufflesCountChanged();
		}
	}
	
	public void addOnPositionChangeListener(OnPositionChangeListener listener) {
		listeners.add(listener);
	}
	
	public void remvoeOnPositionChangeListener(OnPositionChangeListener listener) {
		listeners.remove(listener);
	}
	
	public void addOnDataChangeListener(OnDataChangeListener listener) {
		dataListeners.add(listener);
	}
	
	public void remvoeOnDataChangeListener(OnDataChangeListener listener) {
		dataListeners.remove(listener);
	}
	
	public void addOnMoveUndoListener(OnMoveUndoListener listener) {
		moveUndoListeners.add(listener);
	}
	
	public void remvoeOnMoveUndoListener(OnMoveUndoListener listener) {
		moveUndoListeners.remove(listener);
	}
	
	public void addFirstCardReceiveListener(OnCardOpenListener listener) {
		cardListeners.add(listener);
	}
	
	public void removeFirstCardReceiveListener(OnCardOpenListener listener) {
		cardListeners.remove(listener);
	}
	
	public void addOnStateChangeListener(OnStateChangeListener listener) {
		stateListeners.add(listener);
	}
	
	public void remvoeOnStateChangeListener(OnStateChangeListener listener) {
		stateListeners.remove(listener);
	}
}
