/*
 * Connects CMS element attributes and Swing widgets in both directions. getAttributeJComponent
 * builds an editor or a read-only view for each attribute type from the attribute's current value,
 * and setAttributeValue reads such a widget back into the attribute. update drives the write-back
 * for a whole element: it walks the data attributes, gets each widget from the CmsPanel, unwraps
 * scroll panes, then stamps the last-edit date and user and notifies the update listeners. The
 * order matters, since preUpdateElement runs before any value is written and postUpdateElement and
 * the listeners run after all of them.
 */
package at.grid.ontology.swing;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.ButtonAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.FloatAttribute;
import at.grid.cms.attribute.IntegerAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.TextAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.ElementUpdateListener;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.ontology.swing.component.CmsListPanel;
import at.grid.ontology.swing.component.CmsRelationPanel;
import at.grid.ontology.swing.component.CmsSingleComboPanel;
import at.grid.ontology.swing.component.CmsSingleListPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Holds only static helpers and no state; every method works on the attribute, element or keytable
 * passed in.
 */
public class CmsElementSwing
{

	/**
	 * Show content of CMS element in gui.
	 *
	 * @return <code>true</code> if success and the CMS element has changed
	 */
	public static boolean showAsDialog(CmsElement element) {

		CmsElementDialog dlg = new CmsElementDialog(element, null, true);
		dlg.setVisible(true);
		return dlg.isSaved();

	}

	/**
	 * Copies the widget values of panel back into element and fires its update listeners. An
	 * attribute for which the panel returns no component is left untouched, and readonly
	 * attributes are skipped inside setAttributeValue.
	 */
	public static void update(CmsElement element, CmsPanel panel) {

		// Called before any attribute value is written; postUpdateElement below closes the same
		// sequence once all values and the edit metadata are set.
		element.preUpdateElement();

		for (CmsAttribute att : element.getDataAttributes()) {

			JComponent comp = panel.getComponent(element, att.getCode());
			if (comp != null) {
				// Text areas come wrapped in a JScrollPane (see getAttributeJComponent), so the
				// viewport's view is the component that holds the value.
				if (comp instanceof JScrollPane) {
					comp = (JComponent) ((JScrollPane) comp).getViewport().getView();
					setAttributeValue(att, comp);
				} else {
					setAttributeValue(att, comp);
				}
			}
		}

		// The panel's own hook runs after the generic copy, so values it sets are not overwritten
		// by the loop. The last-edit date and user are stamped right after it.
		panel.postUpdate(element);

		((DateAttribute) element.getAttribute("meta_lastedit")).setDate(new Date());
		((RelationAttribute) element.getAttribute("meta_lasteditby")).set(element.getCurrentUser());

		// setSaved(false) follows the post-update hook and marks the element as changed but not
		// yet stored.
		element.postUpdateElement();
		element.setSaved(false);

		// Listeners are told only once the element is fully updated, so each one sees the final
		// values and metadata.
		for (ElementUpdateListener listener : element.getUpdateListener()) {
			listener.elementUpdated(element);
		}

	}

