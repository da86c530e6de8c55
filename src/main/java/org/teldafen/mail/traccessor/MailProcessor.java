package org.teldafen.mail.traccessor;

import com.ten60.netkernel.util.NetKernelException;

import org.teldafen.mail.representation.IAspectMailProcessor;
import org.teldafen.mail.transreptor.MailProcessorToXML;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.xda.DOMXDA;

/**
 * One registered mail processor: its configuration and its run state.
 */
public class MailProcessor {

	private IAspectMailProcessor mAspect;
	private boolean mActive;
	private int mProcessed;
	private int mRejected;
	private int mRetries;
	// When the mailbox was last polled, 0 for never
	private long mLastPoll;

	// Starts inactive, with the aspect's maxRetries as its retry budget
	public MailProcessor(IAspectMailProcessor aAspect) {
		mAspect = aAspect;
		mRetries = aAspect.getMaxRetries();
	}

	public IAspectMailProcessor getAspect() {
		return mAspect;
	}

	public boolean isActive() {
		return mActive;
	}

	public void start() {
		mActive = true;
	}

	public void stop() {
		mActive = false;
	}

	public int getProcessed() {
		return mProcessed;
	}

	public void incrementProcess() {
		mProcessed++;
	}

	public int getRejected() {
		return mRejected;
	}

	public void incrementRejected() {
		mRejected++;
	}

	public int getRetries() {
		return mRetries;
	}

	public void decrementRetries() {
		// No lower bound here. The count can go below zero.
		mRetries--;
	}

	public void resetRetries() {
		// Rereads maxRetries from the aspect, so the budget is the configured one again.
		mRetries = mAspect.getMaxRetries();
	}

	public void setPolled() {
		mLastPoll = System.currentTimeMillis();
	}

	// The time of the next poll: the last one plus pollInterval seconds
	public long nextPoll() {
		// 1000L keeps the product in long. Example: last poll at 5000 ms with interval 30 gives
		// 35000. While mLastPoll is 0, the first check is always due.
		return mLastPoll + mAspect.getPollInterval() * 1000L;
	}

	public boolean needsPoll() {
		return System.currentTimeMillis() >= nextPoll();
	}

	/**
	 * The aspect as MailProcessorToXML writes it, with <id> and <active> added under
	 * /mailProcessor, so that a stored config can be registered and started again.
	 */
	public DOMXDA serialize(String aId) {
		try {
			MonoRepresentationImpl rep = new MonoRepresentationImpl(null, mAspect);
			// IXAspect is loaded by name through MailTransportAccessor and cached in
			// ixAspectClass.
			IXAspect xa = (IXAspect)new MailProcessorToXML().transrepresent(rep).getAspect(ixAspectClass == null ? ixAspectClass = MailTransportAccessor.loadClass("org.teldafen.netkernel.xml.representation.IXAspect") :ixAspectClass);
			// The cast holds only while MailProcessorToXML yields a DOMXDA. appendPath needs the
			// writable type.
			DOMXDA xda = (DOMXDA)xa.getXDA();
			// These are appended last, so <id> and <active> follow the aspect's own elements.
			xda.appendPath("/mailProcessor", "id", aId);
			xda.appendPath("/mailProcessor", "active", mActive ? "true" : "false");
			return xda;
		} catch (NetKernelException e) {
			// Rethrown unchecked so that callers need not declare NetKernelException.
			throw new IllegalStateException("Cannot serialize mail processor " + aId, e);
		}
	}

	static Class ixAspectClass;
}
