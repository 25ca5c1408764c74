/*
 * Holds an amount as separate dollars and cents, parsed from server text or built from two ints.
 * It can add and subtract in place, be ordered, and be shown either as a plain number or with a
 * ticket label from app resources.
 */
package com.syvavex.base.model;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Money implements Serializable, Comparable<Money> {
    private static final long serialVersionUID = 1L;
    /**
     * The pattern is anchored at the start and used with find, so trailing text is ignored:
     * "$12.50 off" gives 12 and 50, and "7" gives 7 with cents left at 0.
     */
    private static Pattern pattern = Pattern.compile("^\\$?(\\d+)(\\.(\\d\\d))?");
    private int dollars;
    private int cents;
    
    public Money(String moneyString) throws NumberFormatException {
    	// The two fraction strings must match exactly and map to 25 and 50 cents.
    	if (moneyString.equals("1/4")) {
    		dollars = 0;
    		cents = 25;
    	} else if (moneyString.equals("1/2")) {
    		dollars = 0;
    		cents = 50;
    	} else {
	        Matcher matcher = pattern.matcher(moneyString);
	        if (matcher.find()) {
	            dollars = Integer.parseInt(matcher.group(1));
                String centsString = matcher.group(3);
                if (centsString != null) {
                    cents = Integer.parseInt(centsString);
                }
	        }
	        else {
	            throw new NumberFormatException("Cannot parse money from: " + moneyString);
	        }
    	}
    }
    
    
    public Money(int dollars, int cents) {
		this.dollars = dollars;
		this.cents = cents;
	}


	/**
	 * Cents of 100 or more carry into dollars, so 0.75 + 0.50 gives 1 dollar and 25 cents.
	 */
	public void add(Money other) {
    	dollars += other.dollars;
    	cents += other.cents;
    	dollars += cents / 100;
    	cents %= 100;
    }
    
    public void substract(Money other) {
    	dollars -= other.dollars;
    	cents -= other.cents;
    	// A single borrow assumes both cents values are between 0 and 99: 1.25 minus 0.50 gives 1
    	// and -25, then 0 and 75.
    	if (cents < 0) {
    		dollars--;
    		cents += 100;
    	}
    }
    
    @Override
    public String toString() {
        // Cents are padded to two digits, so 3 dollars and 5 cents prints 3.05.
        return String.format("%d.%02d", dollars, cents);
    }
    
    public String getPostfix(boolean bonus) {
    	if (bonus) {
    		// Only exactly 1.00 takes the singular label, so 0.50 and 2.00 both take the plural.
    		if (dollars == 1 && cents == 0) {
    			return BaseApplication.getInstance().getString(R.string.bonus_ticket);
    		} else {
    			return BaseApplication.getInstance().getString(R.string.bonus_tickets);
    		}
    	} else {
    		if (dollars == 1 && cents == 0) {
    			return BaseApplication.getInstance().getString(R.string.ticket);
    		} else {
    			return BaseApplication.getInstance().getString(R.string.tickets);
    		}
    	}
    }
    
    public Spannable toFullString(boolean bonus) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(toString());
        spannable.append(' ');
        spannable.append(getPostfix(bonus));

        return spannable;
    }

	@Override
	public int compareTo(Money other) {
		if (dollars != other.dollars) {
			// Dollars decide the order, and cents break a tie.
			return dollars - other.dollars;
		} else {
			return cents - other.cents;
		}
	}
}
