/*
 * Holds one card as an integer type, a closed flag and an open timestamp. fromString and toString
 * convert it to and from a two-character code, suit then rank. "##" is a void card, "YY" is a
 * joker, and a regular card's type is suit index * 13 + rank index + 5, giving 5..56.
 */
package com.torvitec.pyramids.game.model;

public class Card {

	/**
	 * The value is in milliseconds and is read by needReconect.
	 */
	public static int TIME_TO_UPDATE = 15000;
	
	private static final String SUITS = "SCDH";
	private static final String RANKS = "A234567890JQK";
	public static final String JOKER = "YY";
	public static final String UKNOWN_CARD = "##";

	private int type;
	private boolean isClose;
	private long openTime;

	public Card(int type) {
		this.type = type;
		isClose = true;
		// Long.MAX_VALUE makes the elapsed time in needReconect negative, so it stays false until
		// setOpenTime is called.
		openTime = Long.MAX_VALUE;
	}

	public Card() {
		type = CardModel.TYPE_VOID;
		isClose = true;
		openTime = Long.MAX_VALUE;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		// Giving a card a type also marks it open.
		setClose(false);
	}

	public boolean isVoid() {
		return type == CardModel.TYPE_VOID;
	}

	public void setVoid() {
		type = CardModel.TYPE_VOID;
	}

	public boolean isClose() {
		return isClose;
	}

	public void setClose(boolean isClose) {
		this.isClose = isClose;
	}

	/**
	 * Input is upper-cased, so lower case is accepted. A wrong length or "--" gives null. For
	 * example, "H0" gives suit index 3 and rank index 9, so 3*13 + 9 + 5 = 53.
	 */
	public static Card fromString(String s) {
		if (s.length() != 2) {
			return null;
		}
		Card result = new Card();
		s = s.toUpperCase();
		char suit = s.charAt(0);
		char num = s.charAt(1);
		if (suit == '#' && num == '#') {
			// "##" gives a void card that stays closed.
			return result;
		}
		if (suit == 'Y' && num == 'Y') {
			result.type = CardModel.TYPE_JOKER;
			result.setClose(false);
			return result;
		}
		if (suit == '-' && num == '-') {
			return null;
		} else {
			// regular card types start at 5
			int type = SUITS.indexOf(suit) * 13 + RANKS.indexOf(num) + 5;
			result.type = type;
			result.setClose(false);
		}
		return result;
	}
	
	public boolean isUnknown() {
		return toString().equals(UKNOWN_CARD);
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		if (type == CardModel.TYPE_VOID) {
			return UKNOWN_CARD;
		}
		if (type == CardModel.TYPE_JOKER) {
			return JOKER;
		}
		// This reverses fromString: 53 - 5 = 48, 48 / 13 = 3 gives 'H', and 48 % 13 = 9 gives '0'.
		int cardType = type - 5;
		return result.append(SUITS.charAt(cardType / 13)).append(RANKS.charAt(cardType % 13)).toString();
	}
	
	/**
	 * This overloads Object.equals rather than overriding it. It compares only the type, not the
	 * closed state or the time.
	 */
	public boolean equals(Card card) {
		return type == card.type;
	}

	public long getOpenTime() {
		return openTime;
	}

	public void setOpenTime() {
		this.openTime = System.currentTimeMillis();
	}

	/**
	 * True only while the card is still closed and more than TIME_TO_UPDATE ms have passed since
	 * setOpenTime.
	 */
	public boolean needReconect() {
		return ((System.currentTimeMillis() - openTime) > TIME_TO_UPDATE) && isClose;
	}
	
}
