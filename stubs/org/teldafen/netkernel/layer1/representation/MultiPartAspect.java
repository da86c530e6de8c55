// Stand-in for the kernel host's API: named parts, each an IURRepresentation.
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;

import java.util.Map;

public class MultiPartAspect implements IURAspect {

	private Map mParts;

	public MultiPartAspect(Map aParts) {
		mParts = aParts;
	}

	// Part name to IURRepresentation
	public Map getParts() {
		return mParts;
	}
}
