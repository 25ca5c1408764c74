/*
 * Game state for the pyramid layout: a 28-slot card array, a stack for the discard pile, stock and
 * deck counters, and wild and block flags. fromString fills the array from a board string, turning
 * each string position into an array index with pyramidIndexToArrayIndex. A taken card is stored
 * as null, and isCardFreeAt and countTilesOnBoard rely on that. isPosibleMove checks a pyramid
 * card against the top of the discard pile.
 */
package com.torvitec.pyramids.game.model;

public class CardModel {

	public static final int TILES_PER_TYPE = 4;
	public static final int TYPES_NUMBER = 36;
	/**
	 * Количество тайлов
	 */
	public static final int TILES_NUMBER = 144;
	public static final int CARDS_NUMBER = 54;

	public static final int DECK_SIZE = 24;

	public static final int TYPE_JOKER= 0;
	public static final int TYPE_CLOSE= 1;
	public static final int TYPE_VOID = 2;
	public static final int TYPE_SMALL_DECK= 3;
	public static final int CARDS_IN_PYRAMIDS = 28;

	private int deckLeft, stockSize, cardsCount, discardSize;
	
	private boolean wild, block;
	
	private Card[] pyramids;

	private Card[] discard;

	public CardModel() {
		discardSize = 0;
		wild = true;
		// deckLeft starts at 2. changeModel and openDeck each lower it by one.
		deckLeft = 2;
		stockSize = DECK_SIZE;
		block = false;
	}
	
	/**
	 * Converts a position in the board string into an array index in reverse order, and needs
	 * cardsCount to be set first. Positions 0..18 map straight, e.g. 0 to 27 and 18 to 9. Later
	 * positions go three to a line. The delta drops by 1 for each of the first two lines and by 2
	 * after that, so 21 maps to 8, 24 to 6, 27 to 4, 31 to 2, 34 to 1 and 37 to 0.
	 */
	public int pyramidIndexToArrayIndex(int i) {
		int delta = -2;
		if (i < 19) {
			return cardsCount - 1 - i;
		}
		int line = (i - 20) / 3;
		for (int j = 0; j < line; j++) {
			if (j < 2) {
				delta--;
			} else {
				delta = delta -2;
			}
		}
		return cardsCount - 1 - (i + delta);
	}

	public static CardModel fromString(String str) {
		CardModel result = new CardModel();
		result.cardsCount = CARDS_IN_PYRAMIDS;
		result.pyramids = new Card[result.cardsCount];
		// The skipped positions are the ones that have no slot. The other 28 positions, 0..18 plus
		// 21, 22, 24, 25, 27, 28, 31, 34 and 37, fill indices 27 down to 0.
		for(int i = 0; i < (str.length() / 2); i++) {
			if (i == 19 || i == 20 || i == 23 || i == 26 || i == 29 || i == 30 
					|| i == 32 || i == 33 || i == 35
					|| i == 36 || i == 38 || i == 39) {
				continue;
			}
			String cardStr = str.substring(i * 2, (i+1)*2);
			result.pyramids[result.pyramidIndexToArrayIndex(i)] = Card.fromString(cardStr);
		}
		// Only fromString allocates the discard array. A bare new CardModel() gets one only
		// through changeModel.
		result.discard = new Card[CARDS_NUMBER];
		return result;
	}

	public Card getCard(int pos) {
		return pyramids[pos];
	}

	/**
	 * Takes the other model's arrays by reference, empties the discard count and uses up one deck.
	 * The wild and block flags stay as they are.
	 */
	public void changeModel(CardModel model) {
		pyramids = model.pyramids;
		cardsCount = model.cardsCount;
		discard = model.discard;
		discardSize = 0;
		stockSize = model.stockSize;
		deckLeft--;
	}

	/**
	 * Takes a board-string position, not an array index, and the slot must already hold a card.
	 */
	public void setCardType(int position, Card card) {
		int index = pyramidIndexToArrayIndex(position);
		pyramids[index].setType(card.getType());
	}

