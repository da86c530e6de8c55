// Stand-in for the kernel host's API: an XML aspect that holds a DOMXDA.
package org.teldafen.netkernel.xml.representation;

import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;

public class DOMXDAAspect implements IXAspect {

	private DOMXDA mXDA;

	public DOMXDAAspect(DOMXDA aXDA) {
		mXDA = aXDA;
	}

	public IXDAReadOnly getXDA() {
		return mXDA;
	}
}
