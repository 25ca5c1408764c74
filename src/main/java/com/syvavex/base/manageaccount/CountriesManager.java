package com.syvavex.base.manageaccount;

import java.util.ArrayList;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Country names shown in the pickers and the ISO 3166 codes sent to the server. The United States
 * show as exactly "USA", the name the address screens test for; its code is "US", as geo.country
 * gives it.
 */
public class CountriesManager {

	private static List<String> countries;
	private static Map<String, String> codes = new HashMap<String, String>();

	private static final List<String> states = Collections.unmodifiableList(Arrays.asList(
			"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN",
			"IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH",
			"NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT",
			"VT", "VA", "WA", "WV", "WI", "WY"));

	static {
		List<String> names = new ArrayList<String>();
		for (String code : Locale.getISOCountries()) {
			String name = code.equals("US") ? "USA" : new Locale("", code).getDisplayCountry(Locale.US);
			codes.put(name, code);
			names.add(name);
		}
		Collections.sort(names, Collator.getInstance(Locale.US));
		countries = Collections.unmodifiableList(names);
	}

	public static List<String> countryList() {
		return countries;
	}

	/**
	 * Two-letter postal codes, sent as the state.
	 */
	public static List<String> USAStates() {
		return states;
	}

	/**
	 * A name that is not in the list (for example one the server sent) is returned unchanged.
	 */
	public static String getCode(String countryDisplayName) {
		String code = codes.get(countryDisplayName);
		return code != null ? code : countryDisplayName;
	}
}
