package org.teldafen.mail.util;

/**
 * A regular expression to be found in one field of a message: 1 to, 2 from, 3 subject, 4 body,
 * 5 cc.
 */
public class FilterRule {

	private int mType;
	private String mPattern;

	public FilterRule(int aType, String aPattern) {
		mType = aType;
		// Kept as text. MailFilter compiles it on every match.
		mPattern = aPattern;
	}

	public int getType() {
		return mType;
	}

	public String getPattern() {
		return mPattern;
	}
}
