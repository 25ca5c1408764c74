// Stand-in for the TCP game server (game.boardplay.example:7777, the host and port of the login
// reply): it takes LOGIN, seats the player in a tournament that standin.ApiServer opens (and reports
// the final score to it at the end), starts the game (GAME START with the tournament id, the XOR key
// of the GEN texts) and plays three decks of Pyramids on a GameTable; a player who logs in again
// during a game gets it back through GAME_PROGRESS. Frames as com.syvavex.base.model.TCPClient reads
// and writes them.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class GameServer implements Runnable {

	// Server packet types (Codes.SP)
	private static final int ERROR = 1, TABLE_OPT = 4, TABLE_PLAYER = 5, GAME = 7, WIN = 15,
			PROTOCOL_VERSION = 22, GAME_PROGRESS = 24, ALIVE = 27, TIME = 32, YOU_ARE = 127;
	// Game packet types (BaseGameState.GamePacketType)
	private static final int START = 0, END = 1, REPEAT = 18, GEN = 200;

	private static ServerSocket server;
	private static final Map<String, GameTable> tables = new HashMap<String, GameTable>();
	private static int nextPid = 1;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			server = new ServerSocket(7777);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Thread t = new Thread(new GameServer(server.accept()), "GameServer connection");
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "GameServer");
		accept.setDaemon(true);
		accept.start();
	}

	// The server's view of the user's current (or last) game, for tests; null before the first LOGIN.
	public static synchronized GameTable table(String user) {
		return tables.get(user);
	}

	private final Socket socket;
	private OutputStream out;
	private GameTable table;
	private byte[] key;
	private Timer timer;

	private GameServer(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// Client frames carry no length: each type has its own body.
			while (true) {
				int type = in.read();
				if (type == 127) {
					login(in.readUTF(), in.readUTF(), in.readUTF());
				} else if (type == 6) {
					send(ALIVE, new byte[] {0});
				} else if (type == 14) {
					send(ALIVE, new byte[] {in.readByte()});
				} else if (type == 4) {
					int command = in.readUnsignedByte();
					in.readUnsignedShort();
					if (command == 9) {
						play();
					}
				} else if (type == 16) {
					in.readUnsignedShort();
					int gameType = in.readUnsignedShort();
					byte[] data = new byte[in.readUnsignedShort()];
					in.readFully(data);
					if (gameType == GEN) {
						command(new String(xor(data), StandardCharsets.US_ASCII));
					}
				} else if (type == 2) {
					in.readUnsignedByte();
					if (table != null && table.started() && !table.isOver()) {
						finish(false);
					}
				} else {
					// QUIT, the end of the stream, or a frame this server cannot read
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (timer != null) {
				timer.cancel();
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// Seats the player at a new table of a tournament the HTTP server opens for the template (it
	// charges the entry fee), or back at the game still in progress. A game of a session the HTTP
	// server no longer knows (its data were reloaded) is gone.
	private void login(String user, String session, String template) throws Exception {
		send(PROTOCOL_VERSION, new byte[] {1});
		synchronized (GameServer.class) {
			table = tables.get(user);
			if (table == null || table.isOver() || !ApiServer.checkSession(user, table.session)) {
				long tid = ApiServer.joinTournament(user, session, Integer.parseInt(template));
				if (tid == 0) {
					// LOGIN_MONEY: unknown session or template, or a balance below the fee
					table = null;
					send(ERROR, new byte[] {0, 11});
					return;
				}
				table = new GameTable(nextPid++, (int) tid, session);
				tables.put(user, table);
			}
		}
		table.logins++;
		send(YOU_ARE, data(d -> {
			d.writeShort(table.pid);
			d.writeInt(11 - table.logins);
		}));
		// timeGame (minutes), timeGameAdd, ratingGame, cost, reserved1, gameColor, withTime,
		// timePerMove, withTimePerMove, maxPoints, minPoints (reshuffles), signs (WILD)
		send(TABLE_OPT, data(d -> {
			d.writeShort(GameTable.TIME_GAME);
			d.writeShort(0);
			d.writeBoolean(false);
			d.writeShort(0);
			d.writeShort(0);
			d.writeShort(0);
			d.writeBoolean(true);
			d.writeShort(0);
			d.writeBoolean(false);
			d.writeShort(0);
			d.writeShort(0);
			d.writeInt(0x200);
		}));
		if (table.started() && !table.isOver()) {
			startGame();
			send(GAME_PROGRESS, data(d -> {
				d.writeShort(table.pid);
				d.writeByte(0);
				d.writeUTF(table.progress());
			}));
			sendTime();
		} else {
			send(TABLE_PLAYER, data(d -> {
				d.writeShort(table.pid);
				d.writeShort(0);
			}));
		}
	}

	// PLAY START: the game starts, and after a pause the first deck is dealt.
	private void play() throws IOException, InterruptedException {
		if (table == null || table.started()) {
			return;
		}
		table.start();
		startGame();
		sendTime();
		// The client's DEAL waits on its main thread for the game screen's GL surface.
		Thread.sleep(1000);
		deck();
		gen("SCORE " + table.score());
	}

	private void startGame() throws IOException {
		String id = Integer.toString(table.tournamentId);
		key = id.getBytes(StandardCharsets.US_ASCII);
		game(START, key.clone());
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Never after WIN: the client may be gone from the game by then.
					synchronized (GameServer.this) {
						try {
							if (!table.isOver()) {
								sendTime();
							}
						} catch (IOException e) {
							cancel();
						}
					}
				}
			}, 10000, 10000);
		}
	}

	private void deck() throws IOException {
		gen("DECK " + table.pharaoh);
		gen("DEAL " + table.layout());
		gen("OPEN " + table.discardTop());
	}

	private void command(String text) throws Exception {
		if (table == null || !table.started() || table.isOver()) {
			return;
		}
		StringTokenizer tok = new StringTokenizer(text, " ");
		String id = tok.nextToken();
		if (id.equals("OPEN")) {
			String card = table.open();
			if (card == null) {
				game(REPEAT, new byte[0]);
				return;
			}
			gen("OPEN " + card);
		} else if (id.equals("MOVE")) {
			String from = tok.nextToken();
			if (from.equals("WD") && !table.wildLeft()) {
				// A second wild card breaks the rules: PLAY error 13.
				send(ERROR, new byte[] {3, 13});
				return;
			}
			List<Integer> opened = from.equals("WD") ? (table.wild() ? new ArrayList<Integer>() : null) : table.move(tok.nextToken());
			if (opened == null) {
				// The client moved a card the server does not allow: it reconnects and gets the
				// server's board back.
				game(REPEAT, new byte[0]);
				return;
			}
			if (!opened.isEmpty()) {
				StringBuilder sb = new StringBuilder("CLOSED");
				for (int i : opened) {
					sb.append(' ').append(table.card(i)).append(GameTable.slot(i));
				}
				gen(sb.toString());
			}
		} else if (id.equals("UNDO")) {
			int i = table.undo();
			if (i < 0) {
				send(ERROR, new byte[] {3, 12});
				return;
			}
			int slot = GameTable.slot(i);
			gen("UNDO " + table.card(i) + " " + slot / 10 + " " + slot % 10);
		} else {
			return;
		}
		gen("SCORE " + table.score());
		if (table.deckOver()) {
			if (table.nextDeck()) {
				deck();
				gen("SCORE " + table.score());
			} else {
				finish(true);
			}
		}
	}

	private synchronized void finish(boolean done) throws Exception {
		final String result = table.finish(done);
		String[] fields = result.split(":");
		ApiServer.finishTournament(table.tournamentId, Integer.parseInt(fields[0]) + Integer.parseInt(fields[2]) + Integer.parseInt(fields[3]));
		game(END, new byte[0]);
		send(WIN, data(d -> {
			d.writeShort(table.pid);
			d.writeUTF(result);
			d.writeShort(0);
		}));
	}

	private void sendTime() throws IOException {
		final int seconds = table.elapsed();
		send(TIME, data(d -> {
			d.writeShort(table.pid);
			d.writeInt(seconds);
		}));
	}

	private void gen(String text) throws IOException {
		game(GEN, xor(text.getBytes(StandardCharsets.US_ASCII)));
	}

	private void game(final int type, final byte[] body) throws IOException {
		send(GAME, data(d -> {
			d.writeShort(table.pid);
			d.writeShort(type);
			d.writeShort(body.length);
			d.write(body);
		}));
	}

	// The client's Decoder: each byte XOR the key walked backwards, cyclically.
	private byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= key[key.length - 1 - i % key.length];
		}
		return data;
	}

	// Server frame: u16 length of the rest, u8 type, body.
	private synchronized void send(int type, byte[] body) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream frame = new DataOutputStream(bs);
		frame.writeShort(body.length + 1);
		frame.writeByte(type);
		frame.write(body);
		out.write(bs.toByteArray());
		out.flush();
	}

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private static byte[] data(Body body) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		body.write(new DataOutputStream(bs));
		return bs.toByteArray();
	}
}
