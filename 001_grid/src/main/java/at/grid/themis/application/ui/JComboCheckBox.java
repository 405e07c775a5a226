/*
 * Toggling happens inside setSelectedItem, which the combo's UI calls when an entry is picked in
 * the open list. setPopupVisible then swallows the close request that the same pick raises. The
 * renderer reads each item's selected flag directly, so the closed box text and the row check
 * marks always mirror the items' current state.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.THEMIS;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combo box whose entries carry a check box. Picking an entry in the open list (click, Enter or
 * Space) toggles CheckableItem.selected, fires a SELECTED item event for that entry even when it
 * was already the current one, and leaves the list open so that several entries can be checked.
 * The closed box shows the checked entries, separated by commas.
 */
public class JComboCheckBox<T> extends JComboBox<CheckableItem<T>> {

	/**
	 * Set by a toggle so that the list's own close request right after it is ignored.
	 */
	private boolean keepPopupOpen = false;

	public JComboCheckBox() {
		super();
		// arrow keys then only move the highlight in the open list instead of picking entries
		putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		setRenderer(new CheckBoxRenderer());
	}

	@Override
	public void setSelectedItem(Object anObject) {
		// Only a user pick while the list is open toggles an entry. Programmatic calls, arrow-key
		// moves and values that are not CheckableItem fall through to the plain selection at the
		// end.
		if (isPopupVisible() && anObject instanceof CheckableItem && isPick(EventQueue.getCurrentEvent())) {
			CheckableItem<?> item = (CheckableItem<?>) anObject;
			item.selected = !item.selected;
			keepPopupOpen = true;
			// The flag is cleared on the next turn of the event queue, so at most the close
			// request raised while handling this pick is ignored, even if none comes.
			SwingUtilities.invokeLater(() -> keepPopupOpen = false);
			if (anObject == getSelectedItem()) {
				// JComboBox reports no item change for the entry that is already selected
				fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, anObject, ItemEvent.SELECTED));
			}
			// Still selects the entry, so getSelectedItem follows the last pick; for a different
			// entry this fires the usual item events.
			super.setSelectedItem(anObject);
			// When the UI's first accessible child is a ComboPopup, its list is repainted, because
			// the toggle changes no model data that would repaint it on its own.
			Object popup = getUI().getAccessibleChild(this, 0);
			if (popup instanceof ComboPopup) {
				((ComboPopup) popup).getList().repaint();
			}
			repaint();
			return;
		}
		super.setSelectedItem(anObject);
	}

	/**
	 * A pick is a mouse click in the list or Enter/Space; paging keys only move the selection.
	 */
	private static boolean isPick(AWTEvent e) {
		if (e instanceof MouseEvent) {
			return true;
		}
		if (e instanceof KeyEvent) {
			int code = ((KeyEvent) e).getKeyCode();
			return code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE;
		}
		return false;
	}

	@Override
	public void setPopupVisible(boolean v) {
		// A close request while the flag is set is dropped and the flag is cleared, so only one
		// close is suppressed; open requests always pass.
		if (!v && keepPopupOpen) {
			keepPopupOpen = false;
			return;
		}
		super.setPopupVisible(v);
	}

	/**
	 * Rows are check boxes; the closed box (index -1) lists the texts of all checked entries.
	 */
	private class CheckBoxRenderer implements ListCellRenderer<CheckableItem<T>> {

		private final JCheckBox check = new JCheckBox();
		private final JLabel label = new JLabel();

		@Override
		public Component getListCellRendererComponent(JList<? extends CheckableItem<T>> list, CheckableItem<T> value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Index -1 is the closed box's own display. For example, items A (checked), B and C
			// (checked) give "A, C" in model order, and no checked item gives an empty label.
			if (index < 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < getItemCount(); i++) {
					CheckableItem<T> item = getItemAt(i);
					if (item != null && item.selected) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(SimpleTextRenderer.getText(item));
					}
				}
				label.setText(sb.toString());
				label.setFont(getFont());
				label.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
				return label;
			}
			check.setText(SimpleTextRenderer.getText(value));
			// A single check box is reused for every row; a null value shows unchecked with empty
			// text.
			check.setSelected(value != null && value.selected);
			check.setFont(getFont());
			check.setOpaque(true);
			check.setBackground(isSelected ? THEMIS.COLOR_LIST_SELECTION_BG : THEMIS.COLOR_LIST_BG);
			check.setForeground(isSelected ? THEMIS.COLOR_LIST_SELECTION_FG : THEMIS.COLOR_LIST_FG);
			return check;
		}
	}
}
