// Stand-in for the kernel host's API: a representation that holds one aspect.
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

public class MonoRepresentationImpl implements IURRepresentation {

	private IURAspect mAspect;

	public MonoRepresentationImpl(IURMeta aMeta, IURAspect aAspect) {
		mAspect = aAspect;
	}

	public boolean hasAspect(Class aClass) {
		return aClass.isInstance(mAspect);
	}

	public IURAspect getAspect(Class aClass) {
		return hasAspect(aClass) ? mAspect : null;
	}
}
