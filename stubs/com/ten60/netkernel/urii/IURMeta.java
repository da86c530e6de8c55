// Stand-in for the kernel host's API: what is known of a representation besides its aspects.
package com.ten60.netkernel.urii;

public interface IURMeta {
}
