/*
 * Singleton status bar that shows heap usage, the user, a filter marker, the current event and the
 * project title in one GridBag row. The private constructor builds the labels, sets the no-project
 * state and registers the panel with ThemisActionProvider. Later changes arrive through onAction,
 * which dispatches on the action id to setEvent, setUsername and setFilterMarker. Those helpers
 * read the project and filter from ThemisApplication on every call instead of caching them. A
 * daemon timer refreshes the RAM text every ten seconds, though that label is only shown in debug
 * mode.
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
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class StatusBarPanel extends JPanel implements ThemisActionListener {

    /**
     * Built during class initialisation, so the constructor's registration and timer start run
     * once, before any caller reaches getInstance.
     */
    private final static StatusBarPanel instance = new StatusBarPanel();

    /**
     * Instance field, so it is loaded before the constructor body and can supply the no-project
     * text there.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/system/Bundle");
    private static final int ACTION_NONE = -1;
    private static final int ACTION_OPEN_PROJECT = 0;
    private static final int ACTION_SEL_EVENT = 1;

    /**
     * Action ids without a case match nothing in the switch and change nothing; setEvent runs
     * before the title so a project without a current event still gets the no-event text.
     */
    @Override
    public void onAction(ThemisAction action) {
        // PROJECT_OPENED and PROJECT_DETAILS_CHANGED refresh every field from the current project.
        // PROJECT_CLOSED puts the bar back into its no-project state.
        switch (action.getAction()) {
            case ThemisAction.PROJECT_OPENED_ID:
                ThemisProject p = ThemisApplication.getInstance().getProject();
                setEvent();
                // A closed project shows an empty title. The no-project text is set only by
                // PROJECT_CLOSED and by the constructor.
                lblProject.setText(p.isOpen() ? p.getProjectElement().getTitle() : "");
                setUsername();
                setFilterMarker();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                // Hidden rather than cleared; the next setEvent call makes it visible again.
                lblEvent.setVisible(false);
                lblProject.setText(bundle.getString("StatusBar.noProject.text"));
                setUsername();
                setFilterMarker();
                break;
            case ThemisAction.DEBUG_CHANGED_ID:
                // Only visibility changes; the timer keeps updating the text while hidden, so the
                // value is current when it appears.
                lblRam.setVisible(ThemisApplication.getInstance().isDebugMode());
                break;
            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
                setEvent();
                break;
            case ThemisAction.THEMIS_INITIALISATION_DONE_ID:
                setUsername();
                break;
            case ThemisAction.FILTER_CHANGED_ID:
                setFilterMarker();
                break;
            case ThemisAction.PROJECT_DETAILS_CHANGED_ID:
                {
                    ThemisProject p1 = ThemisApplication.getInstance().getProject();
                    setEvent();
                    lblProject.setText(p1.isOpen() ? p1.getProjectElement().getTitle() : "");
                    setUsername();
                    setFilterMarker();
                }
                break;
        }
    }

    JComponent getComponent() {
        return this;
    }

    /**
     * Opaque is switched along with the colours because a JLabel paints its background only when
     * opaque, so the red fill appears only in the active state and the grey one is never painted.
     */
    public void setFilterMarker() {
        final ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        if (filter.isEmpty2()) {
            lblFilter.setText("kein Filter");
            lblFilter.setBackground(Color.LIGHT_GRAY);
            lblFilter.setForeground(Color.DARK_GRAY);
            lblFilter.setOpaque(false);
        } else {
            lblFilter.setText("FILTER AKTIV");
            lblFilter.setBackground(Color.RED);
            lblFilter.setForeground(Color.WHITE);
            lblFilter.setOpaque(true);
        }
    }

    /**
     * Shows the title of the currently selected event.
     */
    public void setEvent() {
        // Dereferences the project and its selection manager without checks, so a project must be
        // present. A null current event falls back to the bundle text, and either way the label
        // becomes visible, undoing the hide from PROJECT_CLOSED.
        final CmsEvent event = ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEvent();
        if (event == null) {
            lblEvent.setText(bundle.getString("StatusBar.noEvent.text"));
        } else {
            lblEvent.setText(event.getTitle());
        }
        lblEvent.setVisible(true);
    }

    /**
     * Sets the text only; visibility is untouched and the next setEvent call overwrites it.
     */
    public void setEventTitle(String eventTitle) {
        lblEvent.setText(eventTitle);
    }

    /**
     * A closed project blanks the label instead of leaving the previous user's name.
     */
    public void setUsername() {
        if (ThemisApplication.getInstance().getProject().isOpen()) {
            lblUsername.setText(ThemisApplication.getInstance().getProject().getUser().getUsername());
        } else {
            lblUsername.setText("");
        }
    }

    /**
     * Hintergrund-Task, der in konstanten Zeitabsttzen die aktuelle
     * Speicherauslastung der JVM aktualisiert.
     */
    private void startRamMonitorTask() {
        // Daemon timer, so its thread does not keep the JVM alive on exit.
        Timer timer = new Timer(true);
        // Computed once. The division is long integer division, so bytes are truncated to whole
        // megabytes before Math.round: 2147483648 gives 2048. A heap with no defined maximum
        // reports -1, which shows as 0.
        final int maxMemory = Math.round(getMaxJvmMemory() / (1024 * 1024));

        // Initial delay 0 and period 10000 ms: the first reading comes at once, then one every ten
        // seconds.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                //* Aktualisierung muss auf dem Swing-Thread ausgefhrt werden
                SwingUtilities.invokeLater(() -> {
                    // Same truncation as the maximum: 157286399 bytes gives 149.
                    int usedMemoryMB = Math.round(getUsedJvmMemory() / (1024 * 1024));
                    //* Textfeld mit aktueller/max. Speicherauslastung der JVM aktualisieren
                    lblRam.setText(String.format("RAM: %d / %d MB", usedMemoryMB, maxMemory));
                });
            }
        }, 0, 10000);
    }

    /**
     * @return Gibt die aktuelle Speicherauslastung der JVM zurck
     */
    private long getUsedJvmMemory() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        return memoryBean.getHeapMemoryUsage().getUsed();
    }

    /**
     * @return Gibt den maximalen Speicher zurck, den die JVM benutzen kann
     */
    private long getMaxJvmMemory() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        return memoryBean.getHeapMemoryUsage().getMax();
    }

    /**
     * Every component gets fresh constraints, so no setting carries over to the next add, and
     * cells without an explicit gridx fill left to right in the order added; moving an add call
     * moves that item in the bar.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        lblRam = new JLabel();
        jLabel1 = new JLabel();
        lblUsername1 = new JLabel();
        lblUsername = new JLabel();
        sepProject2 = new JSeparator();
        lblFilter = new JLabel();
        sepProject1 = new JSeparator();
        lblEvent = new JLabel();
        sepProject = new JSeparator();
        lblProject = new JLabel();

        setLayout(new java.awt.GridBagLayout());

        Mnemonics.setLocalizedText(lblRam, NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblRam.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // The only weighted cell, so it takes all spare width and pushes the remaining items to
        // the right end.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblRam, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.jLabel1.text")); // NOI18N
        // Fixed 100 px cell that keeps a gap between the RAM text and the user fields.
        jLabel1.setMinimumSize(new java.awt.Dimension(100, 10));
        jLabel1.setPreferredSize(new java.awt.Dimension(100, 10));
        add(jLabel1, new java.awt.GridBagConstraints());

        lblUsername1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        Mnemonics.setLocalizedText(lblUsername1, NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblUsername1.text")); // NOI18N
        lblUsername1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblUsername1, gridBagConstraints);

        lblUsername.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblUsername.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        Mnemonics.setLocalizedText(lblUsername, NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblUsername.text")); // NOI18N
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
        Mnemonics.setLocalizedText(lblFilter, NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblFilter.text")); // NOI18N
        lblFilter.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblFilter.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblFilterMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Extra 20 px of internal width, so the active marker's red fill reaches past its text.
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
        lblEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_viewEvent.gif"))); // NOI18N
        Mnemonics.setLocalizedText(lblEvent, NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblEvent.text")); // NOI18N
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
        lblProject.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showProjectInfo.gif"))); // NOI18N
        Mnemonics.setLocalizedText(lblProject, NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblProject.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblProject, gridBagConstraints);
    }

    /**
     * Branches on isEmpty, a separate check from the isEmpty2 that picks the marker text. The
     * handler never touches the label; its look changes only when setFilterMarker runs via
     * onAction or a direct call.
     */
    private void lblFilterMouseClicked(java.awt.event.MouseEvent evt) {
        final ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        if (filter.isEmpty()) {
            // reapply the last filter
            filter.reapply();
        } else {
            // clear filter and enable trigger
            ThemisApplication.getInstance().getFilter().clearAll(true, this);
            ThemisApplication.getInstance().getFilter().setTriggerEnabled(true, this, true);
        }
    }

    private JLabel jLabel1;
    private JLabel lblEvent;
    private JLabel lblFilter;
    private JLabel lblProject;
    private JLabel lblRam;
    private JLabel lblUsername;
    private JLabel lblUsername1;
    private JSeparator sepProject;
    private JSeparator sepProject1;
    private JSeparator sepProject2;

    private StatusBarPanel() {
        // Must run first, because every label field is null until it does.
        initComponents();
        lblProject.setText(bundle.getString("StatusBar.noProject.text"));
        lblEvent.setVisible(false);
        // Hidden until DEBUG_CHANGED_ID reports debug mode.
        lblRam.setVisible(false);
        ThemisActionProvider.getInstance().register(this);
        // Deferred with invokeLater, so the timer starts only after construction has finished.
        SwingUtilities.invokeLater(() -> startRamMonitorTask());
    }

    /**
     * The constructor is private, so this is the only panel there is.
     */
    public static StatusBarPanel getInstance() {
        return instance;
    }

}
