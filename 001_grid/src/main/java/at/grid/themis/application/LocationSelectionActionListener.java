/*
 * Action listener tied to a location: one constructor keeps a CmsLocation, the other clears it and
 * keeps only the id of a basic element. It captures the application singleton and its current
 * project when constructed.
 */
package at.grid.themis.application;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LocationSelectionActionListener implements ActionListener {
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    CmsLocation loc;
    long idLoc;

    public LocationSelectionActionListener(CmsLocation loc, SimpleGeometry geo) {
        this.loc = loc;
    }

    /**
     * Sets loc to null, so only idLoc identifies the location for this instance.
     */
    public LocationSelectionActionListener(CmsBasicElement be) {
        this.loc = null;
        this.idLoc = be.getId();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
