/*
 * TemplateManager subclass with no members of its own; its constructor only forwards the
 * application and project to the superclass.
 */
package at.grid.themis.ontology.template;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

public class TemplateXlsFile extends TemplateManager
{
    public TemplateXlsFile(ThemisApplication application, ThemisProject project)
    {
        super(application, project);
    }

}
