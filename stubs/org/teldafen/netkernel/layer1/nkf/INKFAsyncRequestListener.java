// Stand-in for the kernel host's API: hears the outcome of an asynchronous request.
package org.teldafen.netkernel.layer1.nkf;

import com.ten60.netkernel.urii.IURRepresentation;

public interface INKFAsyncRequestListener {

	void receiveException(NKFException aException, INKFRequest aRequest, INKFConvenienceHelper context) throws Exception;

	void receiveRepresentation(IURRepresentation aRepresentation, INKFRequest aRequest, INKFConvenienceHelper context) throws Exception;
}
