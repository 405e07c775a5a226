/*
 * Puts an attribute editor panel for one element into a dialog with save and cancel buttons. The
 * panel is populated before the buttons are added, and it is handed to the base dialog through
 * getMainPanel.
 */
package at.grid.themis.ontology.javafx.attributepanel;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.javafx.JavaFxDialog;

import javafx.scene.Node;

public class ThemisAttributeFxDialog extends JavaFxDialog {

  ThemisAttributeFxPanel panel;

  public ThemisAttributeFxDialog(CmsElement ele) {
    panel = new ThemisAttributeFxPanel(ele);
    panel.populate();
    addSaveButton("Speichern");
    addCancelButton("Abbrechen");
  }

  @Override
  protected Node getMainPanel() {
    return panel;
  }
}
