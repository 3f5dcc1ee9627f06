/*
 * Readers for the first matching descendant of a DOM element or document that return a default
 * instead of throwing.
 */
package com.welvazo.baseilertu.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtils {
	/**
	 * Null when the element is null or has no such tag.
	 */
	public static Element getElement(Element itemElement, String tag) {
		Element element = null;
		try {
			element = itemElement != null ? 
					(Element)itemElement.getElementsByTagName(tag).item(0) : null;
		} catch (Exception ex) { }
		return element;
	}
	
	/**
	 * Empty string when the element is null, the tag is missing or reading fails.
	 */
	public static String getString(Element itemElement, String tag) {
		String value = "";
		try {
			value = itemElement != null ? 
					itemElement.getElementsByTagName(tag).item(0).getTextContent() : "";
		} catch (Exception ex) { }
		return value;
	}
	
	/**
	 * False for a null document, a missing tag or any text other than true, ignoring case.
	 */
	public static boolean getBoolean(Document document, String tag) {
		boolean value = false;
		if (document != null) {
			try {
				value = Boolean.parseBoolean(document.getElementsByTagName(tag).item(0).getTextContent());
			} catch (Exception ex) { }
		}
		return value;
	}
}
