/*
 * Project settings dialog built from a topic list and a CardLayout. buildTopics creates every
 * page, adds each under its topic id and selects the first page. showSelectedTopic switches cards
 * on selection, refuses headings and unavailable topics, and populates lazy server pages the first
 * time they are shown. The populated set records which lazy pages have loaded; applySettings
 * applies only pages that load eagerly or were shown, then saves the shared settings to the
 * project or in the usual way. The inner pages edit attributes, location groups and keytables
 * through the shared settings and project.
 */
package at.grid.themis.application.config;

import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.ontology.swing.component.KeytablePanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.report.ReportLayoutManagerPanel;
import at.grid.themis.application.server.JobAutoExecutePanel;
import at.grid.themis.application.server.ServerCodePanel;
import at.grid.themis.application.server.ServerProjectCodesPanel;
import at.grid.themis.application.server.ServerStatusPanel;
import at.grid.themis.application.ui.ConfigurationTopic;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.ui.WizardTopiCellRenderer;
import at.grid.themis.config.ThemisAttributePanel;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

/**
 * Project settings (administrators only): location list, location and observation attributes,
 * location groups, keytables, report layouts and the project's server. A topic list on the left
 * switches the page on the right; server pages load when first shown.
 */
public class ProjectSettingsPanel extends ThemisPanel implements ReportLayoutWizardIntervace {

    private final DefaultListModel<ConfigurationTopic> topicModel = new DefaultListModel<>();
    private final JList<ConfigurationTopic> lstTopics = new JList<>(topicModel);
    /**
     * CardLayout panel keyed by topic id; addTopic adds each page to it once.
     */
    private final JPanel panelCards = new JPanel(new CardLayout());
    private final Map<String, JComponent> cards = new HashMap<>();
    /**
     * Lazy topics whose page has been populated. Removing a topic from this set makes it load
     * again the next time it is chosen, and keeps applySettings from applying it meanwhile.
     */
    private final Set<ConfigurationTopic> populated = new HashSet<>();
    /**
     * The last selectable topic shown, restored when a heading or an unavailable topic is clicked.
     */
    private ConfigurationTopic currentTopic = null;

    private LocationListOptionPanel pageLocList;
    private AttributePage pageLocAttributes;
    private AttributePage pageObsAttributes;
    private LocationGroupPage pageLocGroups;
    private KeytablePage pageKeytables;
    private ReportLayoutManagerPanel pageReportLayouts;
    /**
     * The server topics that depend on the project having a server; the server code page is not
     * among them, so it stays available.
     */
    private final ArrayList<ConfigurationTopic> serverTopics = new ArrayList<>();

    /**
     * True when a template is edited in a temporary project; only setEditWithoutProject sets it.
     */
    private boolean editWithoutProject = false;
    private boolean applied = false;
    private boolean built = false;

    public ProjectSettingsPanel() {
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(950, 680));

