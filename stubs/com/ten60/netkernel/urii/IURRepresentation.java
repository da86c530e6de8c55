// Stand-in for the kernel host's API: a resource's representation, holding its aspects.
package com.ten60.netkernel.urii;

public interface IURRepresentation {

	// True when an aspect of the given class is held
	boolean hasAspect(Class aClass);

	// The aspect of the given class, or null
	IURAspect getAspect(Class aClass);
}
