/*
 * Shows the change history of one observation as HTML in an embedded JavaFX WebView. The window
 * registers with ThemisActionProvider, so onAction receives application actions; selection changes
 * and saved observations lead to populate. populate loads the observation, walks its history
 * entries from newest to oldest and renders a heading plus the change text for each. The page is
 * built on the calling thread and handed to the JavaFX thread with Platform.runLater.
 * componentOpened repeats the selection lookup so the view is filled when the window opens.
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
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import org.openide.windows.TopComponent;

/**
 * Top component showing the change history of the selected observation.
 */
@TopComponent.Description(
    preferredID = "ObservationViewerTopComponent",
    persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class ObservationViewerTopComponent extends TopComponent implements ThemisActionListener
{

  ThemisApplication app = ThemisApplication.getInstance();

  ThemisProject project = app.getProject();

  /**
   * Observation currently shown; populate sets it and reset clears it.
   */
  CmsObservation observation;

  final JFXPanel jfx;

  public ObservationViewerTopComponent()
  {
    ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
    THEMIS.getLicense();
    initComponents();
    setName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("CTL_ObservationViewerTopComponent"));
    setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("HINT_ObservationViewerTopComponent"));

    putClientProperty(TopComponent.PROP_CLOSING_DISABLED, true);

    // Registration makes this window receive an onAction call for each action the provider
    // dispatches.
    ThemisActionProvider.getInstance().register(this);

    // Replaces the GroupLayout installed by initComponents, so the JavaFX panel added at CENTER
    // takes all the space.
    setLayout(new BorderLayout());
    jfx = new JFXPanel();
    add(jfx, BorderLayout.CENTER);

    ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);

  }

  @Override
  public void onAction(ThemisAction action)
  {
    if (action.is(ThemisAction.SELECTION_CHANGED))
    {
      // Only the first selected observation is shown; with nothing selected, -1 makes populate
      // return at once.
      ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
      if (ids.isEmpty())
      {

        populate(-1);
      } else
      {
        populate(ids.get(0));
      }
    } else if (action.is(ThemisAction.LOCATION_OBSERVATION_SAVED))
    {
      // After a save, the action's id names the observation to show, whatever the selection is.
      populate(action.getId());
    } else if (action.is(ThemisAction.SELECTION_CHANGED) || action.is(ThemisAction.SELECTION_CHANGED))
    {
      populate(-1);
    } else if (action.is(ThemisAction.PROJECT_OPENED))
    {
      reset();
    } else if (action.is(ThemisAction.EVENT_SET_AS_CURRENT))
    {
      populate(-1);
    } else if (action.is(ThemisAction.SETTINGS_CHANGED))
    {
      populate(-1);
    }
  }

  private void reset()
  {
    observation = null;
    repaint();
  }

  private void populate(long observationId)
  {

    StringBuilder sb = new StringBuilder();

    // A negative id leaves the page as it is, because no new content is loaded into the WebView.
    if (observationId < 0)
    {
      return;
    }
    CmsUser user = project.getUser();
    // Without a user, reset clears the stored observation; an element of another type returns
    // early and keeps the previous observation.
    if (observationId >= 0 && user != null)
    {
      CmsElement e = project.loadElement(observationId, user);
      if (!(e instanceof CmsObservation))
      {
        return;
      }

      observation = (CmsObservation) e;
    } else
    {
      reset();
      return;
    }

    if (observation == null)
    {
      return;
    }

    // Ids of the related history entries, in the order the relation returns them; the loop below
    // reads them from the end.
    List<Long> historyIds = observation.getRelationAttribute("histories").getElementIds(false);

    CmsElement history = null;
    CmsElement previousHistory = null;
    // newest history entry first, each compared with the one shown before it
    for (int ii = historyIds.size() - 1; ii >= 0; ii--)
    {
      // previousHistory holds the entry handled in the previous pass, which is the next newer one;
      // it is null for the newest entry.
      previousHistory = history;
      long historyId = historyIds.get(ii);
      history = project.loadElement(historyId, user);

      String title = history.getRelationAttribute("event").getFirstElementTitle();
      // Long titles keep their last 13 characters. A 40-character title splits into 27 leading
      // characters, which are cut to 25, plus " ... " and the 13-character tail, giving 43
      // characters; a 35-character title gives 22 + " " + 13 = 36. Titles of up to 30 characters
      // are kept whole.
      if (title.length() > 30)
      {
        String temp = title.substring(title.length() - 13, title.length());
        title = title.substring(0, title.length() - 13);
        if (title.length() > 25)
        {
          title = title.substring(0, 25) + " ... " + temp;
        } else
        {
          title = title + " " + temp;
        }
      }
      // Escaped after shortening, so the cuts above can never split an entity such as "&amp;".
      title = escapeHtml(title);
      // A raw event title that ends in two spaces adds the localized locked note after the escaped
      // heading text.
      if (history.getRelationAttribute("event").getFirstElementTitle().endsWith("  "))
      {
        title = title + (ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationViewerTopComponent.eventLocked.text"));
      }
      sb.append("<h2>").append(title).append("</h2>");      
      // The entry's own toString compares it with previousHistory and joins lines with <br>; an
      // empty result is replaced by the localized no-change text.
      String change = ((CmsHistory)history).toString("", "<br>",(CmsHistory)previousHistory);
      sb.append("".equals(change) ? project.getResourceText("text.history-no-change") : change);
    }

    // A WebView must be created and changed on the JavaFX application thread. sb is not modified
    // after this point, so the lambda can read it later. Each call builds a fresh WebView and
    // Scene with JavaScript off, replacing the previous page.
    Platform.runLater(() ->
    {
      WebView webView = new WebView();
      webView.getEngine().setJavaScriptEnabled(false);
      webView.getEngine().loadContent(sb.toString());
      jfx.setScene(new Scene(webView));
    });

  }

  /**
   * Replaces the five HTML-special characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String text)
  {
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray())
    {
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  @SuppressWarnings("unchecked")
  private void initComponents()
  {

    // Size hints for the window manager; the width can grow to at most 600 pixels.
    setMaximumSize(new Dimension(600, 32767)); 
    setMinimumSize(new Dimension(10, 0));
    setPreferredSize(new Dimension(300, 598));

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGap(0, 321, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGap(0, 598, Short.MAX_VALUE)
    );
  }

  @Override
  public void componentOpened()
  {

    // Same lookup as for SELECTION_CHANGED, so an opened window shows the first selected
    // observation.
    ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
    if (ids.isEmpty())
    {
      populate(-1);
    } else
    {
      populate(ids.get(0));
    }
  }

  @Override
  public void componentClosed()
  {
  }

  void writeProperties(java.util.Properties p)
  {
    p.setProperty("version", "1.0");
  }

  void readProperties(java.util.Properties p)
  {
    p.getProperty("version");
  }
}
