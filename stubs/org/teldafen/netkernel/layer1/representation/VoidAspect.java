// Stand-in for the kernel host's API: the aspect of an empty result.
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;

public class VoidAspect implements IURAspect {
}
