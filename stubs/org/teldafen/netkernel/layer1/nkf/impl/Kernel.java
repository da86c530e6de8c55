// Stand-in for the kernel host: loads one module from a folder and serves its requests, with no
// caching, security or scheduling.
package org.teldafen.netkernel.layer1.nkf.impl;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.teldafen.netkernel.layer1.nkf.NKFException;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.transrepresentation.SimpleTransreptorImpl;
import org.teldafen.netkernel.xml.representation.DOMXDAAspect;
import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.IXDAReadOnlyIterator;

public class Kernel {

	// The module root: ffcpl:/x is the file x in it
	private File mRoot;
	// URI Pattern to NKFAccessorImpl, in the order mapped
	private LinkedHashMap mAccessors = new LinkedHashMap();
	private ArrayList mTransreptors = new ArrayList();
	private ArrayList mTransports = new ArrayList();

	/**
	 * Loads the module in aRoot: reads its module.xml, maps each accessor to its URI pattern, keeps
	 * the transreptors in order, and gives each transport its context and starts it.
	 */
	public Kernel(File aRoot) throws Exception {
		mRoot = aRoot;
		DOMXDA module = read("ffcpl:/module.xml");
		IXDAReadOnlyIterator it = module.readOnlyIterator("/module/accessor");
		while (it.hasNext()) {
			it.next();
			map(it.getText("match", true), (NKFAccessorImpl)create(it.getText("class", true)));
		}
		it = module.readOnlyIterator("/module/transreptor");
		while (it.hasNext()) {
			it.next();
			mTransreptors.add(create(it.getText(".", true)));
		}
		it = module.readOnlyIterator("/module/transport");
		while (it.hasNext()) {
			it.next();
			NKFTransportImpl transport = (NKFTransportImpl)create(it.getText(".", true));
			transport.mContext = new KernelContext(this, null);
			transport.startTransport();
			mTransports.add(transport);
		}
	}

	public URI getURI() {
		return mRoot.toURI();
	}

	// Serves the URIs that the regular expression matches whole with the accessor
	public void map(String aPattern, NKFAccessorImpl aAccessor) {
		mAccessors.put(Pattern.compile(aPattern), aAccessor);
	}

	// Stops the module's transports
	public void stop() throws Exception {
		for (Iterator it = mTransports.iterator(); it.hasNext();)
			((NKFTransportImpl)it.next()).stopTransport();
	}

	public IURRepresentation issue(String aURI) throws NKFException {
		return issue(new KernelRequest(aURI));
	}

	// Reads an ffcpl: or file: URI as XML, else runs the accessor mapped to the URI
	IURRepresentation issue(KernelRequest aRequest) throws NKFException {
		String uri = aRequest.toString();
		try {
			if (uri.startsWith("ffcpl:") || uri.startsWith("file:"))
				return new MonoRepresentationImpl(null, new DOMXDAAspect(read(uri)));
			for (Iterator it = mAccessors.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				if (((Pattern)entry.getKey()).matcher(uri).matches()) {
					KernelContext context = new KernelContext(this, aRequest);
					((NKFAccessorImpl)entry.getValue()).processRequest(context);
					return context.mResponse.mRepresentation;
				}
			}
		} catch (Exception e) {
			throw fail(e);
		}
		throw new NKFException("Nothing serves " + uri);
	}

	/**
	 * The representation's own aspect of class aClass, else the aspect of what the first
	 * transreptor that supports the pair makes of it.
	 */
	IURAspect getAspect(IURRepresentation aRepresentation, Class aClass) throws NKFException {
		IURRepresentation result = aRepresentation.hasAspect(aClass) ? aRepresentation : null;
		try {
			for (Iterator it = mTransreptors.iterator(); result == null && it.hasNext();) {
				Object transreptor = it.next();
				if (transreptor instanceof SimpleTransreptorImpl && ((SimpleTransreptorImpl)transreptor).supports(aRepresentation, aClass))
					result = ((SimpleTransreptorImpl)transreptor).transrepresent(aRepresentation);
				else if (transreptor instanceof NKFTransreptorImpl && ((NKFTransreptorImpl)transreptor).supports(aRepresentation, aClass)) {
					KernelContext context = new KernelContext(this, null);
					context.mSystem = aRepresentation;
					((NKFTransreptorImpl)transreptor).transrepresent(context);
					result = context.mResponse.mRepresentation;
				}
			}
		} catch (Exception e) {
			throw fail(e);
		}
		if (result == null)
			throw new NKFException("No transreptor gives " + aClass.getName());
		return result.getAspect(aClass);
	}

	// Writes an IXAspect's XML to an ffcpl: or file: URI, replacing the file whole
	void sink(String aURI, IURAspect aAspect) throws NKFException {
		try {
			File file = file(aURI);
			File temp = new File(file.getPath() + ".tmp");
			Files.write(temp.toPath(), ((IXAspect)aAspect).getXDA().toString().getBytes("UTF-8"));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	private DOMXDA read(String aURI) throws Exception {
		return new DOMXDA(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file(aURI)));
	}

	private File file(String aURI) {
		if (aURI.startsWith("ffcpl:"))
			return new File(mRoot, aURI.substring(6));
		return new File(aURI.substring(5));
	}

	// An NKFException that carries the failure's message
	static NKFException fail(Exception aException) {
		if (aException instanceof NKFException)
			return (NKFException)aException;
		NKFException nke = new NKFException(aException.getMessage() == null ? aException.toString() : aException.getMessage());
		nke.addCause(aException);
		return nke;
	}

	private static Object create(String aClassName) throws Exception {
		return Class.forName(aClassName).getDeclaredConstructor().newInstance();
	}
}
