/*
 * Shows the change history of one observation as HTML in an embedded JavaFX web view, inside a
 * NetBeans window whose closing is disabled. At construction the component registers with
 * ThemisActionProvider. It then reacts to selection, settings, save and project open or close
 * actions by calling populate with an observation id, or with -1 to clear the view. populate loads
 * the observation and its history elements and renders each history against the one before it. It
 * hands the assembled text to the JavaFX thread, where a fresh WebView replaces the panel's scene;
 * opening the window triggers the same refresh from the current selection.
 */
package at.grid.themis.application.observation;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.GroupLayout;

import org.openide.windows.TopComponent;

/**
 * Top component which displays the history of the selected observation.
 */
@TopComponent.Description(
    preferredID = "ObservationViewerTopComponent",
    persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class ObservationViewerTopComponent extends TopComponent implements ThemisActionListener {

  /**
   * The project is read once when the component is built; onAction, populate and componentOpened
   * use this reference for the selection, the user and element loading.
   */
  ThemisApplication app = ThemisApplication.getInstance();
  ThemisProject project = app.getProject();

  /**
   * Embedded JavaFX host whose scene is replaced on every populate call.
   */
  final JFXPanel jfx;

  public ObservationViewerTopComponent() {

    ThemisApplication.getInstance().getProject().getLogger().info("initialising "+this.getClass().getName()+" ...");
    THEMIS.getLicense();

    initComponents();
    setName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("CTL_ObservationViewerTopComponent"));
    setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("HINT_ObservationViewerTopComponent"));
    putClientProperty(
            "netbeans.winsys.tc.closing_disabled", 
            java.lang.Boolean.TRUE);

    ThemisActionProvider.getInstance().register(this);
    
    // Replaces the GroupLayout set by initComponents, so only the JFXPanel fills the component,
    // while the size limits set there remain.
    setLayout(new BorderLayout());
    jfx = new JFXPanel();
    add(jfx, BorderLayout.CENTER);    

    ThemisApplication.getInstance().getProject().getLogger().info("... done initialising "+this.getClass().getName()+" - Version "+ThemisProject.VERSION);

  }

  @Override
  public void onAction(ThemisAction action) {
    
    // Selection-type actions show the first selected observation, a save shows the saved element's
    // id, and project open or close clears the view; any other action is ignored.
    switch (action.getAction()) {
      case ThemisAction.EVENT_SET_AS_CURRENT_ID: case ThemisAction.SELECTION_CHANGED_ID: case ThemisAction.SETTINGS_CHANGED_ID:
        ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
        if (ids.isEmpty()) {
          populate(-1);
        } else {
          populate(ids.get(0));          
        }
        break;
      case ThemisAction.LOCATION_OBSERVATION_SAVED_ID:        
        populate(action.getId());
        break;
      case ThemisAction.PROJECT_OPENED_ID: case ThemisAction.PROJECT_CLOSED_ID: 
        populate(-1);
        break;
    }    
    
  }
  
  /**
   * An id of zero or below, or no current user, leaves text empty, so a blank page is shown; an id
   * that does not load as a CmsObservation returns early and keeps the previous page.
   */
  private void populate(long observationId) {
    
    StringBuilder sb;
    String title, text="", change, temp;
    CmsUser user = project.getUser();
    
    if (observationId > 0 && user != null) {
      CmsElement e = project.loadElement(observationId, user);
      if (e instanceof CmsObservation) {
        CmsObservation observation = (CmsObservation) e;

        if (observation == null) {
          return;
        }

        List<Long> historyIds = observation.getRelationAttribute("histories").getElementIds(false);
        CmsElement history = null, previousHistory = null;
        long historyId;
        // Each history's block is prepended to text, so the last id in the list appears at the
        // top; previousHistory is the one before it in list order, and null for the first.
        for (int ii = 0; ii < historyIds.size(); ii++) {
          sb = new StringBuilder();
          previousHistory = history;
          historyId = historyIds.get(ii);
          history = project.loadElement(historyId, user);
          title = history.getRelationAttribute("event").getFirstElementTitle();
          // Long event titles keep their last 13 characters: a 50-character title becomes its
          // first 25 characters, " ... " and the last 13 (43 in all), while a 35-character title
          // becomes its first 22 characters, a space and the last 13.
          if (title.length() > 30) {
            temp = title.substring(title.length() - 13, title.length());
            title = title.substring(0, title.length() - 13);
            if (title.length() > 25) {
              title = title.substring(0, 25) + " ... " + temp;
            } else {
              title = title + " " + temp;
            }
          }

          // A raw event title ending in two spaces gets the eventLocked bundle text appended.
          if (history.getRelationAttribute("event").getFirstElementTitle().endsWith("  ")) {
            title += ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationViewerTopComponent.eventLocked.text");
          }

          sb.append("<h2>").append(title).append("</h2>");
          // The change text comes from CmsHistory.toString against previousHistory, with "<br>" as
          // the second argument; an empty result shows the project's no-change text instead.
          change = ((CmsHistory) history).toString("", "<br>", (CmsHistory) previousHistory);
          sb.append("".equals(change) ? project.getResourceText("text.history-no-change") : change);

          text = sb.toString() + text;

        }

      } else {
        return;
      }
    }
    
    // Copied into an effectively final local so the lambda can capture it.
    String displayText = text;
      // WebView must be created on the JavaFX application thread; each call builds a new view and
      // scene rather than reusing the old ones.
      Platform.runLater(()-> {
      // This method is invoked on the JavaFX thread
      WebView webView = new WebView();
      webView.getEngine().loadContent(displayText);
      jfx.setScene(new Scene(webView));
    });
    
  }

  /**
   * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content
   * of this method is always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    // Caps the window at 600 pixels wide.
    setMaximumSize(new Dimension(600, 32767));
    setMinimumSize(new Dimension(10, 0));
    setPreferredSize(new Dimension(300, 598));

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 321, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 598, Short.MAX_VALUE)
    );
  }// </editor-fold>//GEN-END:initComponents

  @Override
  public void componentOpened() {

    // Same refresh as a selection change, so the window shows the current selection as soon as it
    // opens.
    ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
    if (ids.isEmpty()) {
      populate(-1);
    } else {
      populate(ids.get(0));
    }
    
  }

  @Override
  public void componentClosed() {
    
  }

  /**
   * Stores a version marker with the window's persisted state.
   */
  void writeProperties(Properties p) {
    p.setProperty("version", "1.0");
  }

  void readProperties(Properties p) {
    p.getProperty("version");
  }

}
