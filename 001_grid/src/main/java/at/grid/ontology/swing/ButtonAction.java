/*
 * Swing action that forwards a button press to its CMS element's actionButton method, passing the
 * code it was created with.
 */
package at.grid.ontology.swing;

import at.grid.cms.element.CmsElement;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ButtonAction extends AbstractAction {

    CmsElement parent;
    String code;

    public ButtonAction(CmsElement parent, String code) {
        this.parent = parent;
        this.code = code;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        parent.actionButton(code);
    }
}
