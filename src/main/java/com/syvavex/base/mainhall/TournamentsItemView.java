/*
 * Shows one row of the tournament list, inflated from either the instant or the jackpot cell
 * layout. onFinishInflate looks up the child views, null-checking those a layout may lack, and
 * wires the click listeners. setTournament fills the fee, the players or finish time, and the
 * prize, casting the tournament by its type. Play first stops a bonus-ticket user at a plain
 * progressive table, then checks that the balance covers the entry fee, posting a buy-tickets
 * message in either failing case. Otherwise it opens PreGameActivity with the tournament as an
 * extra.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.Messenger;
import com.syvavex.base.Messenger.MessageBuilder;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.ArcadeTournament.Type;
import com.syvavex.base.model.InstantTournament;
import com.syvavex.base.model.JackpotTournament;
import com.syvavex.base.support.WebViewActivity;

public class TournamentsItemView extends LinearLayout {

	/**
	 * Set by setTournament and read when play or the jackpot view is tapped, so setTournament must
	 * run before those clicks.
	 */
	private ArcadeTournament tournament;
	
	private Button playButton;
	private TextView finishTimeView, playersView;
	/**
	 * The container, the fee-type view and the jackpot view are null-checked below, so a cell
	 * layout may omit them.
	 */
	private ViewGroup entreeFeeContainer;
	private TextView entreeFeeView, entreeFeeTypeView, prizeView, jackpotView;
	
	public TournamentsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		playButton = (Button) findViewById(R.id.playButton);
		finishTimeView = (TextView) findViewById(R.id.finishTimeView);
		playersView = (TextView) findViewById(R.id.playersView);
		entreeFeeContainer = (ViewGroup) findViewById(R.id.entryFeeContainer);
		entreeFeeView = (TextView) findViewById(R.id.entryFeeView);
		entreeFeeTypeView = (TextView) findViewById(R.id.entryFeeTypeView);
		prizeView = (TextView) findViewById(R.id.prizeView);
		jackpotView = (TextView) findViewById(R.id.jackpotView);
		
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayClicked();
			}
		});
		
		// Any click listener makes a view clickable. In FULL mode, taps on the fee area are
		// therefore consumed here and do nothing; the container is used when the layout has one.
		OnClickListener doNothing = new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
		
		if (Mode.getCurrentMode() == Mode.FULL) {
			if (entreeFeeContainer != null)
				entreeFeeContainer.setOnClickListener(doNothing);
			else
				entreeFeeView.setOnClickListener(doNothing);
		}
		
		if (jackpotView != null) {
			jackpotView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent webViewIntent = new Intent(getContext(), WebViewActivity.class);
					// Reads the tournament field at tap time, so the page follows the template id
					// of whatever tournament the row shows then.
					webViewIntent.putExtra("url", "http://www.arcade-site.example/cgi-bin/arc_cal.plx?tmpl=" + TournamentsItemView.this.tournament.getTemplateId());
					webViewIntent.putExtra("show_loading", true);
					getContext().startActivity(webViewIntent);				
				}
			});
		}
	}
	
	public void onPlayClicked() {
		final User currentUser = User.getCurrentUser();

		// Bonus-ticket users are stopped only at a plain PROGRESSIVE_TABLE; every other type goes
		// on to the balance check.
		if (currentUser.isBonusTickets() && tournament.getType() == Type.PROGRESSIVE_TABLE) {
			final MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(getContext().getString(R.string.buy_tickets));
			builder.setMessage(getContext().getString(R.string.arcade_only_for_tickets));
			builder.addOption(getContext().getString(R.string.buy_tickets), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainHallActivity.buyTickets(getContext());
				}
			});
			builder.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			Messenger.getInstance().postMessage(builder.create());
		} else {
			// compareTo below zero means the balance is under the fee; a balance equal to the fee
			// passes.
			if (currentUser.getBalance().compareTo(tournament.getEntryFee()) < 0) {
				final MessageBuilder builder = new Messenger.MessageBuilder();
				builder.setTitle(getContext().getString(R.string.error));
				builder.setMessage(getContext().getString(R.string.arcade_insufficient_funds));
				builder.addOption(getContext().getString(R.string.buy_tickets), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainHallActivity.buyTickets(getContext());
					}
				});
				// A null listener makes this option simply close the message.
				builder.addOption(getContext().getString(R.string.cancel), null);
				builder.setCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				Messenger.getInstance().postMessage(builder.create());
			} else {
				Intent intent = new Intent(getContext(), PreGameActivity.class);
				intent.putExtra(PreGameActivity.INTENT_PARAM_TOURNAMENT, tournament);
				getContext().startActivity(intent);
			}
		}
	}

	public ArcadeTournament getTournament() {
		return tournament;
	}
	
	public void setTournament(ArcadeTournament tournament) {
		this.tournament = tournament;
		boolean isBonus = (tournament.getType() == Type.LIMITED_ENTRY_BONUS_TABLE || tournament.getType() == Type.PROGRESSIVE_BONUS_TABLE);
		// Layouts without a separate type view get the full fee string in one view; otherwise the
		// amount and its postfix go into two views.
		if( entreeFeeTypeView == null ) {
			entreeFeeView.setText( tournament.getEntryFee().toFullString(isBonus) );
		}
		else {
			entreeFeeView.setText(tournament.getEntryFee().toString());
			SpannableStringBuilder postfix = new SpannableStringBuilder( tournament.getEntryFee().getPostfix(isBonus) );
			entreeFeeTypeView.setText(postfix);
		}
		
		
		// In ONLY_FREE mode each text is read back as a plain String and set again, which drops
		// any styling spans in what was shown.
		if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
			entreeFeeView.setText(entreeFeeView.getText().toString());
			if (entreeFeeTypeView != null) {
				entreeFeeTypeView.setText(entreeFeeTypeView.getText().toString());
			}
		}
		
		// The type decides the cast. Limited-entry types must be InstantTournament objects and
		// progressive types JackpotTournament objects, or the cast throws ClassCastException.
		switch (tournament.getType()) {
		case LIMITED_ENTRY_BONUS_TABLE:
		case LIMITED_ENTRY_TABLE:
			InstantTournament instantTourmnament = (InstantTournament) tournament;
			playersView.setText(Integer.toString(instantTourmnament.getMaxRivals()));
			prizeView.setText(instantTourmnament.getPrize().toString());
			prizeView.setTypeface(Typeface.DEFAULT_BOLD);
			break;
		case PROGRESSIVE_BONUS_TABLE:
		case PROGRESSIVE_TABLE:
			JackpotTournament jackpotTourmnament = (JackpotTournament) tournament;
			finishTimeView.setText(jackpotTourmnament.getFinishDateAsString());
			prizeView.setText(jackpotTourmnament.getCurrentPot().toString());
			// Wraps the jackpot view's current text in a SpannableStringBuilder and sets it back;
			// the words stay the same.
			String jackpotDescription = jackpotView.getText().toString();
			SpannableStringBuilder jackpotText = new SpannableStringBuilder(jackpotDescription);
			jackpotView.setText(jackpotText);
			
			break;
		}
	}
}
