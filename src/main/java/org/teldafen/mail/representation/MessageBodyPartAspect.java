package org.teldafen.mail.representation;

import com.ten60.netkernel.urii.IURAspect;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * One part of a message, the body or an attachment, with its content decoded, so that the
 * application that receives it can read it after the mailbox is closed.
 */
public class MessageBodyPartAspect implements IURAspect {

	private String mName;
	private String mMimeType;
	private byte[] mBytes;

	public MessageBodyPartAspect(Part aPart, String aName) throws MessagingException, IOException {
		mName = aName;
		// Parameters are dropped and case folded: "Text/Plain; charset=x" gives "text/plain".
		mMimeType = new ContentType(aPart.getContentType()).getBaseType().toLowerCase();
		InputStream in = aPart.getInputStream();
		try {
			// getInputStream undoes the transfer encoding, so these are the content bytes, not
			// base64 or quoted-printable.
			mBytes = in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public MessageBodyPartAspect(String aContent, String aMimeType, String aName) {
		mName = aName;
		mMimeType = aMimeType.toLowerCase();
		// Kept as UTF-8 bytes, so readers must decode with UTF-8.
		mBytes = aContent.getBytes(StandardCharsets.UTF_8);
	}

	public String getName() {
		return mName;
	}

	// type/subtype
	public String getMimeType() {
		return mMimeType;
	}

	// The decoded content
	public byte[] getBytes() {
		return mBytes;
	}
}
