// Stand-in for the kernel host: starts the module in the folder given (target/classes by
// default), plays the application at active:printMail, and issues each request URI read from
// standard input, one a line, printing its response. At the end of input it stops the module.
package org.teldafen.netkernel.layer1.nkf.impl;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.teldafen.mail.representation.MessageBodyPartAspect;
import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.NKFException;
import org.teldafen.netkernel.layer1.representation.BooleanAspect;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.xml.representation.IXAspect;

public class Main {

	public static void main(String[] aArgs) throws Exception {
		Kernel kernel = new Kernel(new File(aArgs.length > 0 ? aArgs[0] : "target/classes"));
		// Prints each argument that it receives
		kernel.map("active:printMail", new NKFAccessorImpl(4, true, 1) {
			public void processRequest(INKFConvenienceHelper context) throws Exception {
				KernelRequest request = (KernelRequest)context.getThisRequest();
				System.out.println("active:printMail received:");
				for (Iterator it = request.mArguments.keySet().iterator(); it.hasNext();) {
					String name = (String)it.next();
					print(name, context.sourceAspect("this:param:" + name, IURAspect.class));
				}
				context.setResponse(context.createResponseFrom(new VoidAspect()));
			}
		});
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String uri = line.trim();
			if (uri.length() == 0)
				continue;
			try {
				print(uri, kernel.issue(uri).getAspect(IURAspect.class));
			} catch (NKFException e) {
				System.out.println(uri + " -> error: " + e.getMessage());
			}
		}
		kernel.stop();
	}

	// Prints an aspect under its name: XML as XML, text, true/false, and a multipart part by part
	static void print(String aName, IURAspect aAspect) throws Exception {
		String text = aAspect == null ? "none" : aAspect.getClass().getSimpleName();
		if (aAspect instanceof MultiPartAspect) {
			System.out.println(aName + " -> multipart");
			Map parts = ((MultiPartAspect)aAspect).getParts();
			for (Iterator it = parts.keySet().iterator(); it.hasNext();) {
				String name = (String)it.next();
				print("  " + name, ((IURRepresentation)parts.get(name)).getAspect(IURAspect.class));
			}
			return;
		}
		if (aAspect instanceof IXAspect)
			text = ((IXAspect)aAspect).getXDA().toString();
		else if (aAspect instanceof StringAspect)
			text = ((StringAspect)aAspect).getString();
		else if (aAspect instanceof BooleanAspect)
			text = String.valueOf(((BooleanAspect)aAspect).isTrue());
		else if (aAspect instanceof VoidAspect)
			text = "void";
		else if (aAspect instanceof MessageBodyPartAspect) {
			MessageBodyPartAspect part = (MessageBodyPartAspect)aAspect;
			text = part.getName() + ", " + part.getMimeType() + ", " + part.getBytes().length + " bytes";
			if (part.getMimeType().startsWith("text/"))
				text += "\n" + new String(part.getBytes(), "UTF-8");
		}
		System.out.println(aName + " -> " + text);
	}
}
