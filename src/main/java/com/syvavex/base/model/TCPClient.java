/*
 * Runs the game server connection: one shared client opens a TCP socket on its own looper thread,
 * writes prepared command frames, and reads server frames that each start with a two-byte length.
 * Main-thread timers drive that thread by queuing READ every 200 ms and PING every 2 s on its
 * handler, so socket I/O runs there. Each parsed frame is handed back to the main looper, where
 * game state and UI are updated. Callers set user, session, host and tournament before connect();
 * once the socket is open the thread posts onConnectionReady, which logs in and starts the timers.
 * Socket errors trigger a reconnect that falls back to the login screen, and five minutes with no
 * visible activity triggers disconnect().
 */
package com.syvavex.base.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.zenberel.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * The single enum constant makes the client a process-wide singleton; it listens for
 * current-activity changes to run the background idle disconnect.
 */
public enum TCPClient implements BaseActivity.OnCurrentActivityChangedListener {

    INSTANCE;

    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms with no visible activity before disconnectRunnable
     * fires.
     */
    private final static int IDLE_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Bound to the main looper; results and errors from the socket thread are posted here so game
     * state, dialogs and timers are handled on the main thread.
     */
    private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    /**
     * Thread owning the socket; handles the READ, WRITE, PING, QUIT and STOP messages
     */
    private class SocketThread extends Thread {
        /**
         * Message codes for loopHandler: READ and PING come from the main-thread timers, WRITE and
         * QUIT carry a ready-built byte array in msg.obj, and STOP ends the looper.
         */
        public static final int READ = 1;
        public static final int WRITE = 2;
        public static final int PING = 3;
        public static final int QUIT = 4;
        public static final int STOP = 5;

        /**
         * Decided once from the first frame of this connection and then applied to every later
         * frame; because connect() creates a new SocketThread each time, the check is redone on
         * each reconnect.
         */
        private boolean protocolHasNumberByte;
        private boolean firstPacketRecieved;

        /**
         * Created in run() after Looper.prepare(), so it is null until the thread runs its looper;
         * timers check for null, while send methods that reach it earlier fail inside their own
         * try and send nothing.
         */
        private Handler loopHandler;

        private DataInputStream istream;
        private DataOutputStream ostream;

