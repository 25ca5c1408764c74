// Stand-in for the game server's table (part of standin.GameServer, the stand-in for the TCP game
// server): one player's game of Pyramids over three decks, dealt from a seeded shuffle, with the
// rules the client applies (free cards, ranks one apart with K-A wrapping, one wild card per game).
// Array indexes are the client's: 0-2 the peaks, 3-8, 9-17, 18-27 the bottom row of ten.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GameTable {

	static final int TIME_GAME = 5;

	private static final String SUITS = "SCDH";
	private static final String RANKS = "A234567890JQK";
	// The two cards that must be gone before card i (0..8) is free; for 9..17 they are i+9, i+10.
	private static final int[][] COVER = {{3, 4}, {5, 6}, {7, 8}, {9, 10}, {10, 11}, {12, 13}, {13, 14}, {15, 16}, {16, 17}};
	// Layout slot of each array index, as DEAL, CLOSED, UNDO and GAME_PROGRESS number them.
	private static final int[] SLOT = {37, 34, 31, 28, 27, 25, 24, 22, 21};

	final int pid;
	final int tournamentId;
	final String pharaoh;
	final String session;
	private final Random random;

	private String[] pyramid = new String[28];
	private boolean[] open = new boolean[28];
	private List<String> stock = new ArrayList<String>();
	private List<String> discard = new ArrayList<String>();
	private int decksLeft = 2;
	private int score;
	private int clearedDecks;
	private boolean wild = true;
	private int undoIndex = -1;
	private int undoScore;
	private long startTime;
	private boolean over;
	int logins;

	GameTable(int pid, int tournamentId, String session) {
		this.pid = pid;
		this.tournamentId = tournamentId;
		this.session = session;
		random = new Random(tournamentId);
		List<Character> parts = new ArrayList<Character>();
		for (char c = '1'; c <= '9'; c++) {
			parts.add(c);
		}
		Collections.shuffle(parts, random);
		StringBuilder sb = new StringBuilder();
		for (char c : parts) {
			sb.append(c);
		}
		pharaoh = sb.toString();
	}

	synchronized boolean started() {
		return startTime != 0;
	}

	synchronized void start() {
		startTime = System.currentTimeMillis();
		deal();
	}

	synchronized int elapsed() {
		return (int) ((System.currentTimeMillis() - startTime) / 1000);
	}

	// 28 cards to the pyramids (bottom row face up), 24 to the stock, whose first card opens the
	// discard pile.
	private void deal() {
		List<String> cards = new ArrayList<String>();
		for (int s = 0; s < 4; s++) {
			for (int r = 0; r < 13; r++) {
				cards.add("" + SUITS.charAt(s) + RANKS.charAt(r));
			}
		}
		Collections.shuffle(cards, random);
		for (int i = 0; i < 28; i++) {
			pyramid[i] = cards.get(i);
			open[i] = i >= 18;
		}
		stock = new ArrayList<String>(cards.subList(28, 52));
		discard.clear();
		discard.add(stock.remove(0));
		undoIndex = -1;
	}

	private boolean free(int i) {
		if (i >= 18) {
			return true;
		}
		if (i >= 9) {
			return pyramid[i + 9] == null && pyramid[i + 10] == null;
		}
		return pyramid[COVER[i][0]] == null && pyramid[COVER[i][1]] == null;
	}

	// The card may go onto the discard pile: there, free, face up, and the top is the wild card or a
	// rank one above or below (A and K are neighbours).
	public synchronized boolean playable(int i) {
		if (pyramid[i] == null || !open[i] || !free(i)) {
			return false;
		}
		String top = discardTop();
		if (top.equals("YY")) {
			return true;
		}
		int distance = (RANKS.indexOf(top.charAt(1)) - RANKS.indexOf(pyramid[i].charAt(1)) + 13) % 13;
		return distance == 1 || distance == 12;
	}

	// MOVE HD: the indexes turned face up by the move, or null when the move is not allowed.
	synchronized List<Integer> move(String card) {
		int i = 0;
		while (i < 28 && !card.equals(pyramid[i])) {
			i++;
		}
		if (i == 28 || !playable(i)) {
			return null;
		}
		undoScore = score;
		discard.add(pyramid[i]);
		pyramid[i] = null;
		score += i < 3 ? 60 : 10;
		List<Integer> opened = new ArrayList<Integer>();
		for (int j = 0; j < 18; j++) {
			if (pyramid[j] != null && !open[j] && free(j)) {
				open[j] = true;
				opened.add(j);
			}
		}
		// A move that turned cards over cannot be taken back.
		undoIndex = opened.isEmpty() ? i : -1;
		return opened;
	}

	// MOVE WD: the wild card, once per game.
	synchronized boolean wild() {
		if (!wild) {
			return false;
		}
		wild = false;
		discard.add("YY");
		undoIndex = -1;
		return true;
	}

	// OPEN K: the next stock card, or null when the stock is empty.
	synchronized String open() {
		if (stock.isEmpty()) {
			return null;
		}
		discard.add(stock.remove(0));
		undoIndex = -1;
		return discardTop();
	}

	// UNDO: the index the last pyramid card went back to, or -1 when there is nothing to take back.
	synchronized int undo() {
		int i = undoIndex;
		if (i < 0) {
			return -1;
		}
		pyramid[i] = discard.remove(discard.size() - 1);
		score = undoScore;
		undoIndex = -1;
		return i;
	}

	// The deck is done when the pyramids are cleared, or when neither the stock, the wild card nor
	// a pyramid card can be played.
	synchronized boolean deckOver() {
		boolean moves = !stock.isEmpty() || wild;
		for (int i = 0; i < 28; i++) {
			moves |= playable(i);
		}
		return cleared() || !moves;
	}

	private boolean cleared() {
		for (int i = 0; i < 28; i++) {
			if (pyramid[i] != null) {
				return false;
			}
		}
		return true;
	}

	// Ends the deck and deals the next one; false when the three decks are done.
	synchronized boolean nextDeck() {
		if (cleared()) {
			clearedDecks++;
		}
		if (decksLeft == 0) {
			return false;
		}
		decksLeft--;
		deal();
		return true;
	}

	// Ends the game: "score:time:timeScore:bonusScore". Seconds left count only when all decks were
	// played; each cleared deck gives 100.
	synchronized String finish(boolean done) {
		over = true;
		int time = elapsed();
		int timeScore = done ? Math.max(0, TIME_GAME * 60 - time) : 0;
		return score + ":" + time + ":" + timeScore + ":" + clearedDecks * 100;
	}

	static int slot(int i) {
		return i < 9 ? SLOT[i] : 27 - i;
	}

	// 40 slots of 2 characters: the card, "##" face down, "--" gone or no card at that slot.
	synchronized String layout() {
		String[] slots = new String[40];
		for (int s = 0; s < 40; s++) {
			slots[s] = "--";
		}
		for (int i = 0; i < 28; i++) {
			slots[slot(i)] = pyramid[i] == null ? "--" : open[i] ? pyramid[i] : "##";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : slots) {
			sb.append(s);
		}
		return sb.toString();
	}

	// GAME_PROGRESS: discard:deck:pyramid:variant:score:stock:pharaoh.
	synchronized String progress() {
		StringBuilder sb = new StringBuilder();
		for (String c : discard) {
			sb.append(c);
		}
		return sb + ":" + decksLeft + ":" + layout() + ":" + (wild ? 1 : 0) + ":" + score + ":" + stock.size() + ":" + pharaoh;
	}

	// The server's view for tests.

	public synchronized String card(int i) {
		return pyramid[i] == null ? null : open[i] ? pyramid[i] : "##";
	}

	public synchronized String discardTop() {
		return discard.get(discard.size() - 1);
	}

	public synchronized int stockSize() {
		return stock.size();
	}

	public synchronized int decksLeft() {
		return decksLeft;
	}

	public synchronized int score() {
		return score;
	}

	public synchronized boolean wildLeft() {
		return wild;
	}

	public synchronized boolean isOver() {
		return over;
	}

	public int getTournamentId() {
		return tournamentId;
	}
}
