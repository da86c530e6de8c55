/*
 * Builds a MailProcessorAspect from an XML processor configuration laid out as MailProcessorToXML
 * writes it. transrepresent sources the request's system argument as XML, reads each setting by
 * path, applies defaults for optional options and collects filter rules into a MailFilter before
 * returning the aspect as the response.
 */
package org.teldafen.mail.transreptor;

import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.util.NetKernelException;

import org.teldafen.mail.representation.MailProcessorAspect;
import org.teldafen.mail.util.MailFilter;
import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.netkernel.layer1.nkf.INKFResponse;
import org.teldafen.netkernel.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.teldafen.netkernel.xml.xda.IXDAReadOnlyIterator;

public class XMLToMailProcessor extends NKFTransreptorImpl {

	public boolean supports(IURRepresentation aFrom, Class aTo) {
		// Only the target type is checked, so any source is accepted and a source without the
		// expected elements fails during transrepresent.
		return aTo.isAssignableFrom(iAspectMailProcessorClass == null ? iAspectMailProcessorClass = loadClass("org.teldafen.mail.representation.IAspectMailProcessor") :iAspectMailProcessorClass);
	}

    public void transrepresent(INKFConvenienceHelper context) throws Exception {
		IXAspect xa = (IXAspect) context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, ixAspectClass == null ? ixAspectClass = loadClass("org.teldafen.netkernel.xml.representation.IXAspect") :ixAspectClass);
        IXDAReadOnly x = xa.getXDA();
		MailProcessorAspect mpa = new MailProcessorAspect();
        mpa.setMailHost(x.getText("/mailProcessor/host", true));
        mpa.setPassword(x.getText("/mailProcessor/password", true));
        mpa.setUsername(x.getText("/mailProcessor/username", true));
        mpa.setProcessURI(x.getText("/mailProcessor/processURI", true));
		// The text is parsed as a decimal int, so a value such as 5m throws NumberFormatException.
		mpa.setPollInterval(Integer.parseInt(x.getText("/mailProcessor/pollInterval", true)));
		// Lowercasing lets POP or Imap match; any other value stops the conversion with an
		// exception.
		String type = x.getText("/mailProcessor/type", true).toLowerCase();
        if (type.equals("pop")) {
			mpa.setMailboxType(1);
        } else if (type.equals("imap")) {
			mpa.setMailboxType(2);
        } else
			throw new NetKernelException("Unknown mailbox type when transrepting XML mailbox processor config");
		// Each option is negated: deleteProcessed turns leaving off, and preserveFiltered turns
		// deleting filtered mail off, mirroring how MailProcessorToXML writes them.
		mpa.setShouldLeave(!x.isTrue("/mailProcessor/options/deleteProcessed"));
		mpa.deleteFiltered(!x.isTrue("/mailProcessor/options/preserveFiltered"));
        // Retries default to 3 and are replaced only when isTrue reports the maxRetries path, in
        // which case its text must parse as an int.
        int retries = 3;
        if (x.isTrue("/mailProcessor/options/maxRetries"))
            retries = Integer.parseInt(x.getText("/mailProcessor/options/maxRetries", true));
        mpa.setMaxRetries(retries);
        // Without this path the aspect keeps whatever mail folder it was created with.
        if (x.isTrue("/mailProcessor/options/mailFolder"))
            mpa.setMailFolder(x.getText("/mailProcessor/options/mailFolder", true));
        // do filters
        IXDAReadOnlyIterator it = x.readOnlyIterator("/mailProcessor/filters/rule");
        MailFilter f = new MailFilter();
        // The filter is attached only when at least one rule element exists; with none the
        // aspect's own filter is left untouched.
        if (it.hasNext()) {
            String field, match;
            while (it.hasNext()) {
                // Advancing first makes the relative paths field and match resolve against the
                // current rule element.
                it.next();
                field = it.getText("field", true).toLowerCase();
                match = it.getText("match", true);
                // Field names are lowercased and mapped to the same codes MailProcessorToXML uses;
                // an unrecognised name such as reply-to adds no rule and raises no error.
                if (field.equals("to"))
                    f.addRule(1, match);
                else if (field.equals("cc")) {
                    f.addRule(5, match);
                } else if (field.equals("from")) {
                    f.addRule(2, match);
                } else if (field.equals("subject")) {
                    f.addRule(3, match);
                } else if (field.equals("body")) {
                    f.addRule(4, match);
                }
            }
            mpa.setFilter(f);
        }
		INKFResponse resp = context.createResponseFrom(mpa);
		context.setResponse(resp);
	}

	/**
	 * Resolves a class by name; callers cache the result in a static field
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class iAspectMailProcessorClass;
	static Class ixAspectClass;
}
