/*
 * Wraps the observation list panel in a NetBeans window that is always persisted and has its close
 * button disabled. The constructor logs its start and end, calls THEMIS.getLicense before building
 * anything, and reads its title and tooltip from the package Bundle. It then adds an
 * ObservationListPanel that receives this window and false.
 */
package at.grid.themis.application.observation;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;

/**
 * Top component hosting the observation list panel.
 */
@TopComponent.Description(
    preferredID = "ObservationListTopComponent",
    persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class ObservationListTopComponent extends TopComponent
{

  ObservationListPanel panel;

  public ObservationListTopComponent()
  {
    ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
    THEMIS.getLicense();
    initComponents();
    setName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("CTL_ObservationListTopComponent"));
    setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("HINT_ObservationListTopComponent"));
    putClientProperty(TopComponent.PROP_CLOSING_DISABLED, true);

    // initComponents must run first, because the BorderLayout it installs is what lets the panel
    // added at CENTER fill the whole window.
    panel = new ObservationListPanel(this, false);
    add(panel, BorderLayout.CENTER);
    ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);


  }

  @SuppressWarnings("unchecked")
  private void initComponents()
  {
    setLayout(new BorderLayout());
  }

  @Override
  public void componentOpened()
  {
  }

  @Override
  public void componentClosed()
  {
  }

  void writeProperties(java.util.Properties p)
  {
    // Only a fixed version marker is persisted here; no panel state is saved.
    p.setProperty("version", "1.0");
  }

  void readProperties(java.util.Properties p)
  {
    p.getProperty("version");
  }
}
