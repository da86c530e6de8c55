package org.teldafen.mail.representation;

import com.ten60.netkernel.urii.IURAspect;

import org.teldafen.mail.util.MailFilter;

/**
 * A mail processor's configuration: the mailbox that it polls and the URI that each message goes to.
 */
public interface IAspectMailProcessor extends IURAspect {

	String getMailHost();

	String getUsername();

	String getPassword();

	String getProcessURI();

	// Seconds between polls
	int getPollInterval();

	// 1 pop, 2 imap
	int getMailboxType();

	/**
	 * Retry budget that MailProcessor starts with and resets to.
	 */
	int getMaxRetries();

	/**
	 * INBOX in MailProcessorAspect unless a folder is set.
	 */
	String getMailFolder();

	// True when processed messages are left in the mailbox
	boolean shouldLeave();

	boolean deleteFiltered();

	MailFilter getFilter();
}
