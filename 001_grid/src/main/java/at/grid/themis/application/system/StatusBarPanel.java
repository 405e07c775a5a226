/*
 * Single status-bar panel that shows the signed-in user, the filter state, the selected event and
 * the project title in one row. The constructor builds the labels, sets the no-project text and
 * registers the panel as a ThemisActionListener, so onAction updates the labels when the
 * application reports numeric action codes. All values are read from the ThemisApplication
 * instance at the time of each action. Clicking the filter label reapplies an empty filter or
 * clears a non-empty one.
 */
package at.grid.themis.application.system;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.filter.ThemisFilter;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Custom JPanel to display information in the proper position of Status Bar.
 */
public class StatusBarPanel extends JPanel implements ThemisActionListener {

    /**
     * Panel singleton
     */
    private final static StatusBarPanel instance = new StatusBarPanel();
    
    /**
     * Bundle to localize the StatusBarLine panel.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/system/Bundle");

    private static final int ACTION_NONE = -1;
    private static final int ACTION_OPEN_PROJECT = 0;
    private static final int ACTION_SEL_EVENT = 1;
    
    /**
     * Private constructor for singleton
     */
    private StatusBarPanel() {
        // Labels must exist before the following lines set their text and visibility.
        initComponents();
        // Until a project action arrives, the panel shows the no-project text and hides the event
        // label.
        this.lblProject.setText(bundle.getString("StatusBar.noProject.text"));
        this.lblEvent.setVisible(false);        
        // Registration happens once, because the constructor runs only for the static instance.
        ThemisActionProvider.getInstance().register(this);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void onAction(ThemisAction action) {
        // Codes not listed fall to the default branch and leave the panel unchanged.
        switch (action.getAction()) {
            case 1: // refresh username
                setUsername();
                break;
            case 302: // event selection changed
                setEvent();
                break;
            case 1100:
            case 1107: // project opened or changed
                ThemisProject p = ThemisApplication.getInstance().getProject();        
                setEvent();
                // A closed project gives an empty title here, not the no-project text used at
                // start and on reset.
                this.lblProject.setText(p.isOpen() ? p.getProjectElement().getTitle() : "");
                setUsername();
                break;
            case 1101: // reset statusBar panel
                // Reset hides the event label again; a later call to setEvent makes it visible.
                this.lblEvent.setVisible(false);
                this.lblProject.setText(bundle.getString("StatusBar.noProject.text"));
                setUsername();
                break;
            case 1110: // set status of filter
                ThemisFilter filter = ThemisApplication.getInstance().getFilter();
                // The label reflects isEmpty2, while the click handler decides with isEmpty.
                if (filter.isEmpty2()) {
                    // These texts are literals, not bundle entries, so they stay the same in every
                    // locale.
                    this.lblFilter.setText("kein Filter");
                    this.lblFilter.setBackground(Color.LIGHT_GRAY);
                    this.lblFilter.setForeground(Color.DARK_GRAY);
                    // JLabel paints its background only when opaque, so the grey background is not
                    // drawn while the red one in the active case is.
                    this.lblFilter.setOpaque(false);
                } else {
                    this.lblFilter.setText("FILTER AKTIV");
                    this.lblFilter.setBackground(Color.RED);
                    this.lblFilter.setForeground(Color.WHITE);
                    this.lblFilter.setOpaque(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Internal function: Return JComponent of this StatusLineElementProvider
     */
    JComponent getComponent() {
        // StatusBarLine places this panel into the status line through this method.
        return this;
    }

    /**
     * Sets current event in statusBar panel. 
     */
    public void setEvent() {
        // A null current event shows the no-event text instead of a title.
        CmsEvent event = ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEvent();
        if (event == null) {
            this.lblEvent.setText(bundle.getString("StatusBar.noEvent.text"));
        } else {
            this.lblEvent.setText(event.getTitle());
        }
        // Visibility is set in both branches, undoing the hiding done on reset.
        this.lblEvent.setVisible(true);
    }
    
    /**
     * Sets event title in statusBar panel. 
     * @param eventTitle 
     */
    public void setEventTitle(String eventTitle) {
        // Only the text changes; a hidden event label stays hidden.
        this.lblEvent.setText(eventTitle);
    }
    
    /**
     * Sets current username.
     */
    public void setUsername() {
        // Without an open project the username label is blanked.
        if (ThemisApplication.getInstance().getProject().isOpen()) {
            String u = ThemisApplication.getInstance().getProject().getUser().getUsername();
            lblUsername.setText(u);
        } else {
            lblUsername.setText("");
        }
    }

    /**
     * Initialize components for the JPanel
     */
    private void initComponents() {

        lblUsername1 = new javax.swing.JLabel();
        lblUsername = new javax.swing.JLabel();
        sepProject2 = new javax.swing.JSeparator();
        lblFilter = new javax.swing.JLabel();
        sepProject1 = new javax.swing.JSeparator();
        lblEvent = new javax.swing.JLabel();
        sepProject = new javax.swing.JSeparator();
        lblProject = new javax.swing.JLabel();

        // Components are added in display order, left to right; later constraints fix gridy to 0
        // so all stay on the same row.
        setLayout(new java.awt.GridBagLayout());

        lblUsername1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Mnemonics.setLocalizedText takes the text from the bundle and strips any ampersand
        // mnemonic marker.
        org.openide.awt.Mnemonics.setLocalizedText(lblUsername1, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblUsername1.text")); // NOI18N
        lblUsername1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblUsername1, gridBagConstraints);

        lblUsername.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblUsername.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblUsername, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblUsername.text")); // NOI18N
        lblUsername.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblUsername, gridBagConstraints);

        sepProject2.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sepProject2.setPreferredSize(new java.awt.Dimension(1, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(sepProject2, gridBagConstraints);

        lblFilter.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblFilter.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblFilter, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblFilter.text")); // NOI18N
        lblFilter.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblFilter.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblFilterMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The extra horizontal padding widens the coloured area shown when a filter is active.
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblFilter, gridBagConstraints);

        sepProject1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sepProject1.setPreferredSize(new java.awt.Dimension(1, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(sepProject1, gridBagConstraints);

        lblEvent.setFont(THEMIS.fontLabel);
        // getResource returns null for a missing image, and ImageIcon then throws, so this path
        // must exist on the classpath.
        lblEvent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_viewEvent.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblEvent, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblEvent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblEvent, gridBagConstraints);

        sepProject.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sepProject.setPreferredSize(new java.awt.Dimension(1, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(sepProject, gridBagConstraints);

        lblProject.setFont(THEMIS.fontLabel);
        lblProject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showProjectInfo.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblProject, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblProject.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblProject, gridBagConstraints);
    }

    private void lblFilterMouseClicked(MouseEvent evt) {
        ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        // An empty filter is reapplied; otherwise every filter is cleared, passing this panel as
        // the second argument.
        if (filter.isEmpty()) {
            filter.reapply();
        } else {
            ThemisApplication.getInstance().getFilter().clearAll(true, this);
        }
    }

    // Variables declaration
    private javax.swing.JLabel lblEvent;
    private javax.swing.JLabel lblFilter;
    private javax.swing.JLabel lblProject;
    private javax.swing.JLabel lblUsername;
    private javax.swing.JLabel lblUsername1;
    private javax.swing.JSeparator sepProject;
    private javax.swing.JSeparator sepProject1;
    private javax.swing.JSeparator sepProject2;
    // End of variables declaration

    /**
     * Returns a reference to the singleton instance
     * @return The instance
     */
    public static StatusBarPanel getInstance() {
        // The instance is created when the class is initialised, so the first call runs the
        // constructor and its registration.
        return instance;
    }
}
