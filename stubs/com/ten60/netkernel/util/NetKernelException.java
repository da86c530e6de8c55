// Stand-in for the kernel host's API: the kernel's checked exception.
package com.ten60.netkernel.util;

public class NetKernelException extends Exception {

	public NetKernelException(String aId) {
		super(aId);
	}

	// The message reads "id: message"; the location is not kept
	public NetKernelException(String aId, String aMessage, String aLocation) {
		super(aMessage == null ? aId : aId + ": " + aMessage);
	}

	public void addCause(Throwable aCause) {
		initCause(aCause);
	}
}
