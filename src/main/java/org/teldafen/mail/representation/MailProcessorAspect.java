/*
 * Holds one mail processor's settings as plain fields with a getter and setter for each, so a
 * builder can fill it step by step and hand it on as an IAspectMailProcessor. Every field has a
 * usable value before any setter runs: the mailbox folder is "INBOX", the filter has no rules so
 * it passes every message, numbers are 0 and flags are false.
 */
package org.teldafen.mail.representation;

import org.teldafen.mail.util.MailFilter;

/**
 * The mail processor configuration that XMLToMailProcessor builds.
 */
public class MailProcessorAspect implements IAspectMailProcessor {

	private String mMailHost;
	private String mUsername;
	private String mPassword;
	private String mProcessURI;
	private int mPollInterval;
	private int mMailboxType;
	private int mMaxRetries;
	/**
	 * Used unless a config names another folder.
	 */
	private String mMailFolder = "INBOX";
	private boolean mShouldLeave;
	private boolean mDeleteFiltered;
	/**
	 * A MailFilter with no rules returns true from filterMessage, so until setFilter replaces it
	 * every message is processed.
	 */
	private MailFilter mFilter = new MailFilter();

	public String getMailHost() {
		return mMailHost;
	}

	public void setMailHost(String aMailHost) {
		mMailHost = aMailHost;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String aUsername) {
		mUsername = aUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String aPassword) {
		mPassword = aPassword;
	}

	public String getProcessURI() {
		return mProcessURI;
	}

	public void setProcessURI(String aProcessURI) {
		mProcessURI = aProcessURI;
	}

	/**
	 * Left at 0, MailProcessor.nextPoll equals the last poll time, so needsPoll is true on every
	 * check.
	 */
	public int getPollInterval() {
		return mPollInterval;
	}

	public void setPollInterval(int aPollInterval) {
		mPollInterval = aPollInterval;
	}

	public int getMailboxType() {
		return mMailboxType;
	}

	public void setMailboxType(int aMailboxType) {
		mMailboxType = aMailboxType;
	}

	/**
	 * Left at 0, a MailProcessor built from this aspect starts with a retry budget of 0.
	 */
	public int getMaxRetries() {
		return mMaxRetries;
	}

	public void setMaxRetries(int aMaxRetries) {
		mMaxRetries = aMaxRetries;
	}

	public String getMailFolder() {
		return mMailFolder;
	}

	public void setMailFolder(String aMailFolder) {
		mMailFolder = aMailFolder;
	}

	public boolean shouldLeave() {
		return mShouldLeave;
	}

	public void setShouldLeave(boolean aShouldLeave) {
		mShouldLeave = aShouldLeave;
	}

	public boolean deleteFiltered() {
		return mDeleteFiltered;
	}

	/**
	 * The setter takes the getter's name and is told apart only by its boolean parameter.
	 */
	public void deleteFiltered(boolean aDeleteFiltered) {
		mDeleteFiltered = aDeleteFiltered;
	}

	public MailFilter getFilter() {
		return mFilter;
	}

	public void setFilter(MailFilter aFilter) {
		mFilter = aFilter;
	}
}
