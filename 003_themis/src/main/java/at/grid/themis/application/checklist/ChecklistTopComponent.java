/*
 * Shows one checkbox per eligible observation attribute, kept in rows by attribute in settings
 * order. populate rebuilds the list from the current settings, and save copies the ticks back,
 * saves the settings and fires SETTINGS_CHANGED. The component registers as an action listener in
 * its constructor and rebuilds on project opened, project closed and settings changed, and again
 * when it is opened. As a registered listener it also rebuilds from the saved values after its own
 * save.
 */
package at.grid.themis.application.checklist;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openide.windows.TopComponent;

/**
 * Checklist editor: sets for each used observation attribute whether it is edited in the checklist
 * (ThemisAttribute checklist flag) and saves the project settings.
 */
@TopComponent.Description(preferredID = "ChecklistTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class ChecklistTopComponent extends TopComponent implements ThemisActionListener {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/checklist/Bundle"); // NOI18N

    private final JPanel panelRows = new JPanel();
    private final JButton btnSave = new JButton();
    /**
     * A LinkedHashMap keeps the checkboxes in the order of the settings list that save walks
     * through.
     */
    private final Map<ThemisAttribute, JCheckBox> rows = new LinkedHashMap<>();

    public ChecklistTopComponent() {
        setName(bundle.getString("CTL_ChecklistTopComponent"));
        setToolTipText(bundle.getString("HINT_ChecklistTopComponent"));
        setLayout(new BorderLayout());
        JLabel lblTitle = new JLabel(bundle.getString("ChecklistTopComponent.lblTitle.text"));
        lblTitle.setFont(THEMIS.fontSubheading);
        lblTitle.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
        add(lblTitle, BorderLayout.NORTH);
        panelRows.setLayout(new BoxLayout(panelRows, BoxLayout.Y_AXIS));
        add(new JScrollPane(panelRows), BorderLayout.CENTER);
        JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnSave.setText(bundle.getString("ChecklistTopComponent.btnSave.text"));
        btnSave.setFont(THEMIS.fontButton);
        btnSave.addActionListener(e -> save());
        panelButtons.add(btnSave);
        add(panelButtons, BorderLayout.SOUTH);
        // Registered once per instance, before the first populate.
        ThemisActionProvider.getInstance().register(this);
        // Built at once, so the list is already filled before componentOpened runs.
        populate();
    }

    @Override
    public void onAction(ThemisAction action) {
        // project opened, project closed and settings changed rebuild the list
        switch (action.getAction()) {
            case ThemisAction.PROJECT_OPENED_ID:
            case ThemisAction.PROJECT_CLOSED_ID:
            case ThemisAction.SETTINGS_CHANGED_ID:
                populate();
                break;
            default:
                break;
        }
    }

    @Override
    protected void componentOpened() {
        populate();
    }

    /**
     * One checkbox per used observation attribute that may be edited in a checklist, with the same
     * choice of attributes the attribute settings offer the checklist option for.
     */
    void populate() {
        panelRows.removeAll();
        rows.clear();
        // Without an open project the list stays empty and Save is disabled; save checks this
        // again.
        btnSave.setEnabled(project.isOpen());
        if (project.isOpen()) {
            for (ThemisAttribute ta : app.getSettings().getObservationAttributes()) {
                // Skips attributes that are unused or virtual, title and done, and any attribute
                // not allowed in a checklist.
                if (!ta.isUsed() || ta.isVirtual() || "title".equals(ta.getId()) || "done".equals(ta.getId()) || !ta.isChecklistAllowed()) {
                    continue;
                }
                // Each checkbox starts from the attribute's current checklist flag.
                JCheckBox chk = new JCheckBox(ta.getLabel(), ta.isChecklistedit());
                chk.setFont(THEMIS.fontLabel);
                rows.put(ta, chk);
                panelRows.add(chk);
            }
        }
        // Rows may change while the component is showing, so layout and painting are requested
        // again.
        panelRows.revalidate();
        panelRows.repaint();
    }

    /** Writes the ticks into the attributes, saves the settings and tells the windows. */
    void save() {
        // Guards against a call after the project has closed, when rows may still hold stale
        // attributes.
        if (!project.isOpen()) {
            return;
        }
        for (Map.Entry<ThemisAttribute, JCheckBox> row : rows.entrySet()) {
            // Only attributes listed in rows are written; all others keep their flag.
            row.getKey().setChecklistedit(row.getValue().isSelected());
        }
        app.getSettings().save();
        // This event also reaches this component and rebuilds the list.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.SETTINGS_CHANGED);
    }
}
