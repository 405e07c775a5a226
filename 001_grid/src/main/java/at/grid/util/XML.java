/*
 * Wraps JDOM 1 XPath queries so that callers get null, an empty list or a default they supply,
 * never a JDOMException. All single-value getters go through select, which yields the first
 * matching node of any kind. The typed getters keep that node only if it is an Element or an
 * Attribute, so a path that hits the wrong kind of node counts as missing.
 */
package at.grid.util;

import java.util.ArrayList;
import java.util.List;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * XPath look-ups on JDOM 1 elements that return a default instead of throwing. Absolute paths
 * are evaluated against the document the element belongs to.
 */
public class XML {

	private XML() {
	}

	/**
	 * Used by the element and attribute getters: a null element, a null path, or a path JDOM
	 * cannot compile or evaluate all collapse to null, the same result as no match.
	 */
	private static Object select(Element e, String path) {
		if (e == null || path == null) {
			return null;
		}
		try {
			return XPath.selectSingleNode(e, path);
		} catch (JDOMException ex) {
			return null;
		}
	}

	public static Element getXPathElement(Element e, String path) {
		Object o = select(e, path);
		// A path that selects text, a comment or an attribute returns null here, e.g. "/a/@b"
		// gives null; getXPathAttributeValue covers that case.
		return o instanceof Element ? (Element) o : null;
	}

	/** All elements matching the path; empty when none or the path is invalid. */
	public static List<Element> getXPathElements(Element e, String path) {
		List<Element> result = new ArrayList<>();
		if (e == null || path == null) {
			return result;
		}
		try {
			// Non-element nodes in the result, such as attributes or text, are skipped, so the
			// list holds only elements in the order JDOM returns them.
			for (Object o : XPath.selectNodes(e, path)) {
				if (o instanceof Element) {
					result.add((Element) o);
				}
			}
		} catch (JDOMException ex) {
			// invalid path: no elements
		}
		return result;
	}

	public static String getXPathElementText(Element e, String path) {
		return getXPathElementText(e, path, null);
	}

	/** Text of the element found by path, defaultValue when there is none. */
	public static String getXPathElementText(Element e, String path, String defaultValue) {
		Element found = getXPathElement(e, path);
		// An element that is present but empty gives an empty string from getText, not
		// defaultValue.
		return found == null ? defaultValue : found.getText();
	}

	public static int getXPathElementInt(Element e, String path, int defaultValue) {
		// The text, or null when the element is missing, is handed to Util.parseInt together with
		// defaultValue.
		return Util.parseInt(getXPathElementText(e, path, null), defaultValue);
	}

	/** "true"/"false" (or the values Util.isStringTrue accepts); defaultValue when missing. */
	public static boolean getXPathElementBoolean(Element e, String path, boolean defaultValue) {
		String s = getXPathElementText(e, path, null);
		// Only text that Util.hasStringValue accepts is interpreted; anything else, including null
		// from a missing element, gives defaultValue.
		return Util.hasStringValue(s) ? Util.isStringTrue(s) : defaultValue;
	}

	public static String getXPathAttributeValue(Element e, String path) {
		return getXPathAttributeValue(e, path, null);
	}

	/** Value of the attribute found by a path such as "/a/b/@c", defaultValue when there is none. */
	public static String getXPathAttributeValue(Element e, String path, String defaultValue) {
		Object o = select(e, path);
		return o instanceof Attribute ? ((Attribute) o).getValue() : defaultValue;
	}
}
