// Stand-in for the kernel host's API: a request that an endpoint builds and issues.
package org.teldafen.netkernel.layer1.nkf;

import com.ten60.netkernel.urii.IURAspect;

public interface INKFRequest extends INKFRequestReadOnly {

	void setURI(String aURI);

	// The aspect is what this:param:NAME sources in the endpoint that serves the request
	void addArgument(String aName, IURAspect aAspect);
}
