// Stand-in for the kernel host's API: a transreptor that sources INKFRequestReadOnly.URI_SYSTEM
// for its input and sets a response.
package org.teldafen.netkernel.layer1.nkf.impl;

import com.ten60.netkernel.urii.IURRepresentation;

import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;

public abstract class NKFTransreptorImpl {

	// True when this converts aFrom to an aspect of class aTo
	public abstract boolean supports(IURRepresentation aFrom, Class aTo);

	public abstract void transrepresent(INKFConvenienceHelper context) throws Exception;
}
