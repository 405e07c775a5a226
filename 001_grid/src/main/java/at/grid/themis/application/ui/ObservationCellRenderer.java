/*
 * Renders observation elements as list cells whose background colour follows their numeric type
 * attribute, with a gray frame around the selected cell.
 */
package at.grid.themis.application.ui;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;

public class ObservationCellRenderer extends SimpleTextRenderer {

	public ObservationCellRenderer() {
		super();
	}
	
	public ObservationCellRenderer(int border) {
		super(border);
	}

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (isSelected) {
			// border is the width inherited from the base renderer; an empty border of the same
			// width keeps selected and unselected cells the same size.
			lbl.setBorder(BorderFactory.createLineBorder(Color.GRAY, border));
		} else {
			lbl.setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
		}

		if (value instanceof CmsBasicElement) {
			String type = ((CmsBasicElement) value).getAttribute("type");
			// A missing or empty type is treated as type 1.
			if (type == null || "".equals(type)) {
				type = Integer.toString(1);
			}
			this.setFont(isSelected ? THEMIS.fontListBold : THEMIS.fontList);
			if (type!=null) {
				// Types 1 to 4 each pick their own background with black text; any other number
				// keeps the colours the base renderer set.
				switch (Integer.parseInt(type)) {
				case 1:
					setBackground(THEMIS.COLOR_DEFECT);
					setForeground(Color.BLACK);
					break;
				case 2:
					setBackground(THEMIS.COLOR_CHECK);
					setForeground(Color.BLACK);
					break;
				case 3:
					setBackground(THEMIS.COLOR_INFO);
					setForeground(Color.BLACK);
					break;
				case 4:
					setBackground(THEMIS.COLOR_TASK);
					setForeground(Color.BLACK);
					break;
				}
			}
		}

		return lbl;
	}

}
