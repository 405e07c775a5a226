package at.grid.ontology.swing;

import at.grid.cms.element.CmsElement;

import javax.swing.JComponent;

public interface CmsPanel {

	/**
	 * Get gui component of passed attribute <code>code</code>. If the component is a JScrollPane, it wraps a JTextArea of a memo attribute.
	 */
	JComponent getComponent(Object element, String code);

	/**
	 * Validate input of user.
	 * @return the error message or <code>null</code> if everything is ok
	 */
	String validateInput();

	void postPopulate(CmsElement element);
	
	/**
	 * Called by CmsElementSwing.update after attribute values are copied and before the edit stamp
	 * is set.
	 */
	void postUpdate(CmsElement element);
	
	void updatePanel(CmsElement element);
	
}
