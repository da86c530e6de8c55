/*
 * Checks MailFilter on one multipart message built in memory, with no mail server. Each check
 * pairs a rule with a field that holds the pattern or lacks it. Single-rule filters come from the
 * filter helper, and a final filter combines two rules.
 */
package org.teldafen.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.teldafen.mail.util.MailFilter;

public class MailFilterTest {

	@Test
	public void rulesAreFoundInTheirFields() throws Exception {
		// A session with empty properties is enough, because the message is never sent.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("alice@example.org");
		// Two To addresses, so a rule that matches only the second shows that any one address is
		// enough.
		message.setRecipients(Message.RecipientType.TO, "bob@example.org, carol@example.org");
		message.setRecipients(Message.RecipientType.CC, "dave@example.org");
		message.setSubject("Invoice 7");
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Please pay");
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setText("Receipt");
		message.setContent(new MimeMultipart(body, attachment));
		// A filter with no rules passes every message.
		assertTrue(new MailFilter().filterMessage(message));
		// An address field matches when any one of its addresses does
		assertTrue(filter(1, "^carol@").filterMessage(message));
		assertTrue(filter(2, "alice").filterMessage(message));
		// Type 5 is cc, which holds only dave, so bob in To does not count.
		assertFalse(filter(5, "bob").filterMessage(message));
		// The body of a multipart message is its first part
		assertTrue(filter(4, "pay").filterMessage(message));
		// "Receipt" is only in the second part, which getBody never reads.
		assertFalse(filter(4, "Receipt").filterMessage(message));
		// Every rule must be found
		MailFilter both = filter(3, "^Invoice");
		both.addRule(2, "bob");
		// The subject rule is found, but the from field holds alice and not bob, so the whole
		// filter fails.
		assertFalse(both.filterMessage(message));
	}

	/**
	 * Builds a filter with one rule.
	 */
	private static MailFilter filter(int aType, String aPattern) {
		MailFilter filter = new MailFilter();
		filter.addRule(aType, aPattern);
		return filter;
	}
}