	/**
	 * Takes an array index. Indices 18..27 are free whenever they hold a card. A lower index is
	 * free when both slots covering it are empty, e.g. 0 is covered by 3 and 4, 8 by 16 and 17,
	 * and 10 by 19 and 20.
	 */
	public boolean isCardFreeAt(int position) {
		Card c = pyramids[position];
		if (position > 17 && c != null)
			return true;
		else {
			if (position < 4) {
				return (pyramids[2*position + 3] == null) && (pyramids[2*position + 4] == null);
			} else if (position < 6) {
				return (pyramids[2*position + 2] == null) && (pyramids[2*position + 3] == null);
			} else if (position < 8) {
				return (pyramids[2*position + 1] == null) && (pyramids[2*position + 2] == null);
			} else if (position < 10) {
				return (pyramids[2*position + 1] == null) && (pyramids[2*position] == null);
			} else if (position < 18){
				return (pyramids[position + 9] == null) && (pyramids[position + 10] == null);
			} else {
				return false;
			}
		}
	}
	
	public void removeCard(int position){
			pyramids[position] = null;
	}
	
	public boolean isPosibleMove(int position) {
		if (block)
			return false;
		Card discardCard = getLastCardInDiscard();
		if (discardCard == null)
			return false;
		Card card = pyramids[position];
		if (card.isClose())
			return false;
		
		if (discardCard.getType() == TYPE_JOKER)
			return true;
	
		// Subtracting 4 turns a regular type into (rank index + 1) % 13, so A=1, Q=12 and K=0. A
		// difference of 1 covers neighbours including K-A. A difference of 12 covers Q-K.
		int dif = Math.abs(((discardCard.getType() - CardModel.TYPE_CLOSE - CardModel.TYPE_SMALL_DECK) % 13) -
				((card.getType() - CardModel.TYPE_CLOSE - CardModel.TYPE_SMALL_DECK) % 13));
		if ((dif == 1) || (dif == 12)) // Touching ranks
			return true;
	
		return false;
	}
	
	/**
	 * Returns the array index the card was placed at. It returns CARDS_IN_PYRAMIDS when the index
	 * is out of range or the slot is taken.
	 */
	public int setCard(Card card, int position) {
		int index = pyramidIndexToArrayIndex(position);
		if (index >= CARDS_IN_PYRAMIDS)
			return CARDS_IN_PYRAMIDS;
		
		if (pyramids[index] == null) {
			pyramids[index] = card;
			return (index);
		} else 
			return CARDS_IN_PYRAMIDS;
	}
	
	/**
	 * Does nothing when the discard pile is empty.
	 */
	public void deleteLastCardInDiscard() {
		Card card = getLastCardInDiscard();
		if (card != null) {
			discard[discardSize-1] = null;
			discardSize--;
		}
		
	}

	public int countTilesOnBoard() {
		
		int result = 0;
		for (int i = 0; i < pyramids.length; i++) {
			if (pyramids[i] != null)	result++;
		}
		return result;
	}
	
	public int getBoardLength() {
		return cardsCount;
	}

	/**
	 * Every slot must hold a card here, since a null slot cannot be closed.
	 */
	public void makeClose() {
		for (int i = 0; i < pyramids.length; i++) {
			pyramids[i].setClose(true);
		}
	}

	public void addCardsToDiscard(Card card) {
		// Nothing checks the bounds. The array made by fromString holds CARDS_NUMBER cards.
		discard[discardSize] = card;
		discardSize++;
	}

	public int getDiscardSize() {
		return discardSize;
	}
	
	public int getStockSize() {
		return stockSize;
	}
	
	public void setStockSize(int size) {
		stockSize = size;
	}
	
	public void stockDecrease() {
		stockSize--;
	}

	public boolean isWild() {
		return wild;
	}

	public void block() {
		block = true;
	}
	
	public void unblock() {
		block = false;
	}

	public int getDeckLeft() {
		return deckLeft;
	}
	
	public void setDeckLeft(int deck) {
		deckLeft = deck;
	}
	
	public void setWild(boolean wild) {
		this.wild = wild;
	}

	public Card getDiscardCard(int index) {
		return discard[index];
	}

	/**
	 * Returns the first array index whose card has the same type, or -1 if none does.
	 */
	public int getCardPositionInPyramids(Card card){
		for (int i = 0; i < pyramids.length; i++) {
			if (pyramids[i] != null) {
				if (card.equals(pyramids[i])) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public Card getLastCardInDiscard() {
		if (discardSize == 0)
			return null;
		return discard[discardSize - 1];
	}

	/**
	 * Returns the count after lowering it, e.g. 2 gives 1.
	 */
	public int openDeck() {
		return --deckLeft;
	}

}
