/*
 * Static client for the HTTP API. requestAction posts form fields to the API server, adds usr and
 * sid when both are stored, and turns the JSON reply into a CaseInsensitiveMap; a code 2 reply
 * triggers refreshSession and one repeat of the request. User writes the shared user and session
 * when it becomes or stops being current, and refreshSession replaces the session after a new
 * login. Captcha lookup, password change and image upload build on the same stored user and
 * session.
 */
package com.syvavex.base.httpserver;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApiWrapper {
    final static String BG_URL_CHANGE_PASSWORD_POST = "https://secure.boardplay.example/exec/chg.plx";
    public final static String BG_A1_SERVER = "https://www.boardplay.example/cgi-bin/api.plx";
    final static String CAPTCHA_URL = "https://secure.boardplay.example/exec/getimage.plx?key=";
    /**
     * Shared by every thread; User sets both when it becomes current and clears both when it
     * resigns.
     */
    private static String user;
    private static String session;
    // Set while this thread logs in again after code 2 and repeats its request.
    private static final ThreadLocal<Boolean> refreshing = new ThreadLocal<Boolean>();

    private ApiWrapper() {
    }

    public static void setSession(String session) {
        ApiWrapper.session = session;
    }

    public static String getSession() {
        return session;
    }

    public static void setUser(String user) {
        ApiWrapper.user = user;
    }

    public static String getUser() {
        return user;
    }

    /**
     * Sends only the given params, without usr or sid; a null map posts an empty form.
     */
    private static HttpResponse request(String url, Map<String, String> params) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
        if (params != null)
            for (String key : params.keySet())
                nvps.add(new BasicNameValuePair(key, params.get(key)));

        return SharedHTTPClient.executePost(url, nvps);
    }

    /**
     * Logs in again with the stored password. It returns true only when a non-empty session was
     * obtained and stored here, on the user and in the game client. Any failure, including a
     * thrown exception, returns false.
     */
    public static boolean refreshSession() {
        User currentUser = User.getCurrentUser();
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getUser()) &&
                !TextUtils.isEmpty(currentUser.getPassword())) {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("usr", currentUser.getUser());
            map.put("password", currentUser.getPassword());
            map.put("game_id", Integer.toString(Game.getInstance().getGameId()));
            map.put("app", Game.getInstance().getAppIdentifier());
            map.put("lang", BaseApplication.getInstance().getString(R.string.locale));
            // Clearing the session first keeps requestAction from sending the old usr and sid,
            // which it adds only when both are non-null; otherwise usr would be posted twice.
            setSession(null);
            try {
                // If this login itself replies with code 2, the refreshing flag is already set, so
                // requestAction throws and the catch below returns false.
                Map<String, String> result = requestAction("login", map);

                // A missing code makes parseInt throw NumberFormatException, which the catch turns
                // into false.
                int code = Integer.parseInt(result.get("code"));
                // Codes of zero or below count as success; for example code 0 with session "abc"
                // stores "abc" in all three places.
                if (code <= 0 && result.containsKey("session") && result.get("session").length() != 0) {
                    String session = result.get("session");
                    currentUser.setSession(session);
                    setSession(session);
                    TCPClient.getSharedClient().setSession(session);
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Posts do=action, then usr and sid when both are set, then each param, so a param with the
     * same name is sent as a second pair rather than replacing one. A 200 reply is read whole and
     * parsed as a JSON object; any other status or a null response throws with the localized
     * try-again text, and malformed JSON or a missing code throws from the JSON parser.
     */
    public static Map<String, String> requestAction(String action, Map<String, String> params) throws Exception {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
        nvps.add(new BasicNameValuePair("do", action));

        if (user != null && session != null) {
            nvps.add(new BasicNameValuePair("usr", user));
            nvps.add(new BasicNameValuePair("sid", session));
        }

        if (params != null)
            for (String key : params.keySet())
                nvps.add(new BasicNameValuePair(key, params.get(key)));

        HttpResponse response = SharedHTTPClient.executePost(BG_A1_SERVER, nvps);

        CaseInsensitiveMap result = new CaseInsensitiveMap();
        InputStream in = null;
        StringBuilder string = new StringBuilder();
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            BufferedReader reader;
            in = response.getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            // Lines are joined without separators, which is harmless for a single JSON object.
            while ((line = reader.readLine()) != null)
                string.append(line);

            reader.close();
            in.close();

            final String responseString = string.toString();
            if (Log.LOG_ENABLED)
                Log.d("Server responded with: " + responseString);
            JSONObject json = new JSONObject(responseString);
            int code = json.getInt("code");
            // Code 2 means the session expired: log in again and repeat the request, once. Code 2
            // for that login or for the repeated request fails.
            if (code == 2) {
                // The flag is per thread, so the recursive call below sees it set; because
                // refreshSession stored the new session, the repeat sends the fresh sid. The
                // finally block clears the flag so the next request on this thread may refresh
                // again.
                if (refreshing.get() == null) {
                    refreshing.set(Boolean.TRUE);
                    try {
                        if (refreshSession())
                            return requestAction(action, params);
                    } finally {
                        refreshing.remove();
                    }
                }
                throw new Exception(BaseApplication.getInstance().getString(R.string.try_again));
            }
            // Each top-level key is stored lower-cased with its value as a string; nested objects,
            // such as the avatar entry User reads, stay JSON text to parse again.
            @SuppressWarnings("unchecked")
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, json.getString(key));
            }
        } else
            throw new Exception(BaseApplication.getInstance().getString(R.string.try_again));
        return result;
    }

    /**
     * Returns a pair whose name is the captcha key and whose value is the image URL built by
     * appending that key; a nonzero code throws with the server's descr text.
     */
    public static BasicNameValuePair getCaptchaUrl() throws Exception {
        Map<String, String> result = requestAction("get_captcha", null);
        if (Integer.parseInt(result.get("code")) == 0) {
            String key = result.get("key");
            return new BasicNameValuePair(key, CAPTCHA_URL + key);
        } else {
            String error = result.get("descr");
            throw new Exception(error);
        }
    }

    /**
     * Posts the change form with the current user and session as a_usr and a_sid. The body is read
     * and discarded, so the result depends only on the status: true for 200, false for any other
     * status or a null response.
     */
    public static boolean changePassword(String oldPassword, String newPassword1, String newPassword2) throws Exception {
        HttpResponse response;
        InputStream in;
        Map<String, String> map = new HashMap<String, String>();
        map.put("partner", "GC");
        map.put("mode", "psw");
        map.put("a_usr", ApiWrapper.getUser());
        map.put("a_sid", ApiWrapper.getSession());
        map.put("submit", "Submit");
        map.put("oldPassword", oldPassword);
        map.put("newPassword1", newPassword1);
        map.put("newPassword2", newPassword2);
        response = request(BG_URL_CHANGE_PASSWORD_POST, map);

        BufferedReader reader;
        StringBuilder string = new StringBuilder();
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            in = response.getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = reader.readLine()) != null)
                string.append(line);

            reader.close();
            in.close();
        } else
            return false;

        return true;
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 and posts it as a multipart form part named
     * imageName, with usr, sid and do as text parts. An IOException from execute leaves the
     * response null, so it ends in the same exception as a status outside 200 to 299; the byte
     * stream is closed in every case.
     */
    static public HttpResponse uploadImage(String action, String imageName, Bitmap bitmap) throws Exception {
        HttpResponse response = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            final byte[] byteArray = bos.toByteArray();
            HttpPost postRequest = new HttpPost(BG_A1_SERVER);

            MultipartEntity builder = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addPart(imageName, new ByteArrayBody(byteArray, "image/jpeg", imageName + ".jpg"));
            builder.addPart("usr", new StringBody(getUser()));
            builder.addPart("sid", new StringBody(getSession()));
            builder.addPart("do", new StringBody(action));

            postRequest.setEntity(builder);
            try {
                response = SharedHTTPClient.getSharedClient().execute(postRequest);
            } catch (IOException e) {
            }
            if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)
                throw new Exception("cannot upload image to " + BG_A1_SERVER + "?" + "action=change_face");

        } finally {
            if (bos != null)
                bos.close();
        }
        return response;
    }

    /**
     * Lower-cases keys on put, get, containsKey, remove and putAll, so "Code" and "code" are one
     * entry and keySet returns lower-case names. A null key throws NullPointerException, and a
     * non-String key throws ClassCastException.
     */
    public static class CaseInsensitiveMap extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;

        @Override
        public String put(String key, String value) {
            return super.put(key.toLowerCase(), value);
        }

        @Override
        public String get(Object key) {
            return super.get(((String) key).toLowerCase());
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(((String) key).toLowerCase());
        }

        @Override
        public void putAll(Map<? extends String, ? extends String> map) {
            for (String key : map.keySet())
                put(key.toLowerCase(), map.get(key));
        }

        @Override
        public String remove(Object key) {
            return super.remove(((String) key).toLowerCase());
        }
    }
}
