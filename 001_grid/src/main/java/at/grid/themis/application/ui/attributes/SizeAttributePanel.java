/*
 * Shows and edits four size attributes of a location element as text fields (width, height,
 * diameter and area) and writes them back on apply. The constructor builds the fields, then
 * populate copies the element's attribute values into them and enables them unless the location
 * settings mark size as write-protected. Releasing a key in the width or height field recomputes
 * the area as width times height. A key in the diameter field recomputes it as a circle area
 * instead, and either way whatever the area field held is overwritten. apply stores the current
 * text of all four fields, so a computed area reaches the element only when apply runs.
 */
package at.grid.themis.application.ui.attributes;

import at.grid.cms.element.CmsElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * The attribute panel for location dimensions
 */
public class SizeAttributePanel extends AbstractAttributePanel {

	public SizeAttributePanel(CmsElement element) {
		super(element);
		// initComponents must run before populate, because populate writes into the text fields
		// and they are null until created there.
		initComponents();
		populate();
	}
	
	@Override
	public void populate() {
		// For any element that is not a CmsLocation the method does nothing, so the fields keep
		// the default texts loaded from the resource bundle in initComponents.
		if (!(element instanceof CmsLocation)) return;
		
		boolean userAdministrator = false;
		
		fldLocationDimWidth.setText(element.getAttributeValue("dimwidth"));
		// All four fields share the one "size" write-protection flag from the inherited settings;
		// a disabled field cannot be typed into, so apply writes its populated value back
		// unchanged.
		fldLocationDimWidth.setEnabled(!settings.getLocationAttribute("size").isWriteprotected() || userAdministrator);
		fldLocationDimHeight.setText(element.getAttributeValue("dimheight"));
		fldLocationDimHeight.setEnabled(!settings.getLocationAttribute("size").isWriteprotected() || userAdministrator);
		fldLocationDimDiameter.setText(element.getAttributeValue("dimdiameter"));
		fldLocationDimDiameter.setEnabled(!settings.getLocationAttribute("size").isWriteprotected() || userAdministrator);
		fldLocationDimArea.setText(element.getAttributeValue("dimarea"));
		fldLocationDimArea.setEnabled(!settings.getLocationAttribute("size").isWriteprotected() || userAdministrator);
	}

	@Override
	public void apply() {
		// Same guard as populate: only a CmsLocation receives the field values.
		if (!(element instanceof CmsLocation)) return;
		
		// Abmessungen
		element.setAttributeValue("dimwidth", fldLocationDimWidth.getText());
		element.setAttributeValue("dimheight", fldLocationDimHeight.getText());
		element.setAttributeValue("dimdiameter", fldLocationDimDiameter.getText());
		// The area is saved as raw field text, so it is either a value typed by hand or one
		// computed by calculateLocationDimensionArea, whichever was last in the field.
		element.setAttributeValue("dimarea", fldLocationDimArea.getText());
	}

	private JTextField fldLocationDimArea;
	private JTextField fldLocationDimDiameter;
	private JTextField fldLocationDimHeight;
	private JTextField fldLocationDimWidth;
	private JLabel jLabel1;
	private JLabel jLabel12;
	private JLabel jLabel5;
	private JLabel jLabel9;

