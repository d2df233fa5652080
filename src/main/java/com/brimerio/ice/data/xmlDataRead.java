/*
 * Parses an XML file into a DOM document kept in xmlDoc and offers thin helpers to walk it from
 * the root element through first children and next siblings. Call OpenDOM and check that it
 * succeeded before calling Root.
 */
package com.brimerio.ice.data;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class xmlDataRead {
	
	protected Document xmlDoc;
	protected Node xmlNode;

	public boolean OpenDOM(String path) {
		boolean ret = true;
		
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				// External general and parameter entities are turned off wherever the parser
				// supports these features. An unsupported feature is ignored and parsing goes
				// ahead.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			xmlDoc = builder.parse(path);
		}
		catch (Exception e) {
			// On any failure, xmlDoc is reset to null and false is returned.
			xmlDoc = null;
			ret = false;
		}
		
		return ret;
	}
		
	public Node Root() {
		return xmlDoc.getDocumentElement();
	}

	public Node FirstChild(Node _node) {
		return _node.getFirstChild();
	}

	public Node NextSible(Node _node) {
		return _node.getNextSibling();
	}
}