	/**
	 * Writes the value shown in component into attr, choosing by attribute type. The component
	 * must be of the kind getAttributeJComponent creates for that type, or a cast fails. Types
	 * without a case, such as SECTION, BUTTON and COUNTER, are ignored.
	 */
	public static void setAttributeValue(CmsAttribute attr, JComponent component) {

		if (attr.isReadonly()) {
			return;
		}

		switch (attr.getType()) {
		// Numeric types pass the raw text of the field to the typed setValue.
		case CmsAttribute.FLOAT:
			((FloatAttribute) attr).setValue(((JTextComponent) component).getText());
			break;

		case CmsAttribute.INTEGER:
			((IntegerAttribute) attr).setValue(((JTextComponent) component).getText());
			break;

		case CmsAttribute.LONG:
			((LongAttribute) attr).setValue(((JTextComponent) component).getText());
			break;

		case CmsAttribute.TEXT:
			// An untouched password field is empty, so the stored password is kept.
			if (component instanceof JPasswordField && ((JPasswordField) component).getPassword().length == 0) {
				break;
			}
			attr.setValue(((JTextComponent) component).getText());
			break;

		case CmsAttribute.TEXTAREA:
			attr.setValue(((JTextComponent) component).getText());
			break;

		// A plain text field passes its text as a string, while a JXDatePicker passes its Date;
		// any other component is rejected.
		case CmsAttribute.DATE:
			if (component instanceof JTextField) {
				((DateAttribute) attr).setValue(((JTextField) component).getText());
			} else if (component instanceof JXDatePicker) {
				((DateAttribute) attr).setDate(((JXDatePicker) component).getDate());
			} else {
				throw new IllegalArgumentException("The provided component must be of type JTextField or JXDatePicker!");
			}
			break;

		// A checkbox gives its selection. A text field counts as true only when it reads "ok" in
		// any letter case, so "OK" gives true and "yes" gives false. Any other component leaves
		// the value unchanged.
		case CmsAttribute.BOOLEAN:
			if (component instanceof JCheckBox) {
				((BooleanAttribute) attr).setValue(((JCheckBox) component).isSelected());
			} else if (component instanceof JTextField) {
				((BooleanAttribute) attr).setValue("ok".equalsIgnoreCase(((JTextField) component).getText()));
			}
			break;

		// A combo box stores the selected record's id, and with nothing selected the value is
		// kept. A label is looked up by its text in the current user's language: a negative id
		// means no match, and the term itself is stored instead.
		case CmsAttribute.KEY:
			if (component instanceof JComboBox) {
				if (((JComboBox) component).getSelectedItem() != null) {
					((KeyAttribute) attr).setValue(((KeytableRecord) ((JComboBox) component).getSelectedItem()).id);
				}
			} else if (component instanceof JLabel) {
				String term = ((JLabel) component).getText();
				long newid = ((KeyAttribute) attr).getKeytable()
						.getIdByTerm(term, attr.getParent().getCurrentUser().getCurrentLanguage());
				if (newid < 0)
					((KeyAttribute) attr).setValue(term);
				else
					((KeyAttribute) attr).setValue(newid);
			}
			break;

		// Panels that edit the relation themselves, text fields and labels all return without any
		// change. For a JList every entry in its model counts as selected, not only the
		// highlighted ones; a combo box gives at most one element.
		case CmsAttribute.RELATION:
			List selected = new ArrayList();
			if (component instanceof CmsListPanel) {
				return;
			} else if (component instanceof CmsSingleListPanel) {
				return;
			} else if (component instanceof CmsSingleComboPanel) {
				return;
			} else if (component instanceof JList) {
				ListModel m = ((JList) component).getModel();
				for (int ii = 0; ii < m.getSize(); ii++) {
					selected.add(m.getElementAt(ii));
				}
			} else if (component instanceof JComboBox) {
				Object o = ((JComboBox) component).getSelectedItem();
				if (o != null) {
					selected.add(o);
				}
			} else if (component instanceof JTextField) {
				return;
			} else if (component instanceof JLabel) {
				return;
			} else if (component instanceof CmsSingleComboPanel) {
				((RelationAttribute) attr).set(((CmsSingleComboPanel) component).getSelectedElementId());
				return;
			} else if (component instanceof CmsListPanel) {
				List<CmsElementSummary> sels = ((CmsListPanel) component).getSelection();
				((RelationAttribute) attr).clear();
				for (CmsElementSummary ele : sels) {
					((RelationAttribute) attr).add(ele);
				}
				return;
			} else if (component instanceof CmsRelationPanel) {
				// CmsRelationPanel supplies its own selection, which goes through the same
				// comparison as the list and combo cases below.
				selected = ((CmsRelationPanel) component).getSelection();
			} else {
				throw new IllegalArgumentException("The provided component must be of type JList or JComboBox!");
			}

			// Compares against the stored ids so that unchanged links are neither deleted nor
			// added again. Example: stored [1, 2, 3] and selected [2, 4] give kept [2] and new
			// [4], so 1 and 3 are deleted and 4 is added.
			List<Long> newIds = new ArrayList<Long>();
			List<Long> keptIds = new ArrayList<Long>();
			List<Long> currentIds = ((RelationAttribute) attr).getElementIds();
			long id;

			for (Object o : selected) {
				if (o instanceof CmsElement) {
					id = ((CmsElement) o).getId();
				} else if (o instanceof CmsBasicElement) {
					id = ((CmsBasicElement) o).getId();
				} else {
					// Each selected entry must be a CmsElement or a CmsBasicElement; anything else
					// stops the method before any id of this attribute is deleted or added.
					throw new IllegalArgumentException(
							"The provided component model must be of type CmsElement or CmsBasicElement!");
				}
				if (currentIds.contains(id)) {
					keptIds.add(id);
				} else {
					newIds.add(id);
				}
			}

			// delete all unselected ids
			for (long currentId : currentIds) {
				if (!keptIds.contains(currentId)) {
					((RelationAttribute) attr).delete(currentId);
				}
			}

			// add new selected items
			for (long currentId : newIds) {
				// Negative ids are skipped and are not added.
				if (currentId >= 0) {
					((RelationAttribute) attr).add(currentId);
				}
			}

			break;

		// Upload panels manage their items themselves and return here. Otherwise the list or text
		// field gives the wanted items, and the stored uploads are brought in line: stored items
		// that are not wanted are deleted by id, and wanted items that are not stored are added.
		case CmsAttribute.UPLOAD:
			if (component instanceof CmsListPanel || component instanceof CmsSingleListPanel) {
				return;
			}

			List<UploadItem> listitems = new ArrayList<UploadItem>();

			if (component instanceof JList) {
				ListModel m = ((JList) component).getModel();
				int sz = m.getSize();
				for (int ii = 0; ii < sz; ii++) {
					listitems.add((UploadItem) m.getElementAt(ii));
				}
			} else if (component instanceof JTextField) {
				// A text field names one local file. If that file does not exist the wanted list
				// stays empty, so every stored upload is deleted below.
				final File f = new File(((JTextField) component).getText());
				if (f.exists()) {
					// Builds the item from the file's folder, name and size with the current time,
					// then links it to the attribute code and, when there is one, to the parent
					// element.
					UploadItem item = new UploadItem(attr.getApplication(), f.getParentFile(), f.getName(), "", f.length(),
							new Date(), 2);
					item.setAttributecode(attr.getCode());
					if (attr.getParent() != null) {
						item.setReference(attr.getParent().getId(), attr.getParent().getElementcode());
					}
					listitems.add(item);
				}
			}

			// Ids are collected first and deleted in a second loop, so no upload is deleted while
			// getUploadItems is being iterated.
			List<Long> tobedeleted = new ArrayList<Long>();
			for (UploadItem item : ((UploadAttribute) attr).getUploadItems()) {
				if (!listitems.contains(item)) {
					tobedeleted.add(item.getId());
				}
			}
			for (long idDel : tobedeleted) {
				((UploadAttribute) attr).deleteUpload(idDel);
			}
			for (UploadItem item : listitems) {
				if (!((UploadAttribute) attr).getUploadItems().contains(item)) {
					((UploadAttribute) attr).addUpload(item);
				}
			}

			break;

		default:
			break;

		}

	}

