/*
 * Wraps a FilterPanel in a NetBeans window that the window system always persists and that the
 * user cannot close. The constructor logs its start and end through the current project's logger
 * and reads the name and tooltip from the package Bundle resource. It then puts the panel in the
 * centre so the panel fills the window.
 */
package at.grid.themis.application.filter;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;

/**
 * Top component hosting the filter panel (ribbon "Filter", opened minimised with a project).
 */
@TopComponent.Description(
    preferredID = "FilterNewTopComponent",
    persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class FilterNewTopComponent extends TopComponent
{

  /**
   * Created once in the constructor and kept for the lifetime of the window.
   */
  FilterPanel panel;

  public FilterNewTopComponent()
  {
    ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
    THEMIS.getLicense();
    setLayout(new BorderLayout());
    setName(ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle").getString("CTL_FilterNewTopComponent"));
    setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle").getString("HINT_FilterNewTopComponent"));
    putClientProperty(TopComponent.PROP_CLOSING_DISABLED, true);

    // The panel registers itself with the action provider and follows project open/close itself.
    panel = new FilterPanel();
    add(panel, BorderLayout.CENTER);
    ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
  }

  /**
   * Persists only a format version; no filter state is written.
   */
  void writeProperties(java.util.Properties p)
  {
    p.setProperty("version", "1.0");
  }

  void readProperties(java.util.Properties p)
  {
    p.getProperty("version");
  }
}