        lstTopics.setCellRenderer(new WizardTopiCellRenderer());
        lstTopics.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Acts only on the final selection event, so a drag across the list switches pages once.
        lstTopics.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showSelectedTopic();
            }
        });
        JScrollPane scrollTopics = new JScrollPane(lstTopics);
        scrollTopics.setMinimumSize(new Dimension(180, 200));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollTopics, panelCards);
        split.setDividerLocation(220);
        add(split, BorderLayout.CENTER);

        JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnSave = new JButton("Speichern und schließen");
        JButton btnCancel = new JButton("Abbrechen");
        btnSave.setFont(THEMIS.fontButton);
        btnCancel.setFont(THEMIS.fontButton);
        btnSave.addActionListener(e -> {
            applySettings();
            closeDialog();
        });
        btnCancel.addActionListener(e -> closeDialog());
        panelButtons.add(btnSave);
        panelButtons.add(btnCancel);
        add(panelButtons, BorderLayout.SOUTH);

        // Builds the pages at construction; setEditWithoutProject builds them again without the
        // server pages.
        buildTopics();
    }

    private void buildTopics() {
        // Everything is cleared first because buildTopics can run a second time; the pages are
        // then recreated, not reused.
        topicModel.clear();
        cards.clear();
        panelCards.removeAll();
        populated.clear();
        serverTopics.clear();

        // A heading topic with no page; showSelectedTopic refuses it.
        topicModel.addElement(new ConfigurationTopic("Projekt"));
        pageLocList = new LocationListOptionPanel(this);
        addTopic(new ConfigurationTopic("PageLocList", pageLocList, "  Ortsliste"), pageLocList);
        pageLocAttributes = new AttributePage("location");
        addTopic(new ConfigurationTopic("PageLocAttributes", "PageLocAttributes", "  Attribute Orte"), pageLocAttributes);
        pageObsAttributes = new AttributePage("observation");
        addTopic(new ConfigurationTopic("PageObsAttributes", "PageObsAttributes", "  Attribute Feststellungen"), pageObsAttributes);
        pageLocGroups = new LocationGroupPage();
        addTopic(new ConfigurationTopic("PageLocGroups", "PageLocGroups", "  Ortsgruppen"), pageLocGroups);
        pageKeytables = new KeytablePage();
        addTopic(new ConfigurationTopic("PageKeytables", "PageKeytables", "  Auswahllisten"), pageKeytables);
        pageReportLayouts = new ReportLayoutManagerPanel(this);
        addTopic(new ConfigurationTopic("PageReportLayouts", pageReportLayouts, "  Protokollvorlagen"), pageReportLayouts);

        // The server pages only make sense for a real project, not for a template being edited.
        if (!editWithoutProject) {
            topicModel.addElement(new ConfigurationTopic("Server"));
            ServerCodePanel pageServerCode = new ServerCodePanel(this);
            // The server pages are lazy, so they load only when first shown.
            addTopic(new ConfigurationTopic("PageServerCode", pageServerCode, "  Server-Code").setLazyLoading(true), pageServerCode);
            ServerStatusPanel pageServerStatus = new ServerStatusPanel(this);
            serverTopics.add(addTopic(new ConfigurationTopic("PageServerStatus", pageServerStatus, "  Aufträge").setLazyLoading(true), pageServerStatus));
            ServerProjectCodesPanel pageServerCodes = new ServerProjectCodesPanel(this);
            serverTopics.add(addTopic(new ConfigurationTopic("PageServerCodes", pageServerCodes, "  Zugangscodes").setLazyLoading(true), pageServerCodes));
            JobAutoExecutePanel pageAutoExecute = new JobAutoExecutePanel(this);
            serverTopics.add(addTopic(new ConfigurationTopic("PageAutoExecute", pageAutoExecute, "  Automatischer Abgleich").setLazyLoading(true), pageAutoExecute));
            // Sets the availability of the dependent server topics from project.hasThemisServer.
            updateServerTopics();
        }
        // Set before populate, because populate returns early until the pages exist.
        built = true;
        // Fills the eager pages, while the lazy server pages wait for their first view.
        populate();
        // Index 1 is the location list page, the first entry after the heading at index 0;
        // selecting it fires the listener that shows its card.
        lstTopics.setSelectedIndex(1);
    }

    private ConfigurationTopic addTopic(ConfigurationTopic topic, JComponent page) {
        topicModel.addElement(topic);
        cards.put(topic.getId(), page);
        // Each page is wrapped in a scroll pane and added under the topic id, which
        // showSelectedTopic later passes to the CardLayout.
        panelCards.add(new JScrollPane(page), topic.getId());
        return topic;
    }

    private void updateServerTopics() {
        boolean hasServer = project.hasThemisServer();
        for (ConfigurationTopic t : serverTopics) {
            t.setAvailable(hasServer);
            // Clearing the mark makes the page load again under the new server state the next time
            // it is chosen.
            populated.remove(t);
        }
        // Repaints so the renderer shows the new availability.
        lstTopics.repaint();
    }

    /**
     * Shows the page of the selected topic. Headings and unavailable topics cannot be chosen; the
     * previous page stays. A lazy page is populated the first time it is shown.
     */
    private void showSelectedTopic() {
        ConfigurationTopic topic = lstTopics.getSelectedValue();
        if (topic == null) {
            return;
        }
        if (!topic.isSelectable()) {
            // Reselecting the current topic fires the listener again and shows the same card. If
            // no topic has been shown yet, currentTopic is null and the selection is cleared.
            lstTopics.setSelectedValue(currentTopic, true);
            return;
        }
        currentTopic = topic;
        if (topic.isLazyLoading() && !populated.contains(topic)) {
            // Marked before the page loads; applySettings relies on this mark to decide whether
            // the page may be applied.
            populated.add(topic);
            topic.getPanel().populate();
        }
        ((CardLayout) panelCards.getLayout()).show(panelCards, topic.getId());
    }

    /**
     * Selects the topic with the given id, e.g. "PageLocList".
     */
    public void showTopic(String id) {
        // An unknown id leaves the selection unchanged; a match selects the topic, and the list
        // listener then shows its card.
        for (int i = 0; i < topicModel.size(); i++) {
            if (id.equals(topicModel.get(i).getId())) {
                lstTopics.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Opens the keytable page with the keytable of the given code selected.
     */
    public void showKeytables(String code) {
        showTopic("PageKeytables");
        // showTopic runs first so that the keytable page is the visible card; select then picks
        // the table in its list and does nothing for an unknown code.
        pageKeytables.select(code);
    }

    /**
     * Called by the server code page after the server was set up or removed: the other server
     * pages are offered only while the project has a server, and load anew when shown again.
     */
    public void updateServerInfo(ThemisPanel panel) {
        updateServerTopics();
    }

    /**
     * Called by a page that cannot reach the server: its topic can no longer be chosen.
     */
    public void invalidatePanel(ThemisPanel panel) {
        for (int i = 0; i < topicModel.size(); i++) {
            ConfigurationTopic t = topicModel.get(i);
            // Compared by identity, so only the topic built around this exact page instance is
            // disabled.
            if (t.getPanel() == panel) {
                t.setAvailable(false);
                populated.remove(t);
            }
        }
        lstTopics.repaint();
    }

    @Override
    public void populateReportLayoutList() {
        // Reloads the report layout page's list when the layout wizard calls back through
        // ReportLayoutWizardIntervace.
        pageReportLayouts.populate();
    }

    /**
     * Marks the dialog as editing a project template in a temporary project; the server pages are
     * left out.
     */
    public void setEditWithoutProject() {
        // The flag is set before rebuilding so that buildTopics leaves out the server topics; the
        // rebuild replaces every page created earlier.
        editWithoutProject = true;
        buildTopics();
    }

    /**
     * Shows the panel in a modal dialog for editing a project template; isApplied tells afterwards
     * whether the user saved.
     */
    public void showEditDialog() {
        // Reset so that isApplied reports only the outcome of this showing; applySettings sets it
        // when the user saves.
        applied = false;
        JDialog dlg = THEMIS.createDialog("Projektvorlage bearbeiten", this, true, true);
        THEMIS.applyWindowSizeAndLocation(getDialogCode(), dlg, getPanelSize(), getPanelMinimumSize());
        // The dialog is modal, so setVisible returns only once it has closed, and isApplied can be
        // read right after this method.
        dlg.setVisible(true);
    }

    public boolean isApplied() {
        return applied;
    }

    /**
     * Writes every page that was shown into the settings and stores them. Pages loaded lazily
     * that were never shown, and pages that hid themselves (licence), are left alone, so their
     * defaults do not overwrite stored values.
     */
    public void applySettings() {
        for (int i = 0; i < topicModel.size(); i++) {
            ConfigurationTopic t = topicModel.get(i);
            // Headings have no panel and are skipped. For example, a server status page that was
            // never opened fails the populated test and is not applied.
            if (t.hasPanel() && t.isAvailable() && t.getPanel().isVisible()
                    && (!t.isLazyLoading() || populated.contains(t))) {
                t.getPanel().apply();
            }
        }
        // Template editing stores the settings into the project through saveToProject; the normal
        // case uses save.
        if (editWithoutProject) {
            settings.saveToProject();
        } else {
            settings.save();
        }
        applied = true;
    }

    @Override
    public void populate(ProgressHandler ph) {
        // The page fields are null until buildTopics has created them, so any earlier call does
        // nothing.
        if (!built) {
            return;
        }
        // Only the eager pages are filled here; the lazy server pages load in showSelectedTopic.
        pageLocList.populate();
        pageLocAttributes.populateAttributes();
        pageObsAttributes.populateAttributes();
        pageLocGroups.populateGroups();
        pageKeytables.populateKeytables();
    }

    @Override
    public void apply() {
        // Makes the generic apply path behave like the save button, including the save to storage.
        applySettings();
    }

    @Override
    public String getDialogCode() {
        return "projectsettings";
    }

    @Override
    public Dimension getPanelSize() {
        return new Dimension(950, 680);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(700, 500);
    }

    private static JButton createButton(String text) {
        JButton b = new JButton(text);
        b.setFont(THEMIS.fontButton);
        return b;
    }

    private static JLabel createHeading(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(THEMIS.fontSubheading);
        lbl.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
        return lbl;
    }

    /**
     * The used attributes of one element type, one ThemisAttributePanel row each. Removing hides
     * an attribute; hidden ones can be added again from the combo box.
     */
    private class AttributePage extends JPanel implements AttributeSettingsPanelInterface {

        private final String elementtype;
        private final JPanel panelRows = new JPanel();
        private final DefaultComboBoxModel<ThemisAttribute> modelUnused = new DefaultComboBoxModel<>();
        /**
         * Maps each row panel back to its attribute so that callbacks from ThemisAttributePanel
         * know which attribute to change; it is rebuilt on every populate.
         */
        private final Map<ThemisAttributePanel, ThemisAttribute> rows = new HashMap<>();

        AttributePage(String elementtype) {
            this.elementtype = elementtype;
            setLayout(new BorderLayout());
            add(createHeading("location".equals(elementtype) ? "Attribute der Orte" : "Attribute der Feststellungen"), BorderLayout.NORTH);
            panelRows.setLayout(new BoxLayout(panelRows, BoxLayout.Y_AXIS));
            add(panelRows, BorderLayout.CENTER);

            JPanel panelAdd = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JComboBox<ThemisAttribute> fldUnused = new JComboBox<>(modelUnused);
            fldUnused.setFont(THEMIS.fontList);
            JButton btnAdd = createButton("Hinzufügen");
            btnAdd.addActionListener(e -> {
                // Marks the attribute as used and rebuilds the page, which moves it from the combo
                // box into the rows.
                ThemisAttribute ta = (ThemisAttribute) modelUnused.getSelectedItem();
                if (ta != null) {
                    ta.setUsed(true);
                    populateAttributes();
                }
            });
            panelAdd.add(new JLabel("Attribut:"));
            panelAdd.add(fldUnused);
            panelAdd.add(btnAdd);
            add(panelAdd, BorderLayout.SOUTH);
        }

        void populateAttributes() {
            panelRows.removeAll();
            rows.clear();
            // Any element type other than location reads the observation attributes.
            ArrayList<ThemisAttribute> all = "location".equals(elementtype)
                    ? settings.getLocationAttributes() : settings.getObservationAttributes();
            // The used list holds only user-defined attributes (in their order); used built-in
            // ones follow in definition order, as the settings store them.
            ArrayList<ThemisAttribute> used = new ArrayList<>(settings.getAttributes(elementtype));
            // A used built-in attribute is appended only if it is not already in the list, so no
            // attribute appears twice.
            for (ThemisAttribute ta : all) {
                if (ta.isUsed() && !used.contains(ta)) {
                    used.add(ta);
                }
            }
            ThemisAttributePanel first = null, last = null;
            for (ThemisAttribute ta : used) {
                ThemisAttributePanel p = new ThemisAttributePanel(ta, this);
                rows.put(p, ta);
                panelRows.add(p);
                if (first == null) {
                    first = p;
                }
                last = p;
            }
            // With a single row, both marks go to the same panel; with no rows this step is
            // skipped.
            if (first != null) {
                first.setAsFirstPanel();
                last.setAsLastPanel();
            }
            // The glue takes up the spare height so that the rows stay at the top.
            panelRows.add(Box.createVerticalGlue());

            // The combo box is refilled on every rebuild with all attributes not in use.
            modelUnused.removeAllElements();
            for (ThemisAttribute ta : all) {
                if (!ta.isUsed()) {
                    modelUnused.addElement(ta);
                }
            }
            // Rows were removed and added after layout, so the panel has to be laid out again.
            panelRows.revalidate();
            panelRows.repaint();
        }

        @Override
        public void removeAttribute(ThemisAttributePanel attributePanel) {
            ThemisAttribute ta = rows.get(attributePanel);
            if (ta != null) {
                // The settings change first, then the whole page is rebuilt from them, which also
                // recreates the row map.
                settings.removeAttribute(ta);
                populateAttributes();
            }
        }

        @Override
        public void moveAttribute(ThemisAttributePanel attributePanel, int direction) {
            ThemisAttribute ta = rows.get(attributePanel);
            if (ta != null) {
                // direction is passed unchanged to settings.moveAttribute, and the rebuilt rows
                // show the new order.
                settings.moveAttribute(ta, direction);
                populateAttributes();
            }
        }
    }

    /**
     * The location group tree: the selected group is edited in a LocationgroupPanel and saved with
     * "Speichern"; new groups are entered in a LocationtemplatePanel.
     */
    private class LocationGroupPage extends JPanel {

        private final DefaultListModel<CmsBasicElement> modelGroups = new DefaultListModel<>();
        private final JList<CmsBasicElement> lstGroups = new JList<>(modelGroups);
        private final JPanel panelEditor = new JPanel(new BorderLayout());
        /**
         * Editor for the selected group, or null when none is shown; it is replaced on every
         * selection change.
         */
        private LocationgroupPanel editor = null;

        LocationGroupPage() {
            setLayout(new BorderLayout());
            add(createHeading("Ortsgruppen"), BorderLayout.NORTH);

            lstGroups.setFont(THEMIS.fontList);
            lstGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lstGroups.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    showGroup(lstGroups.getSelectedValue());
                }
            });
            JPanel panelList = new JPanel(new BorderLayout());
            panelList.add(new JScrollPane(lstGroups), BorderLayout.CENTER);
            JPanel panelListButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton btnNew = createButton("Neu");
            JButton btnDelete = createButton("Löschen");
            btnNew.addActionListener(e -> createGroup());
            btnDelete.addActionListener(e -> deleteGroup());
            panelListButtons.add(btnNew);
            panelListButtons.add(btnDelete);
            panelList.add(panelListButtons, BorderLayout.SOUTH);
            panelList.setPreferredSize(new Dimension(260, 300));
            add(panelList, BorderLayout.WEST);

            JPanel panelEditorButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton btnSave = createButton("Speichern");
            btnSave.addActionListener(e -> {
                if (editor != null) {
                    // The id is read before the list reloads, because populateGroups clears both
                    // the list and the editor; select then restores the selection by id.
                    long id = editor.getGroup().getId();
                    editor.applyPanel();
                    populateGroups();
                    select(id);
                }
            });
            panelEditorButtons.add(btnSave);
            panelEditor.add(panelEditorButtons, BorderLayout.SOUTH);
            add(panelEditor, BorderLayout.CENTER);
        }

        void populateGroups() {
            modelGroups.clear();
            for (DataRecord rec : project.getTemplateManager().getLocationGroups(-99L)) {
                modelGroups.addElement(new CmsBasicElement(rec));
            }
            // Closes the editor, since clearing the list has dropped the selection.
            showGroup(null);
        }

        private void select(long id) {
            for (int i = 0; i < modelGroups.size(); i++) {
                if (modelGroups.get(i).getId() == id) {
                    // Selecting fires the list listener, which opens the editor for this group.
                    lstGroups.setSelectedIndex(i);
                    return;
                }
            }
        }

        private void showGroup(CmsBasicElement be) {
            // The old editor is removed first, and any changes in it that were not saved are lost.
            if (editor != null) {
                panelEditor.remove(editor);
                editor = null;
            }
            if (be != null) {
                CmsElement e = project.loadElement(be.getId(), project.getUser());
                // Only a loaded location group gets an editor; a failed load gives null, fails
                // instanceof and leaves the area empty.
                if (e instanceof CmsLocationgroup) {
                    editor = new LocationgroupPanel((CmsLocationgroup) e);
                    panelEditor.add(editor, BorderLayout.CENTER);
                }
            }
            panelEditor.revalidate();
            panelEditor.repaint();
        }

        private void createGroup() {
            CmsLocationgroup group = (CmsLocationgroup) project.createElement("locationgroup", project.getUser());
            CmsBasicElement sel = lstGroups.getSelectedValue();
            // The new group becomes a child of the selected group; with nothing selected, no
            // parent is set.
            if (sel != null) {
                group.setParentId(sel.getId());
            }
            LocationtemplatePanel p = new LocationtemplatePanel(group);
            // Only the first button, Anlegen, applies and saves the group; cancelling leaves the
            // new element unsaved.
            if (Dialogs.getInstance().showDialog(p, "Neue Ortsgruppe", new String[]{"Anlegen", "Abbrechen"}) == 0) {
                p.applyPanel();
                p.getGroup().save();
                populateGroups();
                // Reselects the new group by its id once the list has reloaded.
                select(p.getGroup().getId());
            }
        }

        private void deleteGroup() {
            CmsBasicElement sel = lstGroups.getSelectedValue();
            if (sel != null && Dialogs.getInstance().showConfirmDialog("Soll die Ortsgruppe '" + sel.getTitle().trim()
                    + "' mit ihren Untergruppen und Vorlagen gelöscht werden?")) {
                // The group goes to the trash with the given user; the list then reloads without
                // it and the editor closes.
                CmsElement.moveToTrash(project, sel.getId(), project.getUser());
                populateGroups();
            }
        }
    }

    /**
     * The project's keytables (selection lists); the chosen one is edited in a KeytablePanel,
     * which stores every change itself.
     */
    private class KeytablePage extends JPanel {

        private final DefaultListModel<KeytableItem> modelTables = new DefaultListModel<>();
        private final JList<KeytableItem> lstTables = new JList<>(modelTables);
        /**
         * One editor serves every table: it is cleared, or given the chosen table in the
         * application's system language.
         */
        private final KeytablePanel panelKeytable = new KeytablePanel();

        KeytablePage() {
            setLayout(new BorderLayout());
            add(createHeading("Auswahllisten"), BorderLayout.NORTH);
            lstTables.setFont(THEMIS.fontList);
            lstTables.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lstTables.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    KeytableItem item = lstTables.getSelectedValue();
                    if (item == null) {
                        panelKeytable.clear();
                    } else {
                        panelKeytable.showKeyTable(item.table, app.getSystemLanguage());
                    }
                }
            });
            JScrollPane scroll = new JScrollPane(lstTables);
            scroll.setPreferredSize(new Dimension(220, 300));
            add(scroll, BorderLayout.WEST);
            add(panelKeytable, BorderLayout.CENTER);
        }

        void populateKeytables() {
            // The selection is remembered before the list is cleared, because the rebuilt entries
            // are new objects and can only be matched again by code.
            KeytableItem sel = lstTables.getSelectedValue();
            modelTables.clear();
            panelKeytable.clear();
            for (String code : project.getKeytableNames()) {
                // Each entry pairs the code with the keytable the project returns for it at this
                // moment.
                modelTables.addElement(new KeytableItem(code, project.getKeytable(code)));
            }
            if (sel != null) {
                select(sel.code);
            }
        }

        void select(String code) {
            for (int i = 0; i < modelTables.size(); i++) {
                if (modelTables.get(i).code.equals(code)) {
                    lstTables.setSelectedIndex(i);
                    // Scrolls the list so that the chosen table is visible, for example when
                    // opened through showKeytables.
                    lstTables.ensureIndexIsVisible(i);
                    return;
                }
            }
        }
    }

    /**
     * A keytable in the list, shown by its name in the system language.
     */
    private class KeytableItem {
        final String code;
        final Keytable table;

        KeytableItem(String code, Keytable table) {
            this.code = code;
            this.table = table;
        }

        @Override
        public String toString() {
            // The list's default renderer uses toString, so each entry shows the table's name in
            // the system language rather than its code.
            return table.getName(app.getSystemLanguage());
        }
    }
}
