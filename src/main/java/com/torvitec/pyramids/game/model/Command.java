/*
 * One message of a space-separated text protocol: an id word followed by arguments. fromString
 * parses incoming lines by id. DECK gives nine digits, DEAL a board string made into a CardModel,
 * OPEN one card, CLOSED a list of card-plus-position tokens, SCORE an integer, and UNDO a card and
 * two digits. toString writes outgoing lines for OPEN, MOVE, SCORE, DECK and UNDO. For any other
 * id it writes only the id and a space.
 */
package com.torvitec.pyramids.game.model;

import android.util.Pair;

import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Command {

	public static final String DEAL = "DEAL";
	public static final String DECK = "DECK";
	public static final String OPEN = "OPEN";
	public static final String CLOSED = "CLOSED";
	public static final String MOVE = "MOVE";
	public static final String SCORE = "SCORE";
	public static final String UNDO = "UNDO";

	public static final int READY = 0;
	public static final int SET_LAYOUT = 1;
	public static final int TRY_MOVE = 2;
	public static final int ACK_MOVE = 3;
	public static final int SET_TITLE = 5;
	public static final int SET_SCORE = 7;
	public static final int RESHUFFLE = 8;
	public static final int SET_RESHUFFLE = 9;
	
	private String _id, _layoutName;

	private Card card;
	private int _data, cardPosition;
	private CardModel _model;
	private String from;
	
	/**
	 * The empty default means a DECK command with no digits writes nothing after its id and never
	 * returns null here.
	 */
	private int[] pharaohPosition = new int[]{};

	private List<Pair<Integer, Card>> newCards;

	
	public Command() {
	}
	
	public Command(CardModel model) {
		_id = DEAL;
		_model = model;
	}
	
	public Command(String id) {
		_id = id;
	}
	
	public Command(String id, int data) {
		_id = id;
		_data = data;
	}
	
	public Command(String fromPos, Card c) {
		_id = MOVE;
		from = fromPos;
		card = c;
	}
	
	public Command(String id, String card, int lastCardPos) {
		_id = id;
		// A card string that is not two characters long leaves card null.
		this.card = Card.fromString(card);
		cardPosition = lastCardPos;	
	}

	public String getID() {
		return _id;
	}
	
	public String getLayoutName() {
		return _layoutName;
	}
	
	public CardModel getModel() {
		return _model;
	}
	
	public int getData() {
		return _data;
	}
	
	public int getLastCardPosition(){
		return cardPosition;
	}
	
	public List<Pair<Integer, Card>> getNewCards() {
		return newCards;
	}
	
	public Card getLastCard(){
		return card;
	}
	
	public static Command fromString(String s) {
		Log.d("Attempting to create command from string: " + s);
		Command command = new Command();
		StringTokenizer tok = new StringTokenizer(s, " ");
		// StringTokenizer throws NoSuchElementException if the string has no tokens. An id not
		// listed below comes back with only the id set.
		command._id = tok.nextToken();
		if (command._id.equals(DECK)) {
			if (tok.hasMoreTokens()) {
				String pos = tok.nextToken();
				int i = 0;
				// Exactly nine characters are read, each turned into a digit by subtracting '0',
				// so "012345678" gives 0..8. A shorter token throws
				// StringIndexOutOfBoundsException.
				command.pharaohPosition = new int[9];
				while (i < command.pharaohPosition .length) {
					command.pharaohPosition [i] = pos.charAt(i) - '0';
					i++;
				}
			}
		} else if (command._id.equals(DEAL)) {
			command._model = CardModel.fromString(tok.nextToken());
		} else if (command._id.equals(OPEN)) {
			command.card = Card.fromString(tok.nextToken());
		} else if (command._id.equals(CLOSED)) {
			command.newCards = new ArrayList<Pair<Integer, Card>>();
			while (tok.hasMoreTokens()) {
				String cardAsString = tok.nextToken();
				// Each token is a card code followed by its position, e.g. "SA12" gives card SA at
				// position 12.
				Card card = Card.fromString(cardAsString.substring(0, 2));
				Integer position = Integer.parseInt(cardAsString.substring(2, cardAsString.length()));
				Pair<Integer, Card> pair = new Pair<Integer, Card>(position, card);
				command.newCards.add(pair);
			}
		} else if (command._id.equals(SCORE)) {
			command._data = Integer.parseInt(tok.nextToken());
		} else if (command._id.equals(UNDO)) {
			command.card = Card.fromString(tok.nextToken());
			// The two tokens are joined as tens and units, e.g. "UNDO HK 1 7" gives 17. toString
			// splits them back with /10 and %10, which round-trips only for 0..99.
			command.cardPosition = Integer.parseInt(tok.nextToken())*10 + Integer.parseInt(tok.nextToken());
		}
		return command;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		// The id is always followed by a space, even when no arguments come after it.
		result.append(_id).append(" ");
		if (_id.equals(OPEN)) {
			// OPEN always sends the literal "K", whatever card is set.
			result.append("K");
		} else if (_id.equals(MOVE)) {
			result.append(from);
			result.append(" ");
			// The card is written through Card.toString. A null card would be written as "null" by
			// StringBuffer.append.
			result.append(card);
		} else if (_id.equals(SCORE)) {
			result.append(_data);
		} else if (_id.equals(DECK)) {
			for (int i = 0; i < pharaohPosition.length; i++) {
				result.append(pharaohPosition[i] + "");
			}
		} else if(_id.equals(UNDO)) {
			result.append(card.toString());
			result.append(" ");
			result.append(cardPosition / 10);
			result.append(cardPosition % 10);
		}
		return result.toString();
	}

	public int[] getPharaohPosition() {
		return pharaohPosition;
	}
	
}
