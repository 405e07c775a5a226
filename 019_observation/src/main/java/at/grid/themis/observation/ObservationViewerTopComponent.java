/*
 * Shows the change history of one observation as a vertical stack of ObservationHistoryPanel
 * entries, rebuilt whenever an action reported through ThemisActionProvider changes which
 * observation matters. onAction maps each relevant action to an observation id, or to -1 when
 * nothing should be shown. addObservationHistoryPanel then either loads that observation and its
 * history elements or falls back to reset. The loaded observation, the panels inside panelHistory
 * and the parallel list historyPanelCollection are shared state that both paths clear together, so
 * they stay in step.
 */
package at.grid.themis.observation;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Observation Viewer displays the history of a single observation.
 * Formatting of panels containing the observation history is done in ObservationHistoryPanel
 */
@TopComponent.Description(
        preferredID = "ObservationViewerTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class ObservationViewerTopComponent extends TopComponent implements ThemisActionListener { 
    /**
     * The application, project and settings are looked up once when the component is built, so
     * every later call in this class works on the instances present at construction.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
      
    /**
     * Holds the same panels that are added to panelHistory, in load order; both are cleared
     * together in reset and before each rebuild.
     */
    ArrayList<ObservationHistoryPanel> historyPanelCollection = new ArrayList<ObservationHistoryPanel>();
    CmsObservation observation;
    ArrayList<UploadItem> uploads;

    ArrayList<CmsBasicElement> obsTypes = new ArrayList<CmsBasicElement>();

    public ObservationViewerTopComponent() {
        
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " +this.getClass().getName() + " ...");
        THEMIS.getLicense();
        initComponents();
        setName(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("CTL_ObservationViewerTopComponent"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("HINT_ObservationViewerTopComponent"));
        // Disables closing for this window, so the viewer stays in the window system.
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        
        // From here on the provider can call onAction; registration comes after initComponents so
        // that panelHistory exists before the first action arrives.
        ThemisActionProvider.getInstance().register(this);        
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " +this.getClass().getName() + " - Version "+ ThemisProject.VERSION);
    }
    
    
    public void onAction(ThemisAction action) {
         if (action.is(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED)) {
            // Only the first selected id is shown; with no selection -1 is passed, which makes
            // addObservationHistoryPanel fall through to reset.
            ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
            if (ids.isEmpty()) {
                addObservationHistoryPanel(-1);
            } else {
                addObservationHistoryPanel(ids.get(0));
            }
        } else if (action.is(ThemisAction.OBSERVATION_SAVED)) {
            
            // The id carried by the save action is reloaded, so the freshly saved history appears.
            addObservationHistoryPanel(action.getId());
        } else if (action.is(ThemisAction.LOCATION_SELECTED) || action.is(ThemisAction.LOCATION_SELECTED_IN_LIST)) {    // no observations are shown for the selected location
            addObservationHistoryPanel(-1);
        } else if (action.is(ThemisAction.PROJECT_OPENED)) {                                                         // close viewer on new project
            reset();
        }  else if (action.is(ThemisAction.EVENT_SET_AS_CURRENT)) {                                                    // no observations shown on change event, new table rendering
            addObservationHistoryPanel(-1);
        }  else if (action.is(ThemisAction.SETTINGS_CHANGED)) {                                                    // no observations shown on settings change, new table rendering
            addObservationHistoryPanel(-1);
        }
        
    }  

    private void reset() {
        observation = null;
        uploads = null;   
        panelHistory.removeAll();
        historyPanelCollection.clear();
        repaint();
    }
    
    private void addObservationHistoryPanel(long observationId) {
        
        CmsUser user = project.getUser();

        // Negative ids, such as the -1 used by onAction, and a missing user both lead to reset in
        // the else branch. The old panels are removed only after this check, so a valid id always
        // starts from an empty stack.
        if (observationId>=0 && user != null) {
            panelHistory.removeAll();
            historyPanelCollection.clear();

            // If loading yields null, the method returns with the stack already emptied and the
            // observation field set to null.
            observation = (CmsObservation) project.loadElement(observationId, user);
            
            if(observation==null) {
                // element is not found 
                return;
            }
                                   
            // Ids of the history elements linked through the "histories" relation; each one
            // becomes one panel.
            List<Long> historyIds = observation.getRelationAttribute("histories").getElementIds(false);
            
            boolean first = true;
            CmsElement history = null;
            CmsElement previousHistory = null;
            
            for (int ii=0; ii<historyIds.size(); ii++) {
                
                // Keeps the history from the previous iteration so the description can be built
                // against it; on the first iteration it is null.
                previousHistory = history;
                long historyId = historyIds.get(ii);               
                history = project.loadElement(historyId, user);
                               
                first=false;
                
                ObservationHistoryPanel hpanel = new ObservationHistoryPanel();
                CmsEvent event = project.getCurrentEvent();
                // The panel is flagged when the history's linked event is the project's current
                // event; with no current event, no panel is flagged.
                if (event != null && event.getId() == history.getRelationAttribute("event").getFirstElementId()) {
                    hpanel.setAsCurrentEvent(true);
                }
                
                hpanel.setObservationHistoryId(history.getId());
                
                String title = history.getRelationAttribute("event").getFirstElementTitle();

                // shorten long titles but keep their last 13 characters
                if (title.length()>30) {
                    // Titles longer than 30 characters keep their last 13 characters. A
                    // 40-character title splits into 27 + 13, and since 27 exceeds 25 it becomes
                    // the first 25 characters, " ... " and the last 13, 43 characters in all. A
                    // 35-character title splits into 22 + 13 and is simply rejoined with a space,
                    // giving 36 characters.
                    String temp = title.substring(title.length()-13,title.length());
                    title= title.substring(0,title.length()-13);                    
                    if (title.length()>25) {
                        title=title.substring(0,25) + " ... " + temp;
                    } else {
                        title = title + " " +temp;
                    }
                    
                }
                // A raw event title ending in two spaces gets the localized text stored under the
                // eventLocked key appended after the possibly shortened title.
                if (history.getRelationAttribute("event").getFirstElementTitle().endsWith("  ")) {
                    title = title  + ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationViewerTopComponent.eventLocked.text");
                                 
                
                }
                
                hpanel.setEventTitle(title);
                
                // The history is cast to CmsHistory and rendered with the preceding history passed
                // in, which is null for the first entry.
                hpanel.setDescription(((CmsHistory)history).toString("","\n",((CmsHistory)previousHistory)));
                                
                hpanel.validate();
                // Inserting at index 0 puts each later history above the earlier ones, so the last
                // id of the relation ends up at the top of the stack.
                panelHistory.add(hpanel,0);
                historyPanelCollection.add(hpanel);
            }
            
            // The panels were added after the last layout pass, so revalidate and repaint are
            // needed for the new stack to appear.
            panelHistory.revalidate();
            panelHistory.repaint();
        } else {
            reset();
        }
        
    }
    

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblEventName = new JLabel();
        panelScroll = new JScrollPane();
        panelHistory = new JPanel();

        // Width is capped at 600, while the height maximum is left effectively unbounded.
        setMaximumSize(new Dimension(600, 32767));
        setMinimumSize(new Dimension(10, 0));
        setPreferredSize(new Dimension(300, 598));

        lblEventName.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(lblEventName, NbBundle.getMessage(ObservationViewerTopComponent.class, "ObservationViewerTopComponent.lblEventName.text")); // NOI18N

        panelScroll.setBorder(null);
        panelScroll.setMinimumSize(null);
        panelScroll.setPreferredSize(new Dimension(300, 0));
        // One scroll unit moves 16 pixels instead of the small default, so the stack scrolls at a
        // usable speed.
        panelScroll.getVerticalScrollBar().setUnitIncrement(16);

        panelHistory.setAutoscrolls(true);
        // BoxLayout along the y axis stacks the history panels top to bottom in child order.
        panelHistory.setLayout(new BoxLayout(panelHistory, BoxLayout.Y_AXIS));
        panelScroll.setViewportView(panelHistory);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label sits above the scroll pane, with a 6-pixel gap at the left and top; the scroll
        // pane stretches in both directions while the label keeps its preferred size.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelScroll, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblEventName)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(lblEventName)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelScroll, GroupLayout.DEFAULT_SIZE, 556, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
    
    @Override
    public void componentOpened() {
        
    }
    
    @Override
    public void componentClosed() {
        
    }
    
    /**
     * Persists only a version marker; no viewer state is written.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");        
    }
    
    void readProperties(Properties p) {
        String version = p.getProperty("version");
        
    }
    // <editor-fold defaultstate="collapsed" desc="Variables declaration">//GEN-BEGIN:variables
    // Variables declaration - do not modify                     
    private JLabel lblEventName;
    private JPanel panelHistory;
    private JScrollPane panelScroll;
    // End of variables declaration//GEN-END:variables
}
