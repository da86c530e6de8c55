// Stand-in for the kernel host's API: an aspect that is an XML document.
package org.teldafen.netkernel.xml.representation;

import com.ten60.netkernel.urii.IURAspect;

import org.teldafen.netkernel.xml.xda.IXDAReadOnly;

public interface IXAspect extends IURAspect {

	IXDAReadOnly getXDA();
}
