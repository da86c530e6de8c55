package org.teldafen.mail.traccessor;

import com.ten60.netkernel.util.NetKernelException;

import javax.mail.MessagingException;

import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.INKFResponse;

/**
 * What MailTransportAccessor asks of a mail transport.
 */
public interface IMailTransport {

	// Rejects an id that is registered already
	void registerMailProcessor(String aId, MailProcessor aProcessor, INKFConvenienceHelper aContext) throws NetKernelException;

	/**
	 * Unlike stop, this takes the id out of the global status.
	 */
	void removeMailProcessor(String aId, INKFConvenienceHelper aContext) throws NetKernelException;

	/**
	 * Start and stop only switch whether the processor is active. It stays registered and keeps
	 * its status.
	 */
	void startMailProcessor(String aId, INKFConvenienceHelper aContext) throws NetKernelException;

	void stopMailProcessor(String aId, INKFConvenienceHelper aContext) throws NetKernelException;

	// The processor's <mailProcessorStatus>
	String getMailProcessorStatus(String aId) throws NetKernelException;

	// <MailTransportStatus> with every processor's status
	String getTransportStatus();

	// The first message of the processor's mailbox as a response, or null
	INKFResponse fetchMail(String aId, MailProcessor aProcessor, INKFConvenienceHelper aContext) throws NetKernelException, MessagingException;

	/**
	 * Writes what active:mailprocConfig-load later reads back.
	 */
	void storePersistentConfig(INKFConvenienceHelper aContext);

	boolean isStarted();
}
