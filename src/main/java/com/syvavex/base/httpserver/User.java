/*
 * Account model with one static current user. Switching users first clears the shared user and
 * session in ApiWrapper and the TCP client, then sets them from the new user. Each instance keeps
 * credentials, balance and status flags. update fetches the account reply off the main thread and
 * hands it to updateFrom, which parses it and tells listeners it finished or failed. getAvatar
 * returns a bitmap at once when it has one, otherwise starts a background download and signals
 * listeners when it ends.
 */
package com.syvavex.base.httpserver;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Money;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class User {
    private static User currentUser;

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * Resigning before the new user takes over keeps the shared values consistent; passing null
     * leaves them all cleared.
     */
    public static void setCurrentUser(User currentUser) {
        if (User.currentUser != null)
            User.currentUser.onResignedCurrentUser();
        User.currentUser = currentUser;
        if (User.currentUser != null)
            User.currentUser.onBecameCurrentUser();
    }

    private String user = null;
    private String session = null;
    private String passwd = null;
    private int avatarId = -1;
    private Bitmap avatar = null;
    private boolean registrationComplete;
    private boolean emailConfirmed;
    private boolean needsSignature;
    private Money balance;
    private boolean badGuy;
    private boolean bonusTickets;
    private boolean isVip;
    private boolean vip;

    /**
     * Bit values tested against the account status mask in parseData. LIMIT50 is 16384 + 32768,
     * the two bits of LIMIT10 and LIMIT25 together, and CLUB takes LIMIT's value 8192.
     */
    public enum Flag {
        MUTE(1), // Chat muted
        ADM(2), // Administrator
        TESTER(4), // Tester
        BADGUY(8),
        TD(16), // Tournament director
        RESERVED2(32), // Reserved
        VIP(64), // Premium user
        MONEY(128), // This user is playing "money" matches
        PROMO(1024), // This user enjoys bonus tokens
        LIMIT(8192),
        LIMIT10(16384),
        LIMIT25(32768),
        LIMIT50(49152),
        CHEATER(65536), // This user is banned as a cheater
        KID(524288), // This is an under age user
        CLUB(LIMIT.value);// Club account
        public final int value;

        private Flag(int value) {
            this.value = value;
        }
    }

    /**
     * Five minutes, 300000 ms, between account refreshes.
     */
    private final long UPDATE_INERVAL = 5 * 60 * 1000;

    private long lastUpdate;

    private final long userId;
    private boolean updateInProgress;

    private long lastDownloadAttempt;
    private boolean avatarDownloadInProgress;

    /**
     * Notified from update, from updateFrom and when an avatar download completes; a listener
     * added twice is called twice.
     */
    private List<OnUserInformationListener> listeners = new ArrayList<OnUserInformationListener>();

    private void onBecameCurrentUser() {
        ApiWrapper.setUser(user);
        ApiWrapper.setSession(session);
        TCPClient.getSharedClient().setUser(user);
        TCPClient.getSharedClient().setSession(session);
    }

    private void onResignedCurrentUser() {
        ApiWrapper.setUser(null);
        ApiWrapper.setSession(null);
        TCPClient.getSharedClient().setUser(null);
        TCPClient.getSharedClient().setSession(null);
    }

    public User(final long userId, final String user, final String session) {
        this.userId = userId;
        this.user = user;
        this.session = session;
    }

    public void setPassword(String password) {
        passwd = password;
    }

    /**
     * Changes only this object; ApiWrapper and the TCP client keep their own copies, which
     * refreshSession updates alongside this one.
     */
    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    public String getUser() {
        return user;
    }

    public void setUserName(String user) {
        this.user = user;
    }

    public String getPassword() {
        return passwd;
    }

    public boolean isRegistrationComplete() {
        return registrationComplete;
    }

    public void setRegistrationComplete(boolean registrationComplete) {
        this.registrationComplete = registrationComplete;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public boolean needsSignature() {
        return needsSignature;
    }

    public void setNeedsSignature(boolean needsSignature) {
        this.needsSignature = needsSignature;
    }

    public Money getBalance() {
        return balance;
    }

    public boolean isBonusTickets() {
        return bonusTickets;
    }

    public boolean isMoneyPlayer() {
        return !bonusTickets;
    }

    /**
     * Status is a bitmask; a missing status makes parseLong throw, and updateFrom turns that into
     * onFailure. Balance becomes null when acct_value is absent or the text "null". For example
     * status 72 is 64 + 8, so VIP and BADGUY are set but not PROMO, and isMoneyPlayer returns
     * true.
     */
    public void parseData(Map<String, String> map) {
        long status = Long.parseLong(map.get("status"));

        balance = map.containsKey("acct_value") && !"null".equals(map.get("acct_value")) ? new Money(map
                .get("acct_value")) : null;

        badGuy = (Flag.BADGUY.value & status) > 0;
        bonusTickets = (Flag.PROMO.value & status) > 0;

        isVip = (status & Flag.VIP.value) > 0;
        setVip(isVip);
    }

    /**
     * Tries the downloaded bitmap, then the standard avatar at index avatarId - 1, and only when
     * both are null starts a download and returns null. Listeners hear onUpdateFinished when the
     * download ends, so a caller that gets null should ask again then.
     */
    public Bitmap getAvatar() {
        if (avatar != null)
            return avatar;

        Bitmap bitmap = Avatar.getStandartAvatar(Avatar.AvatarSize.BIG, this.avatarId - 1);
        if (bitmap != null)
            return bitmap;

        // Retry the download at most once a minute
        if (!avatarDownloadInProgress && System.currentTimeMillis() - lastDownloadAttempt > 60 * 1000) {
            avatarDownloadInProgress = true;

            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return SharedHTTPClient
                            .downloadBitmap("http://www.boardplay.example/cgi-bin/get_avatar.plx?size=3&uid=" +
                                    User.this.userId);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    avatarDownloadInProgress = false;
                    // The attempt time is stamped on completion, not on start, and a failed
                    // download stores null, so the next call a minute later retries.
                    lastDownloadAttempt = System.currentTimeMillis();
                    avatar = bitmap;

                    for (OnUserInformationListener listener : listeners)
                        listener.onUpdateFinished();
                }
            }.execute();
        }

        return null;
    }

    /**
     * lastUpdate starts at 0 and is set only after a successful update, so this is true on first
     * use and stays true after a failure.
     */
    public boolean needsUpdate() {
        return !updateInProgress && System.currentTimeMillis() - lastUpdate > UPDATE_INERVAL;
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public void update() {
        if (updateInProgress)
            return;
        // Set before the listeners run and cleared in onPostExecute before updateFrom, so
        // listeners see no update in progress when told the outcome.
        this.updateInProgress = true;

        for (OnUserInformationListener listener : listeners)
            listener.onUpdateStarted();

        new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(Void... params) {
                Map<String, String> result = null;
                try {
                    // Any failure here becomes a null result, which updateFrom reports as
                    // onFailure.
                    result = ApiWrapper.requestAction("account", null);
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                updateInProgress = false;
                updateFrom(result);
            }
        }.execute();

    }

    /**
     * Takes an account reply (null when the request failed), as update() does with its own; a
     * caller that fetched the account itself hands it here instead of fetching it again.
     */
    public void updateFrom(Map<String, String> result) {
        if (result != null) {
            try {
                // Unlike parseData, this reads acct_value unconditionally; any exception from here
                // down ends in onFailure, but fields assigned before the failing step keep their
                // new values.
                balance = new Money(result.get("acct_value"));
                int shortAvatarId = new JSONObject(result.get("avatar")).getInt("id");
                // A changed id clears the cached bitmap and the attempt time, so the next
                // getAvatar call can start a download at once.
                if (shortAvatarId != avatarId) {
                    lastDownloadAttempt = 0;
                    avatarId = shortAvatarId;
                    avatar = null;
                }

                parseData(result);
                lastUpdate = System.currentTimeMillis();

                onSuccess();
            } catch (Exception e) {
                onFailure();
            }
        } else
            onFailure();
    }

    private void onSuccess() {
        for (OnUserInformationListener listener : listeners)
            listener.onUpdateFinished();
    }

    private void onFailure() {
        for (OnUserInformationListener listener : listeners)
            listener.onUpdateFailed();
    }

    public void addOnUserInformationListener(OnUserInformationListener listener) {
        this.listeners.add(listener);
    }

    public void removeOnUserInformationListener(OnUserInformationListener listener) {
        this.listeners.remove(listener);
    }

    public interface OnUserInformationListener {
        void onUpdateStarted();

        void onUpdateFinished();

        void onUpdateFailed();
    }
}
