/*
 * Converts a mail-processor aspect into an XML document rooted at mailProcessor, in the layout
 * that XMLToMailProcessor reads back. supports decides whether a conversion applies, then
 * transrepresent copies each setting into a DOMXDA by appending element paths and wraps the result
 * in a new representation whose meta depends on the source. Filter rules become repeated rule
 * elements inside a filters element.
 */
package org.teldafen.mail.transreptor;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.util.NetKernelException;

import java.util.Iterator;

import org.teldafen.mail.representation.IAspectMailProcessor;
import org.teldafen.mail.util.FilterRule;
import org.teldafen.netkernel.layer1.meta.DependencyMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.transrepresentation.SimpleTransreptorImpl;
import org.teldafen.netkernel.xml.representation.DOMXDAAspect;
import org.teldafen.netkernel.xml.util.XMLUtils;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.XPathLocationException;

public class MailProcessorToXML extends SimpleTransreptorImpl {

	public boolean supports(IURRepresentation aFrom, Class aTo) {
		// Both conditions must hold: the source carries the mail-processor aspect and the
		// requested target can take an IXAspect.
		return aFrom.hasAspect(iAspectMailProcessorClass == null ? iAspectMailProcessorClass = loadClass("org.teldafen.mail.representation.IAspectMailProcessor") :iAspectMailProcessorClass) &&
                aTo.isAssignableFrom(ixAspectClass == null ? ixAspectClass = loadClass("org.teldafen.netkernel.xml.representation.IXAspect") :ixAspectClass);
	}

	public IURRepresentation transrepresent(IURRepresentation aFrom) throws NetKernelException {
		try {
			IAspectMailProcessor mpa = (IAspectMailProcessor) aFrom.getAspect(iAspectMailProcessorClass == null ? iAspectMailProcessorClass = loadClass("org.teldafen.mail.representation.IAspectMailProcessor") :iAspectMailProcessorClass);
			DOMXDA xda = new DOMXDA(XMLUtils.newDocument());
			// The root must exist first because every later append uses a path below
			// /mailProcessor.
			xda.appendPath("/", "mailProcessor", null);
			xda.appendPath("/mailProcessor", "host", mpa.getMailHost());
			xda.appendPath("/mailProcessor", "username", mpa.getUsername());
			xda.appendPath("/mailProcessor", "password", mpa.getPassword());
			xda.appendPath("/mailProcessor", "processURI", mpa.getProcessURI());
			xda.appendPath("/mailProcessor", "pollInterval", Integer.toString(mpa.getPollInterval()));
			// Code 1 writes pop and 2 writes imap; any other value writes no type element.
			if (mpa.getMailboxType() == 1)
				xda.appendPath("/mailProcessor", "type", "pop");
			else if (mpa.getMailboxType() == 2)
				xda.appendPath("/mailProcessor", "type", "imap");
			// Appending the two-step path also creates the options element, so this line must run
			// before the mailFolder and flag appends that target /mailProcessor/options.
			xda.appendPath("/mailProcessor", "options/maxRetries", Integer.toString(mpa.getMaxRetries()));
			xda.appendPath("/mailProcessor/options", "mailFolder", mpa.getMailFolder());
			// Both flags are written inverted, as empty elements present only when the setting is
			// false; XMLToMailProcessor negates them back.
			if (!mpa.shouldLeave())
				xda.appendPath("/mailProcessor/options", "deleteProcessed", null);
			if (!mpa.deleteFiltered())
				xda.appendPath("/mailProcessor/options", "preserveFiltered", null);
			Iterator it = mpa.getFilter().getRules().iterator();
            // The filters element is created only when at least one rule exists, so a processor
            // without rules yields no filters element.
            if (it.hasNext())
                xda.appendPath("/mailProcessor", "filters", null);
			while (it.hasNext()) {
				FilterRule fr = (FilterRule) it.next();
                xda.appendPath("/mailProcessor/filters", "rule", null);
				String field = null;
				// Codes map 1 to, 2 from, 3 subject, 4 body and 5 cc; a code outside 1 to 5 leaves
				// field null.
				switch (fr.getType()) {
					case 5:
						field = "cc";
						break;
					case 2:
						field = "from";
						break;
					case 3:
						field = "subject";
						break;
					case 1:
						field = "to";
						break;
					case 4:
						field = "body";
						break;
				}
				// position()=last() selects the rule appended just above, so on the third pass
				// field and match go into the third rule.
				xda.appendPath("/mailProcessor/filters/rule[position()=last()]", "field", field);
				xda.appendPath("/mailProcessor/filters/rule[position()=last()]", "match", fr.getPattern());
			}
			DOMXDAAspect aspect = new DOMXDAAspect(xda);
			// The new representation's meta records aFrom as a dependency.
			IURMeta meta = new DependencyMeta(aFrom, 128);
			return new MonoRepresentationImpl(meta, aspect);
		} catch (XPathLocationException e) {
			NetKernelException nke = new NetKernelException("Problem transrepting MailProcessorAspect to XML");
			nke.addCause(e);
			throw nke;
		}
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
