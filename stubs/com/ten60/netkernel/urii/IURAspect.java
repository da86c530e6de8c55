// Stand-in for the kernel host's API: one form that a resource's representation takes.
package com.ten60.netkernel.urii;

public interface IURAspect {
}
