/*
 * Renders configuration topics in a list: selected entries get a blue background, headings are
 * bold on light gray, and unavailable topics show gray text.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisColors;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;

public class WizardTopiCellRenderer extends SimpleTextRenderer {

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		JLabel lbl =  (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		lbl.setOpaque(true);
		lbl.setFont(THEMIS.fontList);
		if (isSelected) {
			lbl.setBackground(ThemisColors.blue);
		} else if (((ConfigurationTopic)value).isHeading()) {
			lbl.setFont(THEMIS.fontListBold);
			lbl.setBackground(ThemisColors.lightgray);
		} else if (((ConfigurationTopic)value).isAvailable()) {
			lbl.setBackground(ThemisColors.white);
			lbl.setForeground(ThemisColors.black);
		} else {
			lbl.setBackground(ThemisColors.white);
			lbl.setForeground(ThemisColors.gray);
		}
		return lbl;
	}
	
	
	
}
