package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Value object that wraps JDOM element of an formheading2 item. 
 * 
 */
public class FormItemHeading2 extends FormItemInfo {
	public FormItemHeading2(Element xml) {
		super(xml);
	}
	
	@Override
	public int createFormComponents(GridPane root, int row) {
		// The heading spans three columns. It has no component, so availability changes leave it
		// alone.
		root.add(ThemisFxFactory.createLabelHeading2(getLabel()), 0, row, 3, 1);
		return row+1;
	}
}
