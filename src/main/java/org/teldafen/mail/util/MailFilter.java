package org.teldafen.mail.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Decides which messages a mail processor hands on: those in which every rule's regular
 * expression is found in its field.
 */
public class MailFilter {

	private ArrayList mRules = new ArrayList(); //<FilterRule>

	public void addRule(int aType, String aPattern) {
		mRules.add(new FilterRule(aType, aPattern));
	}

	// The FilterRules in the order added
	public List getRules() {
		// This is the live list, not a copy, so adding to it changes the filter.
		return mRules;
	}

	// True when the message is to be processed; with no rules, always
	public boolean filterMessage(Message aMessage) throws MessagingException {
		Iterator it = mRules.iterator();
		while (it.hasNext()) {
			if (!matches((FilterRule)it.next(), aMessage))
				return false;
		}
		return true;
	}

	// An address field matches when one of its addresses does
	private static boolean matches(FilterRule aRule, Message aMessage) throws MessagingException {
		// Compiled again on each check. An invalid pattern throws PatternSyntaxException only when
		// a message is filtered.
		Pattern pattern = Pattern.compile(aRule.getPattern());
		Address[] addresses = null;
		// A type outside 1 to 5 leaves addresses null. Such a rule never matches, so every message
		// is rejected.
		switch (aRule.getType()) {
			case 1:
				addresses = aMessage.getRecipients(Message.RecipientType.TO);
				break;
			case 2:
				addresses = aMessage.getFrom();
				break;
			case 3:
				// find, not matches: the pattern may hit anywhere unless it is anchored with ^ or
				// $.
				return find(pattern, aMessage.getSubject());
			case 4:
				return find(pattern, getBody(aMessage));
			case 5:
				addresses = aMessage.getRecipients(Message.RecipientType.CC);
				break;
		}
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			if (find(pattern, addresses[i].toString()))
				return true;
		}
		return false;
	}

	private static boolean find(Pattern aPattern, String aText) {
		// A missing field, such as a null subject or a body that is not text, never matches.
		return aText != null && aPattern.matcher(aText).find();
	}

	// The part's text, or its first part's when multipart; null when it is not text
	private static String getBody(Part aPart) throws MessagingException {
		try {
			Object content = aPart.getContent();
			if (content instanceof Multipart)
				return getBody(((Multipart)content).getBodyPart(0));
			return content instanceof String ? (String)content : null;
		} catch (IOException e) {
			throw new MessagingException("Cannot read the message body", e);
		}
	}
}
