// Stand-in for the kernel host's API: an XPath that finds nothing, or is not valid.
package org.teldafen.netkernel.xml.xda;

import com.ten60.netkernel.util.NetKernelException;

public class XPathLocationException extends NetKernelException {

	public XPathLocationException(String aId) {
		super(aId);
	}
}
