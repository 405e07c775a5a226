package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Value object that wraps JDOM element of an form heading1 item.
 * 
 */
public class FormItemHeading1 extends FormItemInfo {
	public FormItemHeading1(Element xml) {
		super(xml);
	}
	
	@Override
	public int createFormComponents(GridPane root, int row) {
		// The heading spans three columns. It has no component, so availability changes leave it
		// alone.
		root.add(ThemisFxFactory.createLabelHeading(getLabel()), 0, row, 3, 1);
		return row+1;
	}
}
