// Stand-in for the kernel host's API: a text result.
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;

public class StringAspect implements IURAspect {

	private String mString;

	public StringAspect(String aString) {
		mString = aString;
	}

	public String getString() {
		return mString;
	}
}
