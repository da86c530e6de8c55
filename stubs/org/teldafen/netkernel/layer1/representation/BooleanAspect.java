// Stand-in for the kernel host's API: a true or false result.
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;

public class BooleanAspect implements IURAspect {

	private boolean mValue;

	public BooleanAspect(boolean aValue) {
		mValue = aValue;
	}

	public boolean isTrue() {
		return mValue;
	}
}
