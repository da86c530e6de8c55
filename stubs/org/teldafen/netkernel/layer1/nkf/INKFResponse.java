// Stand-in for the kernel host's API: an endpoint's response. The stand-in kernel caches
// nothing and passes representations on as they are, so neither call changes what is returned.
package org.teldafen.netkernel.layer1.nkf;

public interface INKFResponse {

	void setExpired();

	void setMimeType(String aMimeType);
}
