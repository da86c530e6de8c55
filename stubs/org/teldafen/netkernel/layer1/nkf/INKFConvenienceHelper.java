// Stand-in for the kernel host's API: the context through which an endpoint reaches the kernel.
package org.teldafen.netkernel.layer1.nkf;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;

public interface INKFConvenienceHelper {

	// Issues the URI and gives the result as an aspect of the given class, transrepted if need be
	IURAspect sourceAspect(String aURI, Class aClass) throws NKFException;

	// Writes an IXAspect's XML to an ffcpl: or file: URI
	void sinkAspect(String aURI, IURAspect aAspect) throws NKFException;

	INKFRequest createSubRequest();

	IURRepresentation issueSubRequest(INKFRequest aRequest) throws NKFException;

	INKFAsyncRequestHandle issueAsyncSubRequest(INKFRequest aRequest);

	INKFResponse createResponseFrom(IURAspect aAspect);

	INKFResponse createResponseFrom(IURRepresentation aRepresentation);

	void setResponse(INKFResponse aResponse);

	INKFRequestReadOnly getThisRequest();

	INKFKernelHelper getKernelHelper();
}
