/*
 * Renders one statement row: the cell is inflated from R.layout.balance_cell, onFinishInflate
 * finds its four TextViews, and setBalance fills them from a BalanceItem. BalanceItemType maps the
 * server's type string to the click action BalanceActivity picks, and BalanceItem holds one row's
 * display strings.
 */
package com.syvavex.base.manageaccount;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

class BalanceCell extends RelativeLayout {
	private TextView title, subtitle, amount, balanceLabel;

	public BalanceCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public enum BalanceItemType{
		UNKNOWN(""),
		MATCH("match"),
		VIRTUAL_GOODS("vgood"),
		ARCADE_TOURNEY("mini-tourney");

		private String id;
		BalanceItemType(String id){
			this.id = id;
		}

		/**
		 * Matching ignores case, so "MATCH" or "Match" both give MATCH; empty or unrecognised
		 * strings give UNKNOWN.
		 */
		public static BalanceItemType fromString(String type) {
			if (TextUtils.isEmpty(type)){
				return UNKNOWN;
			}
			for (BalanceItemType t : BalanceItemType.values()){
				if (t.id.equalsIgnoreCase(type)){
					return t;
				}
			}
			return UNKNOWN;
		}
	}

	public static class BalanceItem {
		private String id, title, subtitle, balance, amount;
		private BalanceItemType type;

		/**
		 * Note the argument order: amount comes before balance, unlike the field declaration.
		 */
		public BalanceItem(String id, String title, String subtitle,
						   String amount, String balance, BalanceItemType type) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.balance = balance;
			this.amount = amount;
			this.type = type;
		}

		public String getId() {
			return this.id;
		}

		public String getTitle() {
			return this.title;
		}

		public String getSubtitle() {
			return this.subtitle;
		}

		public String getBalance() {
			return this.balance;
		}

		public String getAmount() {
			return this.amount;
		}

		public BalanceItemType getType() {
			return this.type;
		}

	}

	BalanceItem balance = null;

	public BalanceItem getBalance() {
		return balance;
	}

	/**
	 * Needs onFinishInflate to have run, so the cell must come from layout inflation.
	 */
	public void setBalance(BalanceItem balance) {
		this.balance = balance;
		String sum = balance.getAmount();
		amount.setText(sum);
		// Colour is decided from the text alone: "-3.00" turns red, while "5" or "0" stay green.
		if (!sum.contains("-")) {
			amount.setTextColor(0xff008000);
		} else {
			amount.setTextColor(0xFFF00000);
		}
		title.setText(balance.getTitle());
		balanceLabel.setText(balance.getBalance());
		subtitle.setText(balance.getSubtitle());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			title = (TextView) findViewById(R.id.titleLabel);
			subtitle = (TextView) findViewById(R.id.subtitleLabel);
			amount = (TextView) findViewById(R.id.balanceLabel);
			balanceLabel = (TextView) findViewById(R.id.noteLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
