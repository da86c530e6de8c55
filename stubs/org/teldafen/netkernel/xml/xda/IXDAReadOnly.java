// Stand-in for the kernel host's API: read access to an XML document by XPath.
package org.teldafen.netkernel.xml.xda;

public interface IXDAReadOnly {

	// The text of the node at the XPath; XPathLocationException when there is none
	String getText(String aXPath, boolean aTrim) throws XPathLocationException;

	// The XPath's value as a boolean: for a path, whether it finds a node
	boolean isTrue(String aXPath) throws XPathLocationException;

	// Steps over the nodes that the XPath finds
	IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathLocationException;
}