	/**
	 * Create gui component of the attribute with a fixed height.
	 */
	public static JComponent getAttributeJComponent(CmsAttribute attr, int height) {
		// Fixes the height in all three size hints, while the width may range from 50 to 1000
		// pixels with 200 preferred. The attribute's type must yield a component, since the result
		// is used without a null check.
		JComponent comp = getAttributeJComponent(attr);
		comp.setPreferredSize(new Dimension(200, height));
		comp.setMinimumSize(new Dimension(50, height));
		comp.setMaximumSize(new Dimension(1000, height));
		return comp;
	}

	/**
	 * Create gui component presenting the value of the attribute.
	 *
	 * @return the component or <code>null</code> if the attribute type has no presentation
	 */
	public static JComponent getAttributeJComponent(CmsAttribute attr) {

		// Each widget starts from the attribute's current value; setAttributeValue reads the same
		// widget kinds back.
		switch (attr.getType()) {
		case CmsAttribute.FLOAT:
		case CmsAttribute.INTEGER:
		case CmsAttribute.LONG:
			return new JTextField(attr.getValue());
		case CmsAttribute.TEXT:
			// A password field starts empty and never shows the stored value; setAttributeValue
			// treats an empty password field as unchanged.
			if (((TextAttribute) attr).isPassword()) {
				return new JPasswordField();
			}
			return new JTextField(attr.getValue());

		case CmsAttribute.TEXTAREA:
			// Five rows by ten columns with word wrap, inside a scroll pane; update unwraps the
			// pane again to reach the text area.
			JTextArea textArea = new JTextArea(attr.getValue(), 5, 10);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			JScrollPane scroll = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			return scroll;

		case CmsAttribute.BOOLEAN:
			JCheckBox checkbox = new JCheckBox();
			checkbox.setSelected(((BooleanAttribute) attr).isSet());
			return checkbox;

		case CmsAttribute.DATE:
			JXDatePicker comp = new JXDatePicker();
			comp.setTimeZone(attr.getApplication().getTimeZone());
			comp.setDate(((DateAttribute) attr).getDate());
			return comp;

		case CmsAttribute.RELATION:
			// A readonly relation shows only titles: a multi-valued one lists one title per line
			// in a bordered text area, and a single or size-one relation shows the first title in
			// a field. An editable relation gets a CmsRelationPanel, or else a CmsSingleComboPanel
			// preset to the first element id.
			if (attr.isReadonly()) {
				if (!((RelationAttribute) attr).isSingle() && !((RelationAttribute) attr).isSizeOne()) {
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					for (CmsElementSummary summary : ((RelationAttribute) attr).getElements()) {
						if (!first) {
							sb.append("\n");
						}
						sb.append(summary.getTitle());
						first = false;
					}
					JTextArea compRel = new JTextArea(sb.toString());
					compRel.setRows(5);
					compRel.setEditable(false);
					compRel.setBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)));
					return compRel;
				} else {
					JTextField compRel = new JTextField(((RelationAttribute) attr).getFirstElementTitle());
					compRel.setEditable(false);
					return compRel;
				}
			}
			if (!((RelationAttribute) attr).isSingle() && !((RelationAttribute) attr).isSizeOne()) {
				return new CmsRelationPanel((RelationAttribute) attr);
			} else {
				return new CmsSingleComboPanel((RelationAttribute) attr, ((RelationAttribute) attr).getFirstElementId());
			}

		// A required key gets no none-entry, since toList receives !isRequired. A negative id
		// selects the first list entry; otherwise the record for that id in the user's language is
		// selected.
		case CmsAttribute.KEY:
			Keytable tbl = ((KeyAttribute) attr).getKeytable();
			long id = ((KeyAttribute) attr).getId();

			JComboBox comboBox = new JComboBox(tbl.toList(attr.getParent().getCurrentUser().getCurrentLanguage(), !attr.isRequired()).toArray());
			if (id < 0) {
				comboBox.setSelectedIndex(0);
			} else {
				comboBox.setSelectedItem(tbl.getRecord(id, attr.getParent().getCurrentUser().getCurrentLanguage()));
			}
			return comboBox;

		// Each stored id is mapped to its index in the list. A record that is not in the list
		// gives index -1, which JList ignores when it sets the selection.
		case CmsAttribute.MULTIKEY:
			Keytable tbl2 = ((MultikeyAttribute) attr).getKeytable();

			ArrayList<KeytableRecord> listData = tbl2.toList(attr.getParent().getCurrentUser().getCurrentLanguage());

			JList jlist = new JList(listData.toArray());
			jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

			ArrayList<Integer> indices = new ArrayList<Integer>();

			for (Long value : ((MultikeyAttribute) attr).getIds()) {
				int idx = listData.indexOf(tbl2.getRecord(value, attr.getParent().getCurrentUser().getCurrentLanguage()));
				indices.add(idx);
			}
			// Copies the boxed indices into the int array that JList requires.
			int[] ints = new int[indices.size()];
			int ii = 0;
			for (Integer i : indices) {
				ints[ii] = i;
				ii++;
			}

			jlist.setSelectedIndices(ints);
			return jlist;

		case CmsAttribute.SECTION:
			// A section without text has no component, so the caller gets null.
			if (attr.getValue() == null || "".equals(attr.getValue())) {
				return null;
			}
			JTextArea compSection = new JTextArea(attr.getValue());
			compSection.setLineWrap(true);
			compSection.setWrapStyleWord(true);
			compSection.setEditable(false);
			return compSection;

		case CmsAttribute.UPLOAD:

			// A readonly upload shows only names: a single one in a field, several one per line in
			// a bordered text area. Editable uploads get panels that open at the application's
			// current directory.
			if (attr.isReadonly()) {
				if (((UploadAttribute) attr).isSingle()) {
					JTextField compUpload = new JTextField(((UploadAttribute) attr).getFirstUploadItemName());
					compUpload.setEditable(false);
					return compUpload;
				} else {
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					for (UploadItem item : ((UploadAttribute) attr).getUploadItems()) {
						if (!first) {
							sb.append("\n");
						}
						sb.append(item.getName());
						first = false;
					}
					JTextArea compUpload = new JTextArea(sb.toString());
					compUpload.setRows(5);
					compUpload.setEditable(false);
					compUpload.setBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)));
					return compUpload;
				}
			} else {
				if (((UploadAttribute) attr).isSingle()) {
					CmsSingleListPanel compUpload = new CmsSingleListPanel((UploadAttribute) attr,attr.getApplication().getCurrentDir());
					compUpload.setText(((UploadAttribute) attr).getFirstUploadItemName());
					return compUpload;
				} else {
					CmsListPanel compUpload = new CmsListPanel((UploadAttribute) attr,attr.getApplication().getCurrentDir());
					DefaultListModel model = compUpload.getModel();
					// Clears the panel's model first so that the list shows exactly the stored
					// items.
					model.removeAllElements();
					for (UploadItem item : ((UploadAttribute) attr).getUploadItems()) {
						model.addElement(item);
					}
					return compUpload;
				}
			}

		case CmsAttribute.BUTTON:
			String lbl = ((ButtonAttribute) attr).getButtonText();
			JButton jcomp = new JButton(lbl);
			// setAction takes the button text from the action, so the label is set again
			// afterwards.
			jcomp.setAction(new ButtonAction(attr.getParent(), attr.getCode()));
			jcomp.setText(lbl);
			return jcomp;

		case CmsAttribute.COUNTER:
			// A counter is shown but cannot be edited, and setAttributeValue has no case for it.
			JTextField compCounter = new JTextField(attr.getValue());
			compCounter.setEditable(false);
			return compCounter;

		default:
			return null;
		}

	}

	/**
	 * Builds a model of the keytable's records for lang, which is looked up in lower case, so "DE"
	 * reads the "de" table. With withNoneOption, a record with id -1 labelled noneOption comes
	 * first and is preselected. An unknown language gives just that entry, or an empty model.
	 */
	public static ComboBoxModel getComboBoxModel(Keytable tbl, String lang, boolean withNoneOption, String noneOption) {
		DefaultComboBoxModel m = new DefaultComboBoxModel();
		KeytableRecord nosel = new KeytableRecord(-1l, noneOption, -1);

		if (withNoneOption) {
			m.addElement(nosel);
		}

		if (tbl.getTable().get(lang.toLowerCase()) != null) {
			for (KeytableRecord r : tbl.getTable().get(lang.toLowerCase())) {
				m.addElement(r);
			}
		}

		if (withNoneOption) {
			m.setSelectedItem(nosel);
		}
		return m;
	}

}
