/*
 * Renders list and combo entries through a static text mapping, getText, which JComboCheckBox also
 * uses for its own rows and its closed box. The base renderer does the usual setup; this class
 * then replaces its font, colours and border on every call, so the look never depends on the
 * list's own settings.
 */
package at.grid.themis.application.ui;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List and combo box renderer that shows each entry as one line of plain text in the THEMIS list
 * font and colours, padded by an empty border.
 */
public class SimpleTextRenderer extends DefaultListCellRenderer {

	/**
	 * Padding in pixels on every side; subclasses also use it for their selection border.
	 */
	protected int border = 3;

	public SimpleTextRenderer() {
		super();
	}

	public SimpleTextRenderer(int border) {
		super();
		this.border = border;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Passing the computed text instead of value makes the base renderer show that text; its
		// colours and border are overridden below.
		super.getListCellRendererComponent(list, getText(value), index, isSelected, cellHasFocus);
		setOpaque(true);
		setFont(THEMIS.fontList);
		if (isSelected) {
			setBackground(THEMIS.COLOR_LIST_SELECTION_BG);
			setForeground(THEMIS.COLOR_LIST_SELECTION_FG);
		} else {
			setBackground(THEMIS.COLOR_LIST_BG);
			setForeground(THEMIS.COLOR_LIST_FG);
		}
		// A new empty border of border pixels on each side replaces the focus border the base
		// renderer set.
		setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
		return this;
	}

	/**
	 * Elements show their title, keytable records their term, checkable items the text of their
	 * element; everything else its toString. Null gives an empty line.
	 */
	static String getText(Object value) {
		if (value == null) {
			return "";
		} else if (value instanceof CmsBasicElement) {
			return ((CmsBasicElement) value).getTitle();
		} else if (value instanceof CmsElementSummary) {
			return ((CmsElementSummary) value).getTitle();
		} else if (value instanceof KeytableRecord) {
			return ((KeytableRecord) value).term;
		} else if (value instanceof CheckableItem) {
			// The wrapped element goes through the same rules recursively; for example, an item
			// wrapping a keytable record shows the record's term.
			return getText(((CheckableItem<?>) value).getElement());
		}
		return value.toString();
	}
}
