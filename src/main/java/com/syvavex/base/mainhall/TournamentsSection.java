/*
 * Shows a titled section of the tournament list for one tournament type. setTournamentType sets
 * the heading, the four column captions and whether the description shows. setTournaments replaces
 * all rows with one TournamentsItemView per tournament, choosing the instant or jackpot cell
 * layout from each tournament's own type, with alternating backgrounds.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.ArcadeTournament.Type;

import java.util.ArrayList;

public class TournamentsSection extends LinearLayout {
	
	private TextView sectionNameView;
	private TextView firstColumnView, secondColumnView, thirdColumnView, fourthColumnView;
	private LinearLayout cellsContainer;
	private TextView descriptionView;
	
	public TournamentsSection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sectionNameView = (TextView) findViewById(R.id.sectionNameView);
		firstColumnView = (TextView) findViewById(R.id.firstColumnView);
		secondColumnView = (TextView) findViewById(R.id.secondColumnView);
		thirdColumnView = (TextView) findViewById(R.id.thirdColumnView);
		fourthColumnView = (TextView) findViewById(R.id.fourthColumnView);
		cellsContainer = (LinearLayout) findViewById(R.id.cellsContainer);
		descriptionView = (TextView) findViewById(R.id.descriptionView);
	}
	
	/**
	 * Bonus and non-bonus variants differ only in the heading. Limited-entry sections show a
	 * players column and the description; progressive sections show finish time and prize pot and
	 * hide the description.
	 */
	public void setTournamentType(Type type) {
		switch (type) {
		case LIMITED_ENTRY_BONUS_TABLE:
		case LIMITED_ENTRY_TABLE:
			if (type == Type.LIMITED_ENTRY_BONUS_TABLE)
				sectionNameView.setText(R.string.arcade_instant_bonus_tournament);
			else
				sectionNameView.setText(R.string.arcade_instant_tournament);
			firstColumnView.setText(R.string.arcade_enter);
			secondColumnView.setText(R.string.arcade_players);
			thirdColumnView.setText(R.string.arcade_entry_fee);
			fourthColumnView.setText(R.string.arcade_prize);
			descriptionView.setVisibility(VISIBLE);
			descriptionView.setText(R.string.arcade_instant_tournament_desc);
			break;
		case PROGRESSIVE_BONUS_TABLE:
		case PROGRESSIVE_TABLE:
			if (type == Type.PROGRESSIVE_BONUS_TABLE)
				sectionNameView.setText(R.string.arcade_jackpot_bonus_tournament);
			else
				sectionNameView.setText(R.string.arcade_jackpot_tournament);
			firstColumnView.setText(R.string.arcade_enter);
			secondColumnView.setText(R.string.arcade_finish_time);
			thirdColumnView.setText(R.string.arcade_entry_fee);
			fourthColumnView.setText(R.string.arcade_prize_pot);
			descriptionView.setVisibility(GONE);
			break;
		}
	}
	
	/**
	 * Both limited-entry types use the instant layout and every other type uses the jackpot
	 * layout. The cell is inflated with the container for layout params but not attached, so it is
	 * filled before addView.
	 */
	private TournamentsItemView createCell(ArcadeTournament tournament) {
		int layoutId;
		
		if (tournament.getType() == Type.LIMITED_ENTRY_BONUS_TABLE || tournament.getType() == Type.LIMITED_ENTRY_TABLE)
			layoutId = R.layout.arcade_trn_cell_instant;
		else
			layoutId = R.layout.arcade_trn_cell_jackpot;
		
		TournamentsItemView cell = (TournamentsItemView) LayoutInflater.from(getContext()).inflate(layoutId, cellsContainer, false);
		cell.setTournament(tournament);
		return cell;
	}
	
	public void setTournaments(ArrayList<ArcadeTournament> tournaments) {
		// Old rows are removed first, so repeated calls replace the list instead of adding to it;
		// an empty list leaves no rows.
		cellsContainer.removeAllViews();
		int cellNumber = 0;
		for (ArcadeTournament tournament : tournaments) {
			TournamentsItemView cell = createCell(tournament);
			// Counting starts at 1, so the first, third and later odd rows are white and the even
			// rows green.
			++cellNumber;
			if (cellNumber % 2 == 1)
				cell.setBackgroundColor(getResources().getColor(R.color.white_background_color));
			else
				cell.setBackgroundColor(getResources().getColor(R.color.green_background_color));
			cellsContainer.addView(cell);
		}
	}
}
