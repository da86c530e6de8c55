/*
 * Builds a read-only XML view of a message's header when constructed, so the header can be read
 * without going back to the message. The constructor fills one DOM document in a fixed order, and
 * getXDA hands that same document out.
 */
package org.teldafen.mail.representation;

import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.util.XMLUtils;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.teldafen.netkernel.xml.xda.XPathLocationException;

/**
 * A message's header as XML: <header> holding <from>, <to> and <cc> (one element per address),
 * <subject> and <date>.
 */
public class MessageHeaderAspect implements IXAspect {

	/**
	 * Starts as an empty document, and the constructor adds every element.
	 */
	private DOMXDA mXDA = new DOMXDA(XMLUtils.newDocument());

	public MessageHeaderAspect(Message aMessage) throws MessagingException {
		try {
			// The root has to exist before anything else, because each later append is addressed
			// to /header.
			mXDA.appendPath("/", "header", null);
			// A null array, such as a message with no From header, adds no elements, because
			// appendAddresses stops on null.
			appendAddresses("from", aMessage.getFrom());
			appendAddresses("to", aMessage.getRecipients(Message.RecipientType.TO));
			appendAddresses("cc", aMessage.getRecipients(Message.RecipientType.CC));
			mXDA.appendPath("/header", "subject", aMessage.getSubject());
			Date date = aMessage.getSentDate();
			// A missing sent date is passed on as null instead of calling toString on it.
			mXDA.appendPath("/header", "date", date == null ? null : date.toString());
		} catch (XPathLocationException e) {
			// /header is appended first, so it is always found
			throw new IllegalStateException(e);
		}
	}

	/**
	 * This is the same DOMXDA the constructor filled, typed as read-only.
	 */
	public IXDAReadOnly getXDA() {
		return mXDA;
	}

	/**
	 * Adds one element per address, in array order, so two To recipients give two sibling <to>
	 * elements.
	 */
	private void appendAddresses(String aName, Address[] aAddresses) throws XPathLocationException {
		for (int i = 0; aAddresses != null && i < aAddresses.length; i++)
			mXDA.appendPath("/header", aName, aAddresses[i].toString());
	}
}
