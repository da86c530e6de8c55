// Stand-in for the kernel host: the context that the kernel hands an endpoint for one request
// (none for a transport), with the response that the endpoint sets.
package org.teldafen.netkernel.layer1.nkf.impl;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.util.SysLogger;

import org.teldafen.netkernel.layer1.nkf.INKFAsyncRequestHandle;
import org.teldafen.netkernel.layer1.nkf.INKFAsyncRequestListener;
import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.INKFKernelHelper;
import org.teldafen.netkernel.layer1.nkf.INKFRequest;
import org.teldafen.netkernel.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.netkernel.layer1.nkf.INKFResponse;
import org.teldafen.netkernel.layer1.nkf.NKFException;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;

public class KernelContext implements INKFConvenienceHelper, INKFKernelHelper {

	private Kernel mKernel;
	private KernelRequest mRequest;
	// What a transreptor sources as URI_SYSTEM
	IURRepresentation mSystem;
	Response mResponse;

	KernelContext(Kernel aKernel, KernelRequest aRequest) {
		mKernel = aKernel;
		mRequest = aRequest;
	}

	/**
	 * this:param:NAME is the request's argument NAME: the aspect added, else its value issued as a
	 * URI. Any other URI is issued.
	 */
	public IURAspect sourceAspect(String aURI, Class aClass) throws NKFException {
		IURRepresentation rep;
		if (aURI.equals(INKFRequestReadOnly.URI_SYSTEM))
			rep = mSystem;
		else if (aURI.startsWith("this:param:")) {
			Object argument = mRequest.mArguments.get(aURI.substring(11));
			if (argument == null)
				throw new NKFException("No argument " + aURI.substring(11) + " in " + mRequest);
			if (argument instanceof IURAspect)
				rep = new MonoRepresentationImpl(null, (IURAspect)argument);
			else
				rep = mKernel.issue(new KernelRequest((String)argument));
		}
		else
			rep = mKernel.issue(new KernelRequest(aURI));
		return mKernel.getAspect(rep, aClass);
	}

	public void sinkAspect(String aURI, IURAspect aAspect) throws NKFException {
		mKernel.sink(aURI, aAspect);
	}

	public INKFRequest createSubRequest() {
		return new KernelRequest(null);
	}

	public IURRepresentation issueSubRequest(INKFRequest aRequest) throws NKFException {
		return mKernel.issue((KernelRequest)aRequest);
	}

	public INKFAsyncRequestHandle issueAsyncSubRequest(INKFRequest aRequest) {
		AsyncHandle handle = new AsyncHandle((KernelRequest)aRequest);
		handle.start();
		return handle;
	}

	public INKFResponse createResponseFrom(IURAspect aAspect) {
		return createResponseFrom(new MonoRepresentationImpl(null, aAspect));
	}

	public INKFResponse createResponseFrom(IURRepresentation aRepresentation) {
		Response response = new Response();
		response.mRepresentation = aRepresentation;
		return response;
	}

	public void setResponse(INKFResponse aResponse) {
		mResponse = (Response)aResponse;
	}

	public INKFRequestReadOnly getThisRequest() {
		return mRequest;
	}

	public INKFKernelHelper getKernelHelper() {
		return this;
	}

	public Kernel getOwningModule() {
		return mKernel;
	}

	public INKFRequestReadOnly getThisKernelRequest() {
		return mRequest;
	}

	// A response: the representation that the request returns
	static class Response implements INKFResponse {
		IURRepresentation mRepresentation;

		public void setExpired() {
		}

		public void setMimeType(String aMimeType) {
		}
	}

	// Runs a request on a thread of its own and hands its outcome to the listener once both are there
	class AsyncHandle extends Thread implements INKFAsyncRequestHandle {
		private KernelRequest mAsyncRequest;
		private INKFAsyncRequestListener mListener;
		// The representation or the NKFException, once the request has ended
		private Object mOutcome;

		AsyncHandle(KernelRequest aRequest) {
			super("AsyncRequest " + aRequest);
			mAsyncRequest = aRequest;
		}

		public void run() {
			Object outcome;
			try {
				outcome = mKernel.issue(mAsyncRequest);
			} catch (NKFException e) {
				outcome = e;
			}
			synchronized (this) {
				mOutcome = outcome;
			}
			deliver();
		}

		public void setListener(INKFAsyncRequestListener aListener) {
			synchronized (this) {
				mListener = aListener;
			}
			deliver();
		}

		private void deliver() {
			INKFAsyncRequestListener listener;
			synchronized (this) {
				if (mOutcome == null || mListener == null)
					return;
				listener = mListener;
				mListener = null;
			}
			try {
				if (mOutcome instanceof NKFException)
					listener.receiveException((NKFException)mOutcome, mAsyncRequest, KernelContext.this);
				else
					listener.receiveRepresentation((IURRepresentation)mOutcome, mAsyncRequest, KernelContext.this);
			} catch (Exception e) {
				SysLogger.log(2, this, "Listener failed: " + e);
			}
		}
	}
}
