/*
 * Basic CMS element that also acts as a Swing ActionListener; each constructor passes straight to
 * the base class, and incoming action events are relayed to a single listener that can be set
 * later.
 */
package at.grid.ontology.swing;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CmsBasicElementSwing extends CmsBasicElement implements ActionListener {

	private ActionListener listener;

	public CmsBasicElementSwing(ResultSet rs) throws SQLException {
		super(rs);
	}

	public CmsBasicElementSwing(DataRecord rec) {
		super(rec);
	}

	public CmsBasicElementSwing(long id, String title) {
		super(id, title);
	}

	public CmsBasicElementSwing(CmsElementSummary e) {
		super(e);
	}

	public CmsBasicElementSwing(CmsElement e) {
		super(e);
	}


	public void setActionListener(ActionListener l) {
		listener = l;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Events that arrive before a listener is set, or after it is set to null, are dropped
		// without effect.
		if (listener != null) {
			listener.actionPerformed(e);
		}
	}

}