        /**
         * Connects, then turns this thread into a looper whose handler does all socket I/O for the
         * connection until STOP or an interruption ends the loop.
         */
        public void run() {
            Log.v("Starting socket thread");

            try {
                // Stored in the enclosing field so shutdownConnection on the main thread can close
                // it.
                socket = new Socket();
                // Blocking reads give up after 20 s and the connect attempt after 10 s;
                // TCP_NODELAY sends small command frames at once instead of holding them back to
                // batch them.
                socket.setSoTimeout(20000);
                socket.setTcpNoDelay(true);

                // Host and port are read from the enclosing fields when the thread starts, so
                // setHost must have been called; otherwise building the address or connecting
                // fails into the catch below.
                SocketAddress endpoint = new InetSocketAddress(sessionHost, sessionPort);
                socket.connect(endpoint, 10000);
            } catch (final Exception e) {
                // On failure the fields are cleared so isConnected() reports false, and stopping
                // timers, switching to login and showing the lost-connection message are moved to
                // the main thread.
                hideConnectionProblemsDialog();
                socket = null;
                socketThread = null;
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops any timers still set so no READ or PING keeps firing after the
                        // user is sent back to login.
                        if (pingTimer != null) {
                            pingTimer.stop();
                            pingTimer = null;
                        }
                        if (readTimer != null) {
                            readTimer.stop();
                            readTimer = null;
                        }

                        BaseActivity.switchToLoginScreen();

                        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                        builder.setTitle(BaseApplication
                                .getInstance().getString(R.string.error));
                        builder.setMessage(BaseApplication
                                .getInstance().getString(R.string.lost_connection));

                        Messenger.getInstance().postMessage(builder.create(), false, true);
                        hideNotification();
                    }
                });
                // Returning ends the thread without a looper, so onConnectionReady is never posted
                // for this attempt.
                return;
            }
            try {
                istream = new DataInputStream(socket.getInputStream());
                ostream = new DataOutputStream(socket.getOutputStream());

                // prepare() has to come before the Handler is created so the handler binds to this
                // thread's looper and not the main one.
                Looper.prepare();

                // Runs on the socket thread for each queued message; any exception from the I/O is
                // posted to the main thread as a connection error.
                loopHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // An interrupted thread quits its looper on the next message instead of
                        // doing any I/O.
                        if (isInterrupted()) {
                            Log.v("Stopping socket thread");
                            Looper.myLooper().quit();
                            return;
                        }

                        try {
                            switch (msg.what) {
                                case READ:
                                    readPacket();
                                    break;

                                case WRITE:
                                    // The first byte of each outgoing frame is its command code;
                                    // it is looked up here only for the log line.
                                    printData(false, (byte [])msg.obj);
                                    byte code = ((byte[])msg.obj)[0];
                                    Codes.CP cmd = Codes.CP.fromServerCode(code);
                                    Log.d("Sending packet of type: " + cmd.toString());
                                    // Frames are written as raw bytes with no length prefix,
                                    // unlike incoming frames.
                                    writePacket((byte[])msg.obj);
                                    break;

                                case PING:
                                    sendPing();
                                    break;

                                case QUIT:
                                    // The quit frame is written first and only then is
                                    // shutdownConnection posted, so the server receives the quit
                                    // before the socket is closed.
                                    writePacket((byte[])msg.obj);

                                    mainLoopHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            shutdownConnection();
                                        }
                                    });
                                    break;

                                case STOP:
                                    Log.v("Stopping socket thread");
                                    Looper.myLooper().quit();
                                    break;
                            }
                        }
                        catch(final Exception e) {
                            // onConnectionError is run on the main thread because it shows dialogs
                            // and restarts the connection.
                            mainLoopHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A connection already shut down (logout, disconnect) fails
                                    // its queued reads with no error to report.
                                    if (socketThread == SocketThread.this)
                                        onConnectionError(e);
                                }
                            });
                        }
                    }
                };

                // Posted only after loopHandler is assigned, so sendLogin in onConnectionReady has
                // a handler to queue the login frame on.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionReady();
                    }
                });

                // Processes messages here until STOP or an interruption calls quit(); after that
                // run() returns and the thread ends.
                Looper.loop();

            } catch (final Exception e) {
                // Failures before the loop starts, such as getting the socket streams, go to
                // onConnectionError without the current-thread check.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionError(e);
                    }
                });
            }
        }

        /**
         * Reads every complete frame already buffered; each frame is a two-byte unsigned
         * big-endian length followed by that many payload bytes, so a frame carries at most 65535
         * bytes. available() is checked before each frame so a READ tick returns when nothing is
         * waiting, but readFully can still block up to the 20 s socket timeout if only part of a
         * frame has arrived, and that timeout throws to the handler's catch.
         */
        private void readPacket() throws IOException {
            boolean hasData = socket.getInputStream().available() > 0;
            while (hasData) {
                int socketPacketLength = istream.readUnsignedShort();
                byte[] socketPacketData = new byte[socketPacketLength];
                istream.readFully(socketPacketData, 0, socketPacketData.length);
                printData(true, socketPacketData);

                if (!firstPacketRecieved) {
                    firstPacketRecieved = true;
                    // Example: a first frame of length 3 turns number-byte mode on, so a later
                    // payload [n, t, ...] has n skipped and t read as the packet type; any other
                    // first length leaves the mode off for the whole connection.
                    protocolHasNumberByte = socketPacketLength == 3;
                }

                // A separate stream over the payload lets each handler read its fields with
                // DataInputStream on the main thread without touching the socket.
                ByteArrayInputStream bs = new ByteArrayInputStream(socketPacketData);
                final DataInputStream is  = new DataInputStream(bs);

                if (protocolHasNumberByte) {
                    // Skip the packet number byte
                    is.readUnsignedByte();
                }

                // Updated for every frame that reaches this point, before its type has been
                // checked.
                lastRecievedPacketTimestamp = System.currentTimeMillis();

                int packetTypeValue = is.readUnsignedByte();
                final Codes.SP packetType = Codes.SP.fromServerCode(packetTypeValue);
                // An unknown type ends this READ tick early: the frame's stream is closed and any
                // frames still buffered are left for the next tick 200 ms later.
                if (packetType == null) {
                    Log.w("Recieved unknown packet with type: " + packetTypeValue);
                    try {
                        is.close();
                    } catch (Exception e) {
                        if (Log.LOG_ENABLED) {
                            Log.e("Cannot close input stream");
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                Log.d("Got packet of type " + packetType.toString());

                // The payload is parsed on the main thread; the runnable captures the stream and
                // closes it in its finally block after the handler has read what it needs.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Packets still read after disconnect or logout dropped the tournament
                            // belong to no game.
                            if (sessionTournament == null)
                                return;
                            // Each packet type maps to one handler that reads its own fields from
                            // the payload; several handlers read nothing, so those packets are
                            // accepted and ignored.
                            switch (packetType) {
                                case YOU_ARE:
                                    onRecieveYouAre(is);
                                    break;

                                case ERROR:
                                    onRecieveError(is);
                                    break;

                                case JOIN:
                                    onRecieveJoin(is);
                                    break;

                                case LEAVE:
                                    onRecieveLeave(is);
                                    break;

                                case TABLE_OPT:
                                    onRecieveTableOpt(is);
                                    break;

                                case TABLE_PLAYER:
                                    onRecieveTablePlayer(is);
                                    break;

                                case MESSAGE:
                                    onRecieveMessage(is);
                                    break;

                                case TABLE_LEAVE:
                                    onRecieveTableLeave(is);
                                    break;

                                case TABLE_OWN:
                                    onRecieveTableOwn(is);
                                    break;

                                case STAT:
                                    onRecieveStat(is);
                                    break;

                                case WIN:
                                    onRecieveWin(is);
                                    break;

                                case ALIVE:
                                    onRecieveAlive(is);
                                    break;

                                case TIME:
                                    onRecieveTime(is);
                                    break;

                                case PROTOCOL_VERSION:
                                    onRecieveProtocolVersion(is);
                                    break;

                                case INVITE:
                                    onRecieveInvite(is);
                                    break;

                                case GAME:
                                    onRecieveGame(is);
                                    break;

                                case MOVE:
                                    onRecieveMove(is);
                                    break;

                                case GAME_PROGRESS:
                                    onRecieveGameProgress(is);
                                    break;

                                case SCORE:
                                    onRecieveScore(is);
                                    break;

                                case COMMAND:
                                    onRecieveCommand(is);
                                    break;

                                case MONEY:
                                    onMoneyRecieved(is);
                                    break;

                                case LAG:
                                    onRecieveLag(is);
                                    break;

                                case DEAL:
                                    onRecieveDeal(is);
                                    break;

                                case FINGER:
                                    onRecieveFinger(is);
                                    break;

                                case PLAYER_SWAP:
                                    onRecieveSwap(is);
                                    break;

                                default:
                                    Log.w("No handler for packet of type: " + packetType.toString());
                                    break;
                            }
                        } catch (IOException e) {
                            if (Log.LOG_ENABLED) {
                                Log.e("Cannot parse packet of type " + packetType.toString());
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                is.close();
                            } catch (Exception e) {
                                if (Log.LOG_ENABLED) {
                                    Log.e("Cannot close input stream");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                // Checked again after each frame so frames that arrived back to back are all
                // handled in one tick.
                hasData = socket.getInputStream().available() > 0;
            }
        }

        /**
         * Writes the whole prepared frame as it is; the caller's array already starts with the
         * command code.
         */
        private void writePacket(byte [] data) throws IOException {
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < Math.min(36, data.length); ++index) {
                builder.append(Integer.toHexString(data[index]));
            }
            ostream.write(data);
        }

        /**
         * DataOutputStream.write(int) sends only the low eight bits, so a ping is a single byte
         * holding the PING code.
         */
        private void sendPing() throws IOException {
            ostream.write(Codes.CP.PING.serverCode);
        }
    }

    /**
     * Main-thread timer that queues a PING on the socket thread every 2 s while running.
     */
    private class PingTimer implements Runnable {
        private final static int INTERVAL_MS = 2000;
        private Handler handler;
        private boolean running;

        /**
         * The first run comes one interval after start, not immediately.
         */
        public void start(Handler handler) {
            this.running = true;
            this.handler = handler;
            this.handler.postDelayed(this, INTERVAL_MS);
        }

        /**
         * Clearing running and removing the callback stops the timer even when a run is already
         * queued; the handler reference is dropped, so stop() needs a start() before it.
         */
        public void stop() {
            running = false;
            handler.removeCallbacks(this);
            handler = null;
        }

        /**
         * Exceptions are only logged so a failed ping does not break the schedule; rescheduling
         * depends on running alone.
         */
        public void run() {
            try {
                if ((socketThread != null) && (socketThread.loopHandler != null)) {
                    Message ping = Message.obtain(socketThread.loopHandler, SocketThread.PING);
                    socketThread.loopHandler.sendMessage(ping);
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping ping loop run");
                    e.printStackTrace();
                }
            }

            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    }

    /**
     * Main-thread timer that queues a READ every 200 ms; this is how incoming data is polled, as
     * nothing reads the socket between ticks.
     */
    private class ReadTimer implements Runnable {
        private final static int INTERVAL_MS = 200;
        private Handler handler;
        private boolean running;

        public void start(Handler handler) {
            this.running = true;
            this.handler = handler;
            this.handler.postDelayed(this, INTERVAL_MS);
        }

        public void stop() {
            running = false;
            handler.removeCallbacks(this);
            handler = null;
        }

        /**
         * Same pattern as PingTimer.run but posts READ; getSocketThread() returns the same field
         * that is read directly afterwards.
         */
        @Override
        public void run() {
            try {
                if ((getSocketThread() != null) && (socketThread.loopHandler != null)) {
                    Message read = Message.obtain(socketThread.loopHandler, SocketThread.READ);
                    socketThread.loopHandler.sendMessage(read);
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping read loop run");
                    e.printStackTrace();
                }
            }

            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    }

    /**
     * Hex digits indexed by a 4-bit value.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Example: byte -1 masks to
     * 255, giving "FF"; byte 10 gives "0A"; an empty array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Logs a frame as hex only when logging is enabled; inputData chooses the received or sent
     * wording.
     */
    private void printData(boolean inputData, byte[] data) {
        if (Log.LOG_ENABLED) {
            if (inputData) {
                Log.v("packet recieved: " + bytesToHex(data));
            } else {
                Log.v("packet sent: " + bytesToHex(data));
            }
        }
    }

    public static TCPClient getSharedClient() {
        return TCPClient.INSTANCE;
    }

    /**
     * Login credentials sent by sendLogin; connect() refuses empty values.
     */
    private String usr;
    private String session;
    private Socket socket;
    /**
     * Own player id from the YOU_ARE packet; it is 0 before that and again after reconnect(). It
     * filters incoming game packets and tags outgoing PLAY and GM_COMMAND frames.
     */
    private int myPid = 0;

    /**
     * Read by the socket thread when it connects; logout() clears them.
     */
    private String sessionHost;
    private int sessionPort;

    /**
     * Set from connect() until a shutdown or a failed connect, so isConnected() is already true
     * while the socket is still connecting.
     */
    private SocketThread socketThread;
    private PingTimer pingTimer;
    private ReadTimer readTimer;

    /**
     * Set while the connection-problems dialog is up and cleared when it is dismissed or canceled.
     */
    private ProgressDialog connectionProblemsDialog;
    private long lastLagCheckTimestamp;
    /**
     * Reset on connect and on each frame read.
     */
    private long lastRecievedPacketTimestamp;

    /**
     * Game context for this connection, needed by connect() and sendLogin; incoming packets are
     * dropped while it is null.
     */
    private ArcadeTournament sessionTournament;

    /**
     * Runs once, when the enum constant is created, and keeps the client registered for activity
     * changes for the life of the process.
     */
    TCPClient() {
        BaseActivity.addOnCurrentActivityChangedListener(this);
    }

    public void setUser(String usr) throws IllegalStateException {
        this.usr = usr;
    }

    public void setSession(String session) throws IllegalStateException {
        this.session = session;
    }

    public void setHost(String host, int port) throws IllegalStateException {
        sessionHost = host;
        sessionPort = port;
    }

    public void setTournament(ArcadeTournament tournament) throws IllegalStateException {
        this.sessionTournament = tournament;
    }

    public ArcadeTournament getTournament() {
        return sessionTournament;
    }

    private SocketThread getSocketThread() {
        return socketThread;
    }

    /**
     * True from connect() onward, before the socket is actually open.
     */
    public boolean isConnected() {
        return socketThread != null;
    }

    /**
     * Checks user, session and tournament in that order and throws IllegalStateException for the
     * first one missing, then starts a new socket thread and the notification service. Host and
     * port are not checked here; the sequence continues in onConnectionReady once the socket is
     * open.
     */
    public void connect() throws IllegalStateException {
        if (TextUtils.isEmpty(usr)) {
            throw new IllegalStateException("User must be set before connecting tcp client");
        }

        if (TextUtils.isEmpty(session)) {
            throw new IllegalStateException("Session must be set before connecting tcp client");
        }

        if (sessionTournament == null) {
            throw new IllegalStateException("Tournament must be set before connecting tcp client");
        }

        Log.d("Starting tcp client");

        // Reset so the timestamp starts from this connection and not from a previous one.
        lastRecievedPacketTimestamp = System.currentTimeMillis();
        socketThread = new SocketThread();
        socketThread.start();

        // Started here and stopped by hideNotification on every shutdown path.
        Intent intent = new Intent(BaseApplication.getInstance(), NotificationService.class);
        BaseApplication.getInstance().startService(intent);
    }

    /**
     * The tournament is cleared before shutdownConnection, so no game-state reset happens there
     * and any packets already posted are dropped by the dispatch check.
     */
    public void logout() {
        sessionHost = null;
        sessionPort = 0;
        sessionTournament = null;

        shutdownConnection();
    }

    /**
     * Called on the main thread once the socket thread's handler exists; the login is queued
     * before the timers start, so it is the first frame in the queue.
     */
    public void onConnectionReady() {
        // Logging in
        sendLogin();

        // Setup timers
        pingTimer = new PingTimer();
        pingTimer.start(mainLoopHandler);

        readTimer = new ReadTimer();
        readTimer.start(mainLoopHandler);
    }

    /**
     * QUIT is only queued here; the socket thread writes it and then posts shutdownConnection.
     * Resetting and clearing the tournament now means shutdownConnection does not reset it again
     * and late packets are discarded.
     */
    public void disconnect() {
        sendQuit();

        if (sessionTournament != null) {
            sessionTournament.resetGameState();
            sessionTournament = null;
        }
    }

    /**
     * Stops both timers, asks the socket thread to quit its looper, closes the socket and clears
     * the fields. An exception, for example when socketThread is already null, skips the remaining
     * steps and is only logged, but the notification service is still stopped.
     */
    private void shutdownConnection() {
        Log.d("Shutting down tcp client");

        try {
            if (sessionTournament != null) {
                sessionTournament.resetGameState();
            }
            if (pingTimer != null) {
                pingTimer.stop();
                pingTimer = null;
            }
            if (readTimer != null) {
                readTimer.stop();
                readTimer = null;
            }

            // STOP goes through the queue, so messages queued ahead of it still run first; closing
            // the socket right after makes their reads and writes fail, and the socket thread's
            // error path ignores those once socketThread no longer points to that thread.
            if (socketThread.loopHandler != null) {
                Message stop = Message.obtain(socketThread.loopHandler, SocketThread.STOP);
                socketThread.loopHandler.sendMessage(stop);
            }

            socket.close();

            // Cleared only after the socket is closed, so isConnected() stays true until then.
            socketThread = null;
            socket = null;
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot shutdown connection");
                e.printStackTrace();
            }
        }
        hideNotification();
    }

    /**
     * Resets the pid and game state, tears the connection down and starts a new one with the same
     * user, session, host and tournament. With a null tournament, resetGameState throws before
     * anything is shut down; onConnectionError catches exceptions from here and falls back to the
     * login screen.
     */
    public void reconnect() {
        myPid = 0;
        sessionTournament.resetGameState();
        shutdownConnection();
        connect();
    }

    /**
     * Runs the real error path with a test exception, which shows the dialog and reconnects.
     */
    public void testConnectionError() {
        onConnectionError(new Exception("test"));
    }

    /**
     * Runs the same shutdown-to-login sequence as a failed reconnect, without the problems dialog.
     */
    public void testConnectionFailure() {
        shutdownConnection();

        BaseActivity.switchToLoginScreen();

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(BaseApplication.getInstance().getString(R.string.error));
        builder.setMessage(BaseApplication.getInstance().getString(R.string.lost_connection));
        Messenger.getInstance().postMessage(builder.create(), false, true);
        hideNotification();
    }

    /**
     * Posted 30 s after the problems dialog appears; only then can the user dismiss it, and
     * dismissing it clears the field.
     */
    private Runnable allowConnectionProblemsCancel = new Runnable() {
        @Override
        public void run() {
            if (connectionProblemsDialog != null) {
                connectionProblemsDialog.setCancelable(true);
                connectionProblemsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        connectionProblemsDialog = null;
                    }
                });
            }
        }
    };

    /**
     * Replaces any dialog already shown; nothing is shown when there is no current activity. The
     * dialog starts indeterminate and not cancelable.
     */
    private void showConnectionProblemsDialog() {
        hideConnectionProblemsDialog();

        BaseActivity activity = BaseActivity.getCurrentActivity();
        if (activity != null) {
            connectionProblemsDialog = ProgressDialog.show(activity,
                    BaseApplication.getInstance().getString(R.string.error),
                    BaseApplication.getInstance().getString(R.string.broken_connection), true, false);

            mainLoopHandler.postDelayed(allowConnectionProblemsCancel, 30000);
        }
    }

    /**
     * Removes the pending cancel-enable so it cannot act on a later dialog; the field is cleared
     * only when the dialog was showing.
     */
    private void hideConnectionProblemsDialog() {
        mainLoopHandler.removeCallbacks(allowConnectionProblemsCancel);

        if ((connectionProblemsDialog != null) && connectionProblemsDialog.isShowing()) {
            connectionProblemsDialog.dismiss();
            connectionProblemsDialog = null;
        }
    }

    /**
     * Main-thread handler for socket failures: shows the problems dialog and tries to reconnect at
     * once. If reconnect throws, the dialog is hidden, the connection shut down and the user sent
     * to login with a lost-connection message. A successful reconnect leaves the dialog up until
     * YOU_ARE arrives.
     */
    private void onConnectionError(Exception exception) {
        Log.w("Connection error, attempting reconnect. " + exception.getMessage());

        showConnectionProblemsDialog();
        try {
            reconnect();
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot reconnect!");
                e.printStackTrace();
            }

            hideConnectionProblemsDialog();
            shutdownConnection();

            BaseActivity.switchToLoginScreen();

            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(BaseApplication.getInstance().getString(R.string.error));
            builder.setMessage(BaseApplication.getInstance().getString(R.string.lost_connection));
            Messenger.getInstance().postMessage(builder.create(), false, true);
            hideNotification();
        }
    }

    /**
     * Frame: TABLE_LEAVE code, then JoinMode.LEAVE (-2) as one byte, which goes out as 0xFE.
     */
    public void sendFinish() {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.TABLE_LEAVE.serverCode);
            os.writeByte(JoinMode.LEAVE.value);

            // As in every send method, the frame is queued on the socket thread; any exception,
            // including a missing socket thread, is swallowed and the frame is not sent.
            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * Login frame: code byte, then three modified-UTF-8 strings, each with a two-byte length, for
     * user, session and the tournament template id as decimal text.
     */
    void sendLogin() {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.LOGIN.serverCode);
            os.writeUTF(usr);
            os.writeUTF(session);
            os.writeUTF(Integer.toString(sessionTournament.getTemplateId()));
            Log.d("Sending login: " + usr
                    + ", tournament: " + sessionTournament.toString());

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * Values for the command byte of a PLAY frame; SKIP breaks the sequence at 50.
     */
    public static enum PlayCommand {
        OK (0),
        RESIGN (1),
        DRAW (2),
        TAKEBACK (3),
        STALEMATE (4),
        REPEAT (5),
        WIN (6),
        RESIGN_CUR (7),
        RESIGN_DBL (8),
        START (9),
        DRAW_OK (10),
        TAKEBACK_OK (11),
        ACTION_REFUSED (12),
        CHECK_TIME (13),
        LOST (14),
        ABORT (15),
        ABORT_OK (16),
        LEAVE_S (17),
        RESTART (18),
        RESTART_OK (19),
        LEAVE (20),
        REVIEW_ABORT (21),
        KNOCK (22),
        CONTINUE (23),
        GET_DICE (24),
        TAKEBACK_NOK (25),
        CHECK_TIME_DR (26),
        RESCUR_OK (27),
        RESDBL_OK (28),
        ABORT_PM (29),
        SKIP (50);

        public final int value;

        private PlayCommand(int type) {
            value = type;
        }
    }

    /**
     * Join modes as numbers on the wire: TABLE_PLAYER packets carry them as shorts, and sendFinish
     * writes LEAVE as one byte.
     */
    public static enum JoinMode {
        LEAVE_S (-3),
        LEAVE (-2),
        PLAY (0),
        WATCH (1),
        INVITED (2),
        WPLAY (3),
        RE_PLAY (4);

        public final int value;

        private JoinMode(int type) {
            value = type;
        }
    }

    /**
     * PLAY frame: code, command byte, then own pid as a short. GET_DICE is refused with an
     * exception before any frame is built.
     */
    public void sendPlay(PlayCommand cmd) {
        if (cmd == PlayCommand.GET_DICE) {
            throw new RuntimeException("Use sendDice method to send GET_DICE command.");
        }

        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.PLAY.serverCode);
            os.writeByte(cmd.value);
            os.writeShort(myPid);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * Queued as QUIT instead of WRITE so the socket thread starts the shutdown after writing it.
     */
    void sendQuit() {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.QUIT.serverCode);

            Message quit = Message.obtain(socketThread.loopHandler,
                    SocketThread.QUIT, bs.toByteArray());
            socketThread.loopHandler.sendMessage(quit);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * ALIVE frame: code, then the given number as one byte.
     */
    void sendAlive(byte number) {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.ALIVE.serverCode);
            os.writeByte(number);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * MOVE frame: code, tid as a short, client time as a four-byte int, then the statement's UTF-8
     * bytes after a one-byte length, so the length field covers 0 to 255.
     */
    public void sendMove(String statement, int tid, int cli_time) {
        try {
            Log.d("Sending move to server: " + statement
                    + ", tid = " + tid
                    + ", time = " + cli_time);

            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.MOVE.serverCode);
            os.writeShort(tid);
            os.writeInt(cli_time);
            byte[] text = statement.getBytes("UTF-8");
            os.writeByte(text.length);
            os.write(text);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * GM_COMMAND frame: code, then own pid, packet type value and payload length as shorts, then
     * the payload bytes.
     */
    public void sendCommand(BaseGameState.GamePacketType type, byte[] packetData) {
        try {
            Log.d("Sending command to server: " + type.toString());

            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.GM_COMMAND.serverCode);
            os.writeShort(myPid);
            os.writeShort(type.getServerVal());
            os.writeShort(packetData.length);
            os.write(packetData);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * Values for the byte after the code in a TABLE_OP frame.
     */
    public static enum TableOpMode {
        BAR (7),
        ABORT_R (8),
        WIN_R (9),
        ABORT_PM (10),
        WIN_PM (11);

        public final int value;

        private TableOpMode(int type) {
            value = type;
        }
    }

    /**
     * TABLE_OP frame: code, param byte, player short, mode short; the wire order differs from the
     * argument order.
     */
    public void sendTableOp(int mode, int player, TableOpMode param) {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.TABLE_OP.serverCode);
            os.writeByte(param.value);
            os.writeShort(player);
            os.writeShort(mode);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * FINGER frame: code, then the pid as a short.
     */
    public void sendFingerPid(int pid) {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.FINGER.serverCode);
            os.writeShort(pid);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * Direction byte of a LAG frame.
     */
    public static enum LagMode {
        LAG_REQ (1),
        LAG_RES (2);

        public final int value;

        private LagMode(int type) {
            value = type;
        }
    }

    /**
     * LAG frame: code, mode byte, lag pid and sequence number as shorts, then from_time as an
     * eight-byte long, 14 bytes in all. Unlike the other senders, a failure here is logged.
     */
    public void sendLagMode(LagMode mode, int lag_pid, int seq_num, long from_time) {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.LAG.serverCode);
            os.writeByte(mode.value);
            os.writeShort(lag_pid);
            os.writeShort(seq_num);
            os.writeLong(from_time);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {
            Log.e("Cannot send lag");
        }
    }

    /**
     * Service kinds written as the byte after the code in a SERVICE frame.
     */
    public static enum ServiceType {
        EMAIL (1),
        R_TIMO (2),
        R_WAIT (3),
        PM_WAIT (4),
        AVATAR (5),
        ALERT (6),
        AVATAR_IMG (7);

        public final int value;

        private ServiceType(int type) {
            value = type;
        }
    }

    /**
     * SERVICE frame: code, service byte, count short, then session short; count comes before
     * session on the wire although it follows it in the arguments.
     */
    public void sendService(ServiceType service, int session, int count) {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bs);
            os.writeByte(Codes.CP.SERVICE.serverCode);
            os.writeByte(service.value);
            os.writeShort(count);
            os.writeShort(session);

            Message write = Message.obtain(socketThread.loopHandler,
                    SocketThread.WRITE, bs.toByteArray());
            socketThread.loopHandler.sendMessage(write);

            os.close();
        } catch (Exception e) {  }
    }

    /**
     * Reads the version byte only to log it.
     */
    private void onRecieveProtocolVersion(DataInputStream is) throws IOException {
        int protocolVersion = is.readUnsignedByte();

        Log.d("Protocol version message recieved " + protocolVersion);
    }

    /**
     * Reply to the login: own pid as a signed short and the remaining reconnection count as an
     * int. Receiving it means the connection works again, so the problems dialog is hidden.
     */
    private void onRecieveYouAre(DataInputStream is) throws IOException {
        myPid = is.readShort();
        int remainingReconnections = is.readInt();

        sessionTournament.getGameState().setRemainingReconnections(remainingReconnections);

        hideConnectionProblemsDialog();
    }

    /**
     * Feeds a made-up two-byte error payload through onRecieveError; write(int) keeps the low byte
     * of each value. Example: category 1 and number 8 run the TABLE_NOT_PLAYER path, including its
     * reconnect.
     */
    public void emulateError(int category, int number) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bs);
            os.write(category);
            os.write(number);
            byte[] buf = bs.toByteArray();
            DataInputStream bis = new DataInputStream(new ByteArrayInputStream(buf));
            onRecieveError(bis);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two unsigned bytes select a message string by category and number. Combinations not listed
     * set nothing and only log the warning, for example any category 2 or 5 error. Most codes only
     * post a message; a few also act on the connection.
     */
    private void onRecieveError(DataInputStream is) throws IOException {
        String errorMessage = null;
        String tableMessage = null;
        int category = is.readUnsignedByte();
        int number = is.readUnsignedByte();

        Log.w("Error recieved: " + category + " / " + number);

        switch (category) {
            case 0:
                switch (number) {
                    case 2:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_TWICE);
                        break;
                    case 3:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_BADPASS);
                        break;
                    case 4:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_EXIST);
                        break;
                    // LOGIN_NONEXIST ends the session: the connection is shut down and the user
                    // sent to login before the message below is posted.
                    case 5:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_NONEXIST);
                        hideConnectionProblemsDialog();
                        shutdownConnection();
                        BaseActivity.switchToLoginScreen();
                        hideNotification();
                        break;
                    case 6:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_BANNED);
                        break;
                    case 7:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_FULL);
                        break;
                    case 8:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_PLEASE);
                        break;
                    case 9:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_DOWN);
                        break;
                    case 10:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS);
                        break;
                    case 11:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_MONEY);
                        break;
                    case 12:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_WRONG_PROTOCOL);
                        break;
                    case 13:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_ENTER_ROOM);
                        break;
                    case 14:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_RESERVED2);
                        break;
                    case 15:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_NOT_PASSED);
                        break;
                    case 16:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING);
                        break;
                    case 17:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_CONNECTED);
                        break;
                    case 18:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_HOST_NOTFOUND);
                        break;
                    case 19:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING_PASSWORD);
                        break;
                    case 20:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_RECONNECT);
                        break;
                    case 21:
                        errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_RC_FORCE);
                        break;
                };
                break;

            case 1:
                switch (number) {
                    case 0:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_OK);
                        break;
                    case 1:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_ALREADY_ON);
                        break;
                    case 3:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_UNINVITED);
                        break;
                    case 4:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_REOPTION);
                        break;
                    case 5:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NOT_CREATOR);
                        break;
                    case 6:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_FULL);
                        break;
                    case 7:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_SERVER_FULL);
                        break;
                    case 8:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NOT_PLAYER);
                        // TABLE_NOT_PLAYER starts a fresh reconnect with the same credentials,
                        // which resets the pid and game state.
                        hideConnectionProblemsDialog();
                        reconnect();
                        break;
                    case 9:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NONEXIST);
                        break;
                    case 10:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NO_INVITEE);
                        break;
                    case 11:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_INVITE_DECL);
                        break;
                    case 12:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_OPPONENT_LEFT);
                        break;
                    case 13:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_ASK_CLOSE);
                        break;
                    case 14:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_WAIT_OPPONENT);
                        break;
                    case 15:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT);
                        break;
                    case 16:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_U_A_INVITED);
                        break;
                    case 17:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_TOO_MANY);
                        break;
                    case 18:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_YOU_LEFT);
                        break;
                    case 19:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_JOINED);
                        break;
                    // TABLE_BANNED goes to tableMessage, so it is shown under the title "Message"
                    // instead of the error title.
                    case 20:
                        tableMessage = BaseApplication.getInstance().getString(R.string.TABLE_BANNED);
                        break;
                };
                break;

            case 3:
                switch (number) {
                    case 0:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_OK);
                        break;
                    case 1:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_NO_START);
                        break;
                    case 2:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_NO_TURN);
                        break;
                    case 3:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_ILLEGAL);
                        break;
                    case 4:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_START);
                        break;
                    case 11:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_CONFIRM);
                        break;
                    case 12:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_REFUSED);
                        break;
                    case 13:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_RULES_VIOLATED);
                        break;
                    case 14:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_RESERVED1);
                        break;
                    case 20:
                        errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_REVIEW);
                        break;
                };
                break;

            case 4:
                switch (number) {
                    case 0:
                        errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_OK);
                        break;
                    case 1:
                        errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_UNKNOWN);
                        break;
                    case 2:
                        errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_FORMAT);
                        break;
                    case 4:
                        errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_NO_PLAYER);
                        break;
                };
                break;

            case 6:
                switch (number) {
                    case 0:
                        errorMessage = BaseApplication.getInstance().getString(R.string.NOT_IMPLEMENTED);
                        break;
                    case 1:
                        errorMessage = BaseApplication.getInstance().getString(R.string.TOO_MANY_OFFERS);
                        break;
                    case 2:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_TO_ALL_FREQUENT);
                        break;
                    case 3:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_PLEASE_WAIT);
                        break;
                    case 4:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_INCORRECT_TIME);
                        break;
                    case 5:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_HELP_NOT_FOUND);
                        break;
                    case 6:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_NOT_VIP);
                        break;
                    case 7:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_VIPCASH);
                        break;
                    case 8:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_SEND_DIRECT);
                        break;
                    case 9:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_RC_OPPCONN);
                        break;
                    case 10:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_TPM_EXP);
                        break;
                    case 11:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_FOR_VIP_ONLY);
                        break;
                    case 12:
                        errorMessage = BaseApplication.getInstance().getString(R.string.VARI_1_MINUTE);
                        break;
                };
                break;
        }

        // Only category 1, number 20 sets tableMessage, and it then leaves errorMessage null, so
        // at most one message is posted per error.
        if (errorMessage != null) {
            Log.e(String.format("Tcp client error message:\n"
                    + "\tcategory = %d\n"
                    + "\tnumber = %d\n"
                    + "\tdescription = %s",
                category, number, errorMessage));

            Messenger
                .getInstance()
                .postMessage(BaseApplication.getInstance().getString(R.string.error), errorMessage);
        }

        if (tableMessage != null) {
            Log.e(String.format("Tcp client message:\n"
                    + "\tcategory = %d\n"
                    + "\tnumber = %d\n"
                    + "\tdescription = %s",
                category, number, tableMessage));

            Messenger
                .getInstance()
                .postMessage("Message", tableMessage);
        }
    }

    /**
     * Handlers with empty bodies read nothing; the packet is accepted and its stream is closed by
     * the dispatcher.
     */
    private void onRecieveMessage(DataInputStream is) throws IOException {
    }

    private void onRecieveInvite(DataInputStream is) throws IOException {
    }

    private void onRecieveJoin(DataInputStream is) throws IOException {
    }

    private void onRecieveLeave(DataInputStream is) throws IOException {
    }

    private void onRecieveStat(DataInputStream is) throws IOException {
    }

    private void onRecieveTableLeave(DataInputStream is) throws IOException {
    }

    private void onRecieveTableOwn(DataInputStream is) throws IOException {
    }

    /**
     * Only a TIME packet for this player has its time read and passed on; for any other pid the
     * remaining bytes stay unread.
     */
    private void onRecieveTime(DataInputStream is) throws IOException {
        int pidFrom = is.readShort();
        if (pidFrom == myPid) {
            int time = is.readInt();
            sessionTournament.getGameState().onRecieveTime(time);
        }
    }

    private void onRecieveTableOpt(DataInputStream is) throws IOException {
        // TableOptions reads its own fields from the stream.
        TableOptions options = new TableOptions(is);
        sessionTournament.getGameState().setTableOptions(options);
    }

    /**
     * When the server seats this player in PLAY mode, the client answers at once with a START play
     * command; other pids or modes are ignored.
     */
    private void onRecieveTablePlayer(DataInputStream is) throws IOException {
        int pid = is.readShort();
        int mode = is.readShort();

        if (pid == myPid) {
            if (mode == JoinMode.PLAY.value) {
                sendPlay(PlayCommand.START);
            }
        }
    }

    /**
     * The description and rating are read only when this player won; for another winner the rest
     * of the payload is ignored.
     */
    private void onRecieveWin(DataInputStream is) throws IOException {
        int winnerId = is.readShort();
        if (winnerId == myPid) {
            String desc = is.readUTF();
            short rating = is.readShort();
            sessionTournament.getGameState().onRecieveWin(desc, rating);
        }
    }

    private void onRecieveAlive(DataInputStream is) throws IOException {
    }

    /**
     * GAME payload: owner pid short, type short, data length as an unsigned short, then the data.
     * The data is read in full before the owner check, so a short payload fails here even for
     * another player's packet.
     */
    private void onRecieveGame(DataInputStream is) throws IOException {
        int gamePlayerPid = is.readShort();
        short packetTypeCode = is.readShort();
        int packetDataLength = is.readUnsignedShort();
        byte[] packetData = new byte[packetDataLength];
        is.readFully(packetData, 0, packetData.length);

        // Is packet for us?
        if (gamePlayerPid != myPid) {
            // Another player's game packet is consumed and ignored.
            return;
        }

        // The raw type code is mapped by GamePacketType.fromServerCode, and the data bytes are
        // passed on unchanged.
        sessionTournament.getGameState().onRecieveGamePacket(BaseGameState.GamePacketType.fromServerCode(packetTypeCode), packetData);
    }

    private void onRecieveMove(DataInputStream is) throws IOException {
    }

    /**
     * GAME_PROGRESS payload: owner pid, a one-byte player number and a modified-UTF-8 string; only
     * this player's packet is loaded into the game state.
     */
    private void onRecieveGameProgress(DataInputStream is) throws IOException {
        int ownerPid = is.readShort();
        byte pnum = is.readByte();
        String gameProgressData = is.readUTF();

        // Is packet for us?
        if (ownerPid != myPid) {
            // Another player's progress is consumed and ignored.
            return;
        }

        sessionTournament.getGameState().loadGame(pnum, gameProgressData);
    }

    private void onRecieveScore(DataInputStream is) throws IOException {
    }

    private void onRecieveCommand(DataInputStream is) throws IOException {
    }

    private void onMoneyRecieved(DataInputStream is) throws IOException {
    }

    private void onRecieveLag(DataInputStream is) throws IOException {
    }

    private void onRecieveDeal(DataInputStream is) throws IOException {
    }

    private void onRecieveFinger(DataInputStream is) throws IOException {
    }

    private void onRecieveSwap(DataInputStream is) throws IOException {
    }

    /**
     * Fires IDLE_TIMEOUT_MS after an activity disappears with none appearing; the log shows 300000
     * / 1000 = 300 seconds.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("Application was in background for " + IDLE_TIMEOUT_MS / 1000 + " seconds, disconnecting tcp...");
            disconnect();
        }
    };

    /**
     * Any activity coming to the front cancels the pending idle disconnect.
     */
    @Override
    public void onActivityDidAppear(Activity activity) {
        mainLoopHandler.removeCallbacks(disconnectRunnable);
    }

    /**
     * Removing before posting keeps at most one disconnect pending, so each disappearance restarts
     * the full five-minute countdown.
     */
    @Override
    public void onActivityDidDisappear() {
        mainLoopHandler.removeCallbacks(disconnectRunnable);
        mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS);
    }

    /**
     * Stops the service started in connect().
     */
    private void hideNotification() {
        Intent intent = new Intent(BaseApplication.getInstance(), NotificationService.class);
        BaseApplication.getInstance().stopService(intent);
    }
}
