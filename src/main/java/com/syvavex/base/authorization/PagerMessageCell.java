/*
 * Renders one pager message row in PagerActivity's list. The three text views are looked up once
 * inflation ends, and setMessage fills in a title built from the current user's name, the locally
 * formatted time and the message body parsed as HTML. setMessage therefore needs a finished
 * inflation and a current User.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.PagerActivity.PagerMessage;
import com.syvavex.base.httpserver.User;

public class PagerMessageCell extends LinearLayout {

    private PagerMessage message;

    private TextView titleView;
    private TextView timeView;
    private TextView textView;

    public PagerMessageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.titleView);
        timeView = (TextView) findViewById(R.id.timeView);
        textView = (TextView) findViewById(R.id.textView);
    }

    public PagerMessage getMessage() {
        return message;
    }

    public void setMessage(PagerMessage message) {
        this.message = message;

        final String username = User.getCurrentUser().getUser();
        final String title = String.format(getContext().getString(R.string.pager_admin_message_title), username);
        titleView.setText(title);
        timeView.setText(message.formatTimestamp());
        // Link movement makes anchors in the HTML body open on tap; without it the links would
        // render but not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(message.getText()));
    }

}
