// Stand-in for the kernel host's API: steps over nodes; its XPaths are relative to the current one.
package org.teldafen.netkernel.xml.xda;

public interface IXDAReadOnlyIterator {

	boolean hasNext();

	void next();

	String getText(String aXPath, boolean aTrim) throws XPathLocationException;

	boolean isTrue(String aXPath) throws XPathLocationException;
}
