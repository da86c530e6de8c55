// Stand-in for the kernel host's API: an endpoint that the kernel starts and stops, bringing
// work in from outside.
package org.teldafen.netkernel.layer1.nkf.impl;

import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;

public abstract class NKFTransportImpl {

	// Set by the kernel before startTransport
	INKFConvenienceHelper mContext;

	public INKFConvenienceHelper getContext() {
		return mContext;
	}

	protected abstract void startTransport() throws Exception;

	protected abstract void stopTransport() throws Exception;
}
