/*
 * Shows the entry screen for one arcade tournament, which arrives as a serialized intent extra.
 * onCreate fills the title, description, rules and winner text from the tournament's type and
 * entry fee, and keeps the play button disabled until the terms checkbox is ticked. onPlayClicked
 * returns to the main hall with everything above it cleared, records the tournament as current for
 * the user, hands it to the shared TCP client and connects. It then starts the game activity named
 * by the game factory. Cancel closes the screen, and the terms link opens a web view.
 */
package com.syvavex.base.mainhall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.ArcadeTournament.Type;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.TextViewWithLinks;

public class PreGameActivity extends BaseActivity {

	public static final String INTENT_PARAM_TOURNAMENT = "tournament"; 

	private TextView titleView;
	private TextView descriptionView, rulesView;
	private TextViewWithLinks winnerView;
	private Button playButton;
	private CheckBox termsReadCheckbox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pregame_activity);
		titleView = (TextView) findViewById(R.id.title);
		descriptionView = (TextView) findViewById(R.id.descriptionView);
		rulesView = (TextView) findViewById(R.id.rulesView);
		winnerView = (TextViewWithLinks) findViewById(R.id.winnerView);
		termsReadCheckbox = (CheckBox) findViewById(R.id.termsReadCheckbox);
		playButton = (Button) findViewById(R.id.playButton);
		
		ArcadeTournament tournament = (ArcadeTournament) getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);
		// Only the two BONUS types count as bonus tables; this flag picks the fee wording and the
		// winner text.
		boolean isBonus = (tournament.getType() == Type.LIMITED_ENTRY_BONUS_TABLE || tournament.getType() == Type.PROGRESSIVE_BONUS_TABLE);
		
		// Both progressive types, bonus or not, get the jackpot title; the two limited-entry types
		// fall through to the instant title.
		if ((tournament.getType() == Type.PROGRESSIVE_TABLE) || (tournament.getType() == Type.PROGRESSIVE_BONUS_TABLE))
			titleView.setText(R.string.TOUR_TITLE_JACKPOT);
		else
			titleView.setText(R.string.TOUR_TITLE_INSTANT);
		
		descriptionView.setText(String.format(getString(R.string.TOUR_DESCRIPTION), tournament.getEntryFee().toFullString(isBonus)));
		String gameTime = getString(R.string.GAME_TIME);
		String otherRules = getString(R.string.OTHER_RULES);
		rulesView.setText(String.format(getString(R.string.TOUR_RULES), gameTime, otherRules));
		winnerView.setText(getString(isBonus ? R.string.TOUR_WINNER_BONUS : R.string.TOUR_WINNER), BufferType.NORMAL);
		// Play starts disabled. The listener below copies the checkbox state onto the button, so
		// unticking the box disables it again.
		playButton.setEnabled(false);
		
		termsReadCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				playButton.setEnabled(isChecked);
			}
		});
	}
	
	public void onPlayClicked(View v) {
		Intent i = new Intent(this, MainHallActivity.class);
		// CLEAR_TOP brings an existing main hall to the top and finishes the activities above it,
		// this one included, so the game activity started below opens over the main hall.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

		
		// Read again from the launching intent, because onCreate keeps no field for it.
		ArcadeTournament tournament = (ArcadeTournament) getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);
		// 5 * 60 * 1000L is 300000 ms, five minutes, passed as the third argument along with the
		// user and tournament.
		ArcadeTournament.setCurrentArcadeTournament(User.getCurrentUser().getUser(), tournament, 5 * 60 * 1000L);
		
		TCPClient.getSharedClient().setTournament(tournament);
		TCPClient.getSharedClient().connect();
		
		i = new Intent(this, AbstractGameFactory.getInstance().getGameActivityClass());
		startActivity(i);
	}
	
	public void onCancelClicked(View v) {
		finish();
	}
	
	public void onTermsClicked(View v) {
		Intent intent = new Intent(this, WebViewActivity.class);
		// WebViewActivity takes the page to load from its "url" extra.
		intent.putExtra("url", "https://terms-site.example/wp/terms.html");
		startActivity(intent);
	}
}
