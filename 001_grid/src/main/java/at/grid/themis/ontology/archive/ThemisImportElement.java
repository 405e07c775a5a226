/*
 * Pairs a CMS element with a JDOM document, with no behaviour.
 */
package at.grid.themis.ontology.archive;

import at.grid.cms.element.CmsElement;

import org.jdom.Document;

public class ThemisImportElement {

	CmsElement element;
	Document doc;
}
