// Stand-in for the kernel host's API: a node that cannot be placed where it is asked to go.
package org.teldafen.netkernel.xml.xda;

import com.ten60.netkernel.util.NetKernelException;

public class XDOIncompatibilityException extends NetKernelException {

	public XDOIncompatibilityException(String aId) {
		super(aId);
	}
}
