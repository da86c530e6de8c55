/*
 * Handles mail-processor management requests: each request reads the transport id from
 * ffcpl:/etc/MailTransportConfig.xml, looks up that transport through MailTransport, maps the
 * request's active type to an integer code and runs one transport operation for it. Register and
 * fetch first source a processor configuration from the config parameter and wrap it in a
 * MailProcessor before passing it on. Status calls return the transport's text as text/xml, while
 * the other operations answer with a boolean or void aspect. Every response is marked expired
 * before it is set on the context.
 */
package org.teldafen.mail.traccessor;

import com.ten60.netkernel.util.NetKernelException;

import java.util.HashMap;

import org.teldafen.mail.representation.IAspectMailProcessor;
import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.INKFResponse;
import org.teldafen.netkernel.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.netkernel.layer1.representation.BooleanAspect;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.xml.representation.IXAspect;

public class MailTransportAccessor extends NKFAccessorImpl {

    /**
     * Fills the static mTypes map with the supported active-type names, so processRequest can only
     * resolve types after an instance has been built; building another instance puts the same keys
     * again and leaves the map unchanged.
     */
    public MailTransportAccessor() {
        super(4, true, 1);
        mTypes.put("mailproc-register", MAILPROC_REGISTER_INT);
        mTypes.put("mailproc-remove", MAILPROC_REMOVE_INT);
        mTypes.put("mailproc-start", MAILPROC_START_INT);
        mTypes.put("mailproc-stop", MAILPROC_STOP_INT);
        mTypes.put("mailproc-status", MAILPROC_STATUS_INT);
        mTypes.put("mailproc-global-status", MAILPROC_GLOBAL_STATUS_INT);
        mTypes.put("mailproc-fetch", MAILPROC_FETCH_INT);
        mTypes.put("mailproc-store-config", MAILPROC_STORE_CONFIG_INT);
    }

    public void processRequest(INKFConvenienceHelper context) throws Exception {
        // all requests require that we first fetch
        // the mail transport ID from the mail transport config

        IXAspect xa = (IXAspect) context.sourceAspect("ffcpl:/etc/MailTransportConfig.xml", ixAspectClass == null ? ixAspectClass = loadClass("org.teldafen.netkernel.xml.representation.IXAspect") :ixAspectClass);
        // This id selects the single transport that every later step acts on, whatever the request
        // type.
        String transportID = xa.getXDA().getText("/mailTransportConfig/id", true);

        // get a hold of the transport for later use

        IMailTransport mt = MailTransport.getMailTransport(transportID);

        // A null lookup means no transport exists under this id, and the request fails with the
        // current kernel request text as context.
        if (mt == null)
            throw new NetKernelException("MailTransport Error", "MailTransport " + transportID + " does not exist", context.getKernelHelper().getThisKernelRequest().toString());

        // check some things based on the request

        Integer type = (Integer) mTypes.get(context.getThisRequest().getActiveType());
        // Rejecting unknown types here means the switch below always matches one of its cases.
        if (type == null)
            throw new NetKernelException("MailTransportAccessor", "Unsupported accessor type", context.getKernelHelper().getThisKernelRequest().toString());
        // Fetch is the only operation allowed while the transport is not started; all other types
        // fail here first.
        if (!mt.isStarted() && type.intValue() != MAILPROC_FETCH)
            throw new NetKernelException("MailTransport Error", "MailTransport not started", context.getKernelHelper().getThisKernelRequest().toString());
        INKFResponse resp = null;
        // The id argument is read for every type but used only by register, remove, start, stop
        // and status.
        String id = context.getThisRequest().getArgument("id");

        // handle request based on type

        switch (type.intValue()) {
            case MAILPROC_REGISTER:
                // The aspect class requested here is the target type that
                // XMLToMailProcessor.supports accepts.
                IAspectMailProcessor mpa = (IAspectMailProcessor) context.sourceAspect("this:param:config", iAspectMailProcessorClass == null ? iAspectMailProcessorClass = loadClass("org.teldafen.mail.representation.IAspectMailProcessor") :iAspectMailProcessorClass);
                MailProcessor mp = new MailProcessor(mpa);
                mt.registerMailProcessor(id, mp, context);
                resp = context.createResponseFrom(new VoidAspect());
                break;
            case MAILPROC_REMOVE:
                mt.removeMailProcessor(id, context);
                resp = context.createResponseFrom(new BooleanAspect(true));
                break;
            case MAILPROC_START:
                mt.startMailProcessor(id, context);
                resp = context.createResponseFrom(new BooleanAspect(true));
                break;
            case MAILPROC_STOP:
                mt.stopMailProcessor(id, context);
                resp = context.createResponseFrom(new BooleanAspect(true));
                break;
            case MAILPROC_STATUS:
                StringAspect sa = new StringAspect(mt.getMailProcessorStatus(id));
                resp = context.createResponseFrom(sa);
                resp.setMimeType("text/xml");
                break;
            case MAILPROC_GLOBAL_STATUS:
                sa = new StringAspect(mt.getTransportStatus());
                resp = context.createResponseFrom(sa);
                resp.setMimeType("text/xml");
                break;
            // Fetch builds a throwaway MailProcessor from the supplied config instead of using a
            // registered one, and passes the fixed name mailproc-poll.
            case MAILPROC_FETCH:
                mpa = (IAspectMailProcessor) context.sourceAspect("this:param:config", iAspectMailProcessorClass == null ? iAspectMailProcessorClass = loadClass("org.teldafen.mail.representation.IAspectMailProcessor") :iAspectMailProcessorClass);
                mp = new MailProcessor(mpa);
                resp = mt.fetchMail("mailproc-poll", mp, context);
                // fetchMail may return null, so a void response is used instead, which keeps resp
                // non-null for setExpired below.
                if (resp == null)
                	resp = context.createResponseFrom(new VoidAspect());
                break;
            case MAILPROC_STORE_CONFIG:
            	mt.storePersistentConfig(context);
                resp = context.createResponseFrom(new BooleanAspect(true));
                break;
        }

        // mark the response as expired and send it back

        resp.setExpired();
        context.setResponse(resp);
    }

