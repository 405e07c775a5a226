/*
 * Defines system-wide settings that add nothing to ThemisSettings and only pass the application
 * and project to its constructor.
 */
package at.grid.themis.ontology.settings;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

/**
 * Systemweite Standard-Einstellungen für diese Themis-Instanz.
 */
public class ThemisSystemSettings extends ThemisSettings {

    public ThemisSystemSettings(ThemisApplication app, ThemisProject project) {
        super(app, project);
    }
}
