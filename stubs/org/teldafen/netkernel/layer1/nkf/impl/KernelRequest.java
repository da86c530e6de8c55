// Stand-in for the kernel host: a request, with the arguments of its active:TYPE+name@value URI
// and those added as aspects.
package org.teldafen.netkernel.layer1.nkf.impl;

import com.ten60.netkernel.urii.IURAspect;

import java.util.LinkedHashMap;

import org.teldafen.netkernel.layer1.nkf.INKFRequest;

public class KernelRequest implements INKFRequest {

	private String mURI;
	// Argument name to its String value or IURAspect, in order
	LinkedHashMap mArguments = new LinkedHashMap();

	public KernelRequest(String aURI) {
		if (aURI != null)
			setURI(aURI);
	}

	public void setURI(String aURI) {
		mURI = aURI;
		if (aURI.startsWith("active:")) {
			String[] parts = aURI.split("\\+");
			for (int i = 1; i < parts.length; i++) {
				int at = parts[i].indexOf('@');
				if (at > 0)
					mArguments.put(parts[i].substring(0, at), parts[i].substring(at + 1));
			}
		}
	}

	public String getActiveType() {
		if (!mURI.startsWith("active:"))
			return null;
		return mURI.substring(7).split("\\+")[0];
	}

	public String getArgument(String aName) {
		Object value = mArguments.get(aName);
		return value instanceof String ? (String)value : null;
	}

	public void addArgument(String aName, IURAspect aAspect) {
		mArguments.put(aName, aAspect);
	}

	public String toString() {
		return mURI;
	}
}
