// Stand-in for the kernel host's API: a representation's cost and caching metadata. The
// stand-in kernel caches nothing, so none of it is kept.
package org.teldafen.netkernel.layer1.meta;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

public class DependencyMeta implements IURMeta {

	public DependencyMeta(String aMimeType, int aCreationCost, int aUsageCost) {
	}

	public DependencyMeta(IURRepresentation aFrom, int aCost) {
	}

	public void setIntermediate(boolean aIntermediate) {
	}
}