    /**
     * Resolves a class by name; callers cache the result in a static field
     */
    static Class loadClass(String className) {
        // Turns ClassNotFoundException into NoClassDefFoundError, an Error, so the inline caching
        // expressions need no checked-exception handling.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Static raw map from active-type name to its Integer code, shared by all instances.
     */
    private static HashMap mTypes = new HashMap();
    private static final int MAILPROC_REGISTER = 1;
    private static final int MAILPROC_REMOVE = 2;
    private static final int MAILPROC_START = 3;
    private static final int MAILPROC_STOP = 4;
    private static final int MAILPROC_STATUS = 5;
    private static final int MAILPROC_GLOBAL_STATUS = 6;
    private static final int MAILPROC_FETCH = 7;
    private static final int MAILPROC_STORE_CONFIG = 8;

    /**
     * These wrappers are the map values and the int constants are the case labels, so each pair
     * must keep the same number for dispatch to match.
     */
    private static final Integer MAILPROC_REGISTER_INT = new Integer(MAILPROC_REGISTER);
    private static final Integer MAILPROC_REMOVE_INT = new Integer(MAILPROC_REMOVE);
    private static final Integer MAILPROC_START_INT = new Integer(MAILPROC_START);
    private static final Integer MAILPROC_STOP_INT = new Integer(MAILPROC_STOP);
    private static final Integer MAILPROC_STATUS_INT = new Integer(MAILPROC_STATUS);
    private static final Integer MAILPROC_GLOBAL_STATUS_INT = new Integer(MAILPROC_GLOBAL_STATUS);
    private static final Integer MAILPROC_FETCH_INT = new Integer(MAILPROC_FETCH);
    private static final Integer MAILPROC_STORE_CONFIG_INT = new Integer(MAILPROC_STORE_CONFIG);

    /**
     * Both fields stay null until the first inline lookup loads the class and stores it here.
     */
    static Class ixAspectClass;
    static Class iAspectMailProcessorClass;
}
