// Stand-in for the kernel host's API: a transreptor that converts a representation directly.
package org.teldafen.netkernel.layer1.transrepresentation;

import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.util.NetKernelException;

public abstract class SimpleTransreptorImpl {

	// True when this converts aFrom to an aspect of class aTo
	public abstract boolean supports(IURRepresentation aFrom, Class aTo);

	public abstract IURRepresentation transrepresent(IURRepresentation aFrom) throws NetKernelException;
}
