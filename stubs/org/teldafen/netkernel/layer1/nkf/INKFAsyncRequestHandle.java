// Stand-in for the kernel host's API: a request running on a thread of its own.
package org.teldafen.netkernel.layer1.nkf;

public interface INKFAsyncRequestHandle {

	// The listener hears the outcome, whether the request ends before or after this call
	void setListener(INKFAsyncRequestListener aListener);
}
