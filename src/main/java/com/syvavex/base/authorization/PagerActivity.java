/*
 * Shows the admin messages and game challenges collected at login in one list, with a section
 * header over each group only when both groups are present. onCreate reads both lists from the
 * launching intent, sets a singular or plural title and hands the lists to the inner Adapter,
 * which maps flat list positions to headers, messages or challenges. Only challenge rows are
 * enabled, and tapping one opens a web page for that challenge carrying the current user's name
 * and session. PagerMessage and Challenge are the serializable records built from the login
 * reply's JSON, and the shared static date formats parse and display message times.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.support.ContactUsActivity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PagerActivity extends BaseActivity {

    public static final String INTENT_PARAM_MESSAGES = "messages";
    public static final String INTENT_PARAM_CHALLENGES = "challenges";

    /**
     * Flat layout: optional messages header, the messages, optional challenges header, the
     * challenges. With 2 messages and 1 challenge the count is 5: positions 0 and 3 are headers, 1
     * and 2 are messages, and 4 is the challenge. With only one group there are no headers and
     * positions map straight onto that list.
     */
    private class Adapter extends BaseAdapter {

        private static final int VIEW_TYPE_MESSAGE_HEADER = 0;
        private static final int VIEW_TYPE_MESSAGE_CELL = 1;
        private static final int VIEW_TYPE_CHALLENGE_HEADER =2;
        private static final int VIEW_TYPE_CHALLENGE_CELL = 3;

        private Context context;
        private ArrayList<PagerMessage> messages;
        private List<Challenge> challenges;

        public Adapter(Context context, List<PagerMessage> messages, List<Challenge> challenges) {
            this.context = context;
            // Copies the lists, so later changes to the caller's lists do not alter the rows.
            this.messages = new ArrayList<PagerMessage>(messages);
            this.challenges = new ArrayList<Challenge> (challenges);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getViewTypeCount reports four types and ListView recycles convertView per type, so
            // the casts below rely on the type matching the recycled view.
            int type = getItemViewType(position);
            switch(type) {
                case VIEW_TYPE_MESSAGE_HEADER: {
                    TextView header = (TextView) convertView;
                    if(header == null) {
                        // Both header types share this layout; only the text differs.
                        header = (TextView) LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
                    }
                    header.setText(R.string.pager_messages_section_header);
                    return header;
                }
                case VIEW_TYPE_CHALLENGE_HEADER: {
                    TextView header = (TextView) convertView;
                    if(header == null) {
                        header = (TextView) LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
                    }
                    header.setText(R.string.pager_challenges_section_header);
                    return header;
                }
                case VIEW_TYPE_MESSAGE_CELL: {
                    PagerMessageCell cell = (PagerMessageCell) convertView;
                    if(cell == null) {
                        cell = (PagerMessageCell) LayoutInflater.from(context).inflate(R.layout.pager_message_cell, parent, false);
                    }
                    PagerMessage message = (PagerMessage) getItem(position);
                    cell.setMessage(message);
                    return cell;
                }
                case VIEW_TYPE_CHALLENGE_CELL: {
                    ChallengeCell cell = (ChallengeCell) convertView;
                    if(cell == null) {
                        cell = (ChallengeCell) LayoutInflater.from(context).inflate(R.layout.challenge_cell, parent, false);
                    }
                    Challenge challenge = (Challenge) getItem(position);
                    cell.setChallenge(challenge);
                    return cell;
                }
                default: {
                    // getItemViewType returns only the four types above or throws first, so this
                    // branch is not reached.
                    throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
                }
            }
        }

        /**
         * Headers appear only when both lists are non-empty; with a single group there is nothing
         * to separate.
         */
        private boolean showHeaders() {
            return messages.size() > 0 && challenges.size() > 0;
        }

        @Override
        public int getCount() {
            // Inside the header branch both lists are non-empty, so each group adds its size plus
            // one header row.
            int count = 0;
            if(showHeaders()) {
                if(messages.size() > 0) {
                    count += messages.size() + 1;
                }
                if(challenges.size() > 0) {
                    count += challenges.size() + 1;
                }
            } else {
                count += messages.size();
                count += challenges.size();
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Walks the groups in order, subtracting a header slot and then the group's size. A
            // position that lands on a header, or past the end, returns null. Trace for 2
            // messages, 1 challenge and position 3: minus the header gives 2, which is not below
            // 2; minus 2 gives 0; minus the challenge header gives -1, so the result is null, the
            // challenges header.
            int index = position;
            if(messages.size() > 0) {
                index -= (showHeaders() ? 1 : 0);
                if(index >= 0 && index < messages.size()) {
                    return messages.get(index);
                } else {
                    index -= messages.size();
                }
            }

            if(challenges.size() > 0) {
                index -= (showHeaders() ? 1 : 0);
                if(index >= 0 && index < challenges.size()) {
                    return challenges.get(index);
                } else {
                    index -= challenges.size();
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; the click handler looks rows up by position through getItem.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // A null item is a header: position 0 when there are messages, otherwise the
            // challenges header. Without headers every in-range position yields an item.
            Object item = getItem(position);
            if (item == null) {
                if(messages.size() > 0 && position == 0) {
                    return VIEW_TYPE_MESSAGE_HEADER;
                } else {
                    return VIEW_TYPE_CHALLENGE_HEADER;
                }
            } else if(item instanceof PagerMessage) {
                return VIEW_TYPE_MESSAGE_CELL;
            } else if(item instanceof Challenge) {
                return VIEW_TYPE_CHALLENGE_CELL;
            } else {
                throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Together with isEnabled this makes headers and message rows unclickable, so only
            // challenge rows react to taps.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) instanceof Challenge;
        }
    }

    /**
     * Built from one element of the pager "messages" array. "Age" is optional and stays 0,
     * "Message" is required and its absence throws JSONException. An unparseable "TimeStamp" falls
     * back to the current time, but a missing one throws.
     */
    public static class PagerMessage implements Serializable {
        private static final long serialVersionUID = 1L;

        private int age;
        private String text;
        private Date timestamp;

        public PagerMessage(JSONObject json) throws JSONException {
            if(json.has("Age")) {
                age = json.getInt("Age");
            }
            text = json.getString("Message");
            try {
                timestamp = dateFormat.parse(json.getString("TimeStamp"));
            } catch(ParseException e) {
                timestamp = new Date();
            }
        }

        public int getAge() {
            return age;
        }

        public String getText() {
            return text;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        /**
         * Uses the shared output format, so the text follows the app's locale string and the
         * device time zone.
         */
        public String formatTimestamp() {
            return outputFormat.format(timestamp);
        }
    }

    /**
     * Built from one element of the "challenges" array; all three keys are required, and gameId
     * decides whether LoginTask keeps the challenge.
     */
    public static class Challenge implements Serializable {
        private static final long serialVersionUID = 1L;

        private String id;
        private String issuerName;
        private int gameId;

        public Challenge(JSONObject json) throws JSONException, ParseException {
            id = json.getString("ChallengeID");
            issuerName = json.getString("IssuerName");
            gameId = json.getInt("GameID");
        }

        public boolean isRelatedToCurrentGame() {
            return Game.getInstance().getGameId() == gameId;
        }

        public String getIssuerName() {
            return issuerName;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Shared by every PagerMessage. The first use runs this class's static block, which reads the
     * locale string from the application instance, so BaseApplication must exist by then.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat outputFormat;

    static {
        // Server timestamps use US month names and a 12-hour clock with an AM/PM marker, read as
        // New York time. The output format drops the year and uses the app's locale string with
        // the device's time zone, so times are shown in local time.
        dateFormat = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String locale = BaseApplication.getInstance().getString(R.string.locale);
        outputFormat = new SimpleDateFormat("MMM dd h:mma", new Locale(locale));
        outputFormat.setTimeZone(TimeZone.getDefault());
    }

    private TextView titleView;
    private ListView listView;

    private Adapter adapter;
    private ArrayList<PagerMessage> messages;
    private ArrayList<Challenge> challenges;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LoginTask puts both lists when it starts this screen, and either may be empty.
        messages = (ArrayList<PagerMessage>) getIntent().getSerializableExtra(INTENT_PARAM_MESSAGES);
        challenges = (ArrayList<Challenge>) getIntent().getSerializableExtra(INTENT_PARAM_CHALLENGES);

        setContentView(R.layout.pager_activity);

        titleView = (TextView) findViewById(R.id.titleView);
        listView = (ListView) findViewById(R.id.listView);
        // The title counts messages only, so one message with three challenges still gets the
        // singular title.
        if(messages.size() > 1) {
            titleView.setText(R.string.pager_title_multiple);
        } else {
            titleView.setText(R.string.pager_title);
        }

        adapter = new Adapter(this, messages, challenges);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and message rows are disabled, so in practice only a challenge item
                // passes this check.
                Object item = adapter.getItem(position);
                if(item instanceof Challenge) {
                    Challenge challenge = (Challenge) item;
                    User user = User.getCurrentUser();
                    // The link carries the game id, the challenge id, the user name and the
                    // session, each string URI-encoded; the current user was set by LoginTask
                    // before this screen was started.
                    String url = String.format("https://www.games.example/cgi-bin/challenge.plx?gid=%d&chid=%s&partner=AA&a_usr=%s&a_sid=%s",
                            Game.getInstance().getGameId(),
                            Uri.encode(challenge.getId()),
                            Uri.encode(user.getUser()),
                            Uri.encode(user.getSession()));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
    }

    public void showContactUs(View button) {
        Intent contactUs = new Intent(this, ContactUsActivity.class);
        startActivity(contactUs);
    }

    public void close(View button) {
        finish();
    }

}
