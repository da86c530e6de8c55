// Stand-in for the kernel host's API: the exception of a failed request.
package org.teldafen.netkernel.layer1.nkf;

import com.ten60.netkernel.util.NetKernelException;

public class NKFException extends NetKernelException {

	public NKFException(String aId) {
		super(aId);
	}
}
