/*
 * A list row showing one challenge's issuer name, filled by setChallenge once the row's layout has
 * been inflated.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.PagerActivity.Challenge;

public class ChallengeCell extends LinearLayout {

    private TextView issuerView;

    public ChallengeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Looked up here, not in the constructor, because the children exist only after inflation;
        // setChallenge called earlier would find no view.
        issuerView = (TextView) findViewById(R.id.challenge_issuer);
    }

    public void setChallenge(Challenge challenge) {
        issuerView.setText(challenge.getIssuerName());
    }

}