	/**
	 * Recomputes the area field from the current field texts: with useDiam it uses pi times the
	 * squared half diameter, otherwise width times height; the inputs of the other formula are
	 * parsed but not used.
	 */
	private void calculateLocationDimensionArea(boolean useDiam) {
		// Commas become dots so a decimal comma such as "2,5" parses as 2.5; text with both
		// separators, like "1,000.5", becomes "1.000.5", which does not parse and so counts as 0.
		String bStr = fldLocationDimWidth.getText().replaceAll(",", "."); 
		String hStr = fldLocationDimHeight.getText().replaceAll(",", ".");
		String dStr = fldLocationDimDiameter.getText().replaceAll(",", ".");
		
		// Each value starts at 0 and stays 0 when its text is empty or not a number, since
		// Double.parseDouble throws and the exception is ignored; an empty width therefore yields
		// an area of 0.
		double b = 0;
		double h = 0;
		double d = 0;
		double f = 0;
		
		try {
			b = Double.parseDouble(bStr);
		} catch (Exception e) {}
		
		try {
			h = Double.parseDouble(hStr);
		} catch (Exception e) {}
		
		try {
			d = Double.parseDouble(dStr);
		} catch (Exception e) {}

		// Example: width "2,5" and height "4" give 2.5 * 4 = 10.0; diameter "2" gives pi * 1 * 1,
		// about 3.14159, before Util.round is applied.
		if (useDiam) {
			f = Math.PI * (d / 2d) * (d / 2d);
		} else {
			f = b * h;
		}
		
		// The result passes through Util.round with 2 and is written with Double.toString, so it
		// always uses a dot as decimal separator even when the user typed commas.
		fldLocationDimArea.setText(Double.toString(Util.round(f, 2)));
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		fldLocationDimWidth = new JTextField();
		jLabel5 = new JLabel();
		fldLocationDimHeight = new JTextField();
		jLabel9 = new JLabel();
		fldLocationDimDiameter = new JTextField();
		jLabel12 = new JLabel();
		fldLocationDimArea = new JTextField();

		setLayout(new GridBagLayout());

		jLabel1.setFont(THEMIS.fontLabel);// NOI18N
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		Mnemonics.setLocalizedText(jLabel1,
				NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.jLabel1.text")); // NOI18N
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(jLabel1, gridBagConstraints);

		fldLocationDimWidth.setFont(THEMIS.fontTextfield);
		fldLocationDimWidth.setHorizontalAlignment(SwingConstants.CENTER);
		fldLocationDimWidth
				.setText(NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.fldLocationDimWidth.text")); // NOI18N
		fldLocationDimWidth.setPreferredSize(new Dimension(70, 30));
		fldLocationDimWidth.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocationDimWidthPropertyChange(evt);
			}
		});
		// keyReleased is used so the field text already contains the typed character when the area
		// is recomputed.
		fldLocationDimWidth.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				fldLocationDimWidthKeyReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 3.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(fldLocationDimWidth, gridBagConstraints);

		jLabel5.setFont(THEMIS.fontLabel);// NOI18N
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		Mnemonics.setLocalizedText(jLabel5,
				NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.jLabel5.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(jLabel5, gridBagConstraints);

		fldLocationDimHeight.setFont(THEMIS.fontTextfield);
		fldLocationDimHeight.setHorizontalAlignment(SwingConstants.CENTER);
		fldLocationDimHeight
				.setText(NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.fldLocationDimHeight.text")); // NOI18N
		fldLocationDimHeight.setPreferredSize(new Dimension(70, 30));
		fldLocationDimHeight.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				fldLocationDimHeightKeyReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 3.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(fldLocationDimHeight, gridBagConstraints);

		jLabel9.setFont(THEMIS.fontLabel);// NOI18N
		jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
		Mnemonics.setLocalizedText(jLabel9,
				NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.jLabel9.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(jLabel9, gridBagConstraints);

		fldLocationDimDiameter.setFont(THEMIS.fontTextfield);
		fldLocationDimDiameter.setHorizontalAlignment(SwingConstants.CENTER);
		fldLocationDimDiameter
				.setText(NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.fldLocationDimDiameter.text")); // NOI18N
		fldLocationDimDiameter.setPreferredSize(new Dimension(70, 30));
		fldLocationDimDiameter.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				fldLocationDimDiameterKeyReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		// REMAINDER ends the first row after the diameter field, so label, width, label, height,
		// label and diameter share one row and the area label and field form the second row.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 3.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(fldLocationDimDiameter, gridBagConstraints);

		jLabel12.setFont(THEMIS.fontLabel);// NOI18N
		jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
		Mnemonics.setLocalizedText(jLabel12,
				NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.jLabel12.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(jLabel12, gridBagConstraints);

		// The area field gets no key listener, so typing in it changes only its own text until a
		// dimension field is edited again.
		fldLocationDimArea.setFont(THEMIS.fontTextfield);
		fldLocationDimArea.setHorizontalAlignment(SwingConstants.CENTER);
		fldLocationDimArea
				.setText(NbBundle.getMessage(SizeAttributePanel.class, "SizeAttributePanel.fldLocationDimArea.text")); // NOI18N
		fldLocationDimArea.setPreferredSize(new Dimension(70, 30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(fldLocationDimArea, gridBagConstraints);
	}

	private void fldLocationDimWidthPropertyChange(PropertyChangeEvent evt) {
	}

	private void fldLocationDimWidthKeyReleased(KeyEvent evt) {
		calculateLocationDimensionArea(false);
	}

	private void fldLocationDimHeightKeyReleased(KeyEvent evt) {
		calculateLocationDimensionArea(false);
	}

	private void fldLocationDimDiameterKeyReleased(KeyEvent evt) {
		// Only the diameter field switches to the circle formula; editing width or height
		// afterwards overwrites the area with width times height again.
		calculateLocationDimensionArea(true);
	}

}
