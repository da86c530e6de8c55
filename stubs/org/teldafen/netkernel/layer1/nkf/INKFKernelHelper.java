// Stand-in for the kernel host's API: what an endpoint may ask of the kernel itself.
package org.teldafen.netkernel.layer1.nkf;

import org.teldafen.netkernel.layer1.nkf.impl.Kernel;

public interface INKFKernelHelper {

	// The stand-in kernel runs one module, so the module is the kernel
	Kernel getOwningModule();

	INKFRequestReadOnly getThisKernelRequest();
}
