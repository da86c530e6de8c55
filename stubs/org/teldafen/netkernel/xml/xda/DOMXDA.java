// Stand-in for the kernel host's API: an XML document read and written by XPath, on the JDK's
// DOM and javax.xml.xpath.
package org.teldafen.netkernel.xml.xda;

import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMXDA implements IXDAReadOnly {

	private Document mDocument;

	public DOMXDA(Document aDocument) {
		mDocument = aDocument;
	}

	public String getText(String aXPath, boolean aTrim) throws XPathLocationException {
		return getText(mDocument, aXPath, aTrim);
	}

	public boolean isTrue(String aXPath) throws XPathLocationException {
		return isTrue(mDocument, aXPath);
	}

	public IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathLocationException {
		final NodeList nodes = (NodeList)evaluate(mDocument, aXPath, XPathConstants.NODESET);
		return new IXDAReadOnlyIterator() {
			private int mIndex = -1;

			public boolean hasNext() {
				return mIndex + 1 < nodes.getLength();
			}

			public void next() {
				mIndex++;
			}

			public String getText(String aPath, boolean aTrim) throws XPathLocationException {
				return DOMXDA.getText(nodes.item(mIndex), aPath, aTrim);
			}

			public boolean isTrue(String aPath) throws XPathLocationException {
				return DOMXDA.isTrue(nodes.item(mIndex), aPath);
			}
		};
	}

	// Appends the elements of aPath, one under the other, under the node at aTarget, with aValue
	// as the last one's text when not null
	public void appendPath(String aTarget, String aPath, String aValue) throws XPathLocationException {
		Node node = getNode(mDocument, aTarget);
		String[] names = aPath.split("/");
		for (int i = 0; i < names.length; i++) {
			if (names[i].length() > 0)
				node = node.appendChild(mDocument.createElement(names[i]));
		}
		if (aValue != null)
			node.appendChild(mDocument.createTextNode(aValue));
	}

	// Copies the node at aFromXPath of aFrom (a document meaning its root element) under the node
	// at aToXPath
	public void append(DOMXDA aFrom, String aFromXPath, String aToXPath) throws XPathLocationException, XDOIncompatibilityException {
		Node from = getNode(aFrom.mDocument, aFromXPath);
		if (from instanceof Document)
			from = ((Document)from).getDocumentElement();
		Node to = getNode(mDocument, aToXPath);
		try {
			to.appendChild(mDocument.importNode(from, true));
		} catch (DOMException e) {
			throw new XDOIncompatibilityException("Cannot append " + aFromXPath + " under " + aToXPath + ": " + e.getMessage());
		}
	}

	// The XML, with no XML declaration
	public String toString() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(mDocument), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getText(Node aContext, String aXPath, boolean aTrim) throws XPathLocationException {
		String text = getNode(aContext, aXPath).getTextContent();
		return aTrim ? text.trim() : text;
	}

	private static boolean isTrue(Node aContext, String aXPath) throws XPathLocationException {
		return ((Boolean)evaluate(aContext, aXPath, XPathConstants.BOOLEAN)).booleanValue();
	}

	private static Node getNode(Node aContext, String aXPath) throws XPathLocationException {
		Node node = (Node)evaluate(aContext, aXPath, XPathConstants.NODE);
		if (node == null)
			throw new XPathLocationException("Nothing at " + aXPath);
		return node;
	}

	private static Object evaluate(Node aContext, String aXPath, QName aType) throws XPathLocationException {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(aXPath, aContext, aType);
		} catch (XPathExpressionException e) {
			throw new XPathLocationException("Invalid XPath " + aXPath);
		}
	}
}
