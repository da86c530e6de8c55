// Stand-in for the kernel host's API: an endpoint that serves the requests mapped to it.
package org.teldafen.netkernel.layer1.nkf.impl;

import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;

public abstract class NKFAccessorImpl {

	// The stand-in kernel has no cache or thread limits, so the settings are not kept
	public NKFAccessorImpl(int aCost, boolean aThreadSafe, int aUsage) {
	}

	// Serves the context's request and sets its response
	public abstract void processRequest(INKFConvenienceHelper context) throws Exception;
}
