/*
 * Handles two request types on one endpoint and does all its work through the kernel context. For
 * store, it sources the config argument as XML and sinks it to a fixed config URI. For load, it
 * reads that document, copies each mailProcessor element into a document of its own, and issues a
 * register subrequest for it. It issues a start subrequest next only when the stored element's
 * active value is 'true'. Both types answer with a true boolean. Any other type throws a
 * NetKernelException.
 */
package org.teldafen.mail.traccessor;

import com.ten60.netkernel.util.NetKernelException;

import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.INKFRequest;
import org.teldafen.netkernel.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.netkernel.layer1.representation.BooleanAspect;
import org.teldafen.netkernel.xml.representation.DOMXDAAspect;
import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.util.XMLUtils;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.IXDAReadOnlyIterator;

/**
 * Keeps the mail processors in the transport's config, so that they and whether they run outlive
 * a restart: active:mailprocConfig-store writes its config argument there, and
 * active:mailprocConfig-load registers each stored processor again and starts the active ones.
 */
public class MailTransportConfigAccessor extends NKFAccessorImpl {

	public MailTransportConfigAccessor() {
		super(4, true, 1);
	}

	public void processRequest(INKFConvenienceHelper context) throws Exception {
		String type = context.getThisRequest().getActiveType();
		// The class is loaded through MailTransportAccessor on the first request and kept in the
		// static field for later ones.
		Class ixClass = ixAspectClass == null ? ixAspectClass = MailTransportAccessor.loadClass("org.teldafen.netkernel.xml.representation.IXAspect") :ixAspectClass;
		if (type.equals("mailprocConfig-store")) {
			// Writes the config argument to CONFIG_URI as it was received.
			context.sinkAspect(CONFIG_URI, context.sourceAspect("this:param:config", ixClass));
		} else if (type.equals("mailprocConfig-load")) {
			DOMXDA config = (DOMXDA)((IXAspect)context.sourceAspect(CONFIG_URI, ixClass)).getXDA();
			// The iterator and the counter i advance together, so mailProcessor[i] always names
			// the element the iterator is on.
			IXDAReadOnlyIterator it = config.readOnlyIterator("/mailTransportConfig/mailProcessor");
			// Starts at 1, because XPath positions count from 1.
			for (int i = 1; it.hasNext(); i++) {
				it.next();
				String id = it.getText("id", true);
				// The processor's element alone, as the document that XMLToMailProcessor reads
				DOMXDA processor = new DOMXDA(XMLUtils.newDocument());
				// Copies the i-th element to the root of the new document, so /mailProcessor is
				// the root that the register request reads.
				processor.append(config, "/mailTransportConfig/mailProcessor[" + i + "]", "/");
				INKFRequest req = context.createSubRequest();
				req.setURI("active:mailproc-register+id@" + id);
				// Register comes before start, because starting an id that is not registered fails
				// with "does not exist".
				req.addArgument("config", new DOMXDAAspect(processor));
				context.issueSubRequest(req);
				// The stored active element is "true" or "false", as MailProcessor.serialize
				// writes it, so only processors that were running when stored are started.
				if (it.isTrue("active='true'")) {
					req = context.createSubRequest();
					req.setURI("active:mailproc-start+id@" + id);
					context.issueSubRequest(req);
				}
			}
		} else
			throw new NetKernelException("MailTransportConfigAccessor", "Unsupported accessor type", context.getKernelHelper().getThisKernelRequest().toString());
		// Reached only for the two known types, because any other type has already thrown.
		context.setResponse(context.createResponseFrom(new BooleanAspect(true)));
	}

	/**
	 * Resolved in the module's own file space, so store and load read and write one file.
	 */
	private static final String CONFIG_URI = "ffcpl:/etc/MailTransportConfig.xml";

	static Class ixAspectClass;
}
