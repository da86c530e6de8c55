// Stand-in for the kernel host's API: the request that an endpoint serves.
package org.teldafen.netkernel.layer1.nkf;

public interface INKFRequestReadOnly {

	// The URI under which a transreptor sources the representation that it converts
	String URI_SYSTEM = "this:system";

	// TYPE of an active:TYPE+name@value URI
	String getActiveType();

	// The value of an active URI's argument, or null
	String getArgument(String aName);
}
