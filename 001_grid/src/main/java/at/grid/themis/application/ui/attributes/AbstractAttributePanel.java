/*
 * Base Swing panel for editing the attributes of one CMS element. Subclasses fill their controls
 * from the element in populate() and write them back in apply(). The shared fields hold the
 * application's settings and project, read once when the panel is built, plus the element and
 * flags for photo use, edit permission and pending changes. Subclasses are expected to set changed
 * themselves.
 */
package at.grid.themis.application.ui.attributes;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

public abstract class AbstractAttributePanel extends JPanel {

    /**
     * Field initializers run before the constructor body, so app, settings and project are already
     * set when a subclass constructor calls populate().
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisSettings settings = app.getSettings();
    ThemisProject project = app.getProject();
    CmsElement element;
    boolean fotoDisabled = false;
    /**
     * Editing starts out disabled, so a panel is read-only until setAllowEdit(true) is called.
     */
    boolean allowEdit = false;
    boolean changed = false;

    public AbstractAttributePanel(CmsElement element) {
        this.element = element;
        setLayout(new GridBagLayout());
    }

    public abstract void populate();

    public abstract void apply();

    public void setFotoDisabled() {
        this.fotoDisabled = true;
    }

    public void setAllowEdit(boolean flg) {
        this.allowEdit = flg;
    }

    public boolean isChanged() {
        return changed;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        setLayout(new java.awt.GridBagLayout());
    }// </editor-fold>//GEN-END:initComponents

}
