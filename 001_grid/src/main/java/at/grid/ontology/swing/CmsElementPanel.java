/*
 * Builds a Swing form for a CMS element, with one label and one input component per visible
 * attribute in a two-column grid. Data attributes fill a standard panel. When the application
 * shows metadata, meta attributes fill a second panel and the two appear as tabs. Each input is
 * stored in a map by attribute code so getComponent can find it, and updateElement hands this
 * panel to CmsElementSwing.update. updatePanel rebuilds the form for another element;
 * initComponents must run before populatePanels, because populating fills the panels that
 * initComponents creates.
 */
package at.grid.ontology.swing;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class CmsElementPanel extends javax.swing.JPanel implements CmsPanel {

    CmsElement element;
    private boolean readonly;

    private javax.swing.JPanel panelStandard;
    private javax.swing.JPanel panelMeta;
    private javax.swing.JTabbedPane tabPanel;

    /**
     * Input components keyed by attribute code; a later attribute with the same code replaces the
     * earlier entry.
     */
    private Map<String, JComponent> components;

    /**
     * Holds the default fonts; the constructor replaces only the fonts that are passed as
     * non-null.
     */
    private PanelStyle style = new PanelStyle();




    public CmsElementPanel(CmsElement element) {
        this(element, false);
    }

    public CmsElementPanel(CmsElement element, Font fLabel, Font fText, Font fHeading) {
        this(element, false, fLabel, fText, fHeading);
    }

    public CmsElementPanel(CmsElement element, boolean readonly) {
        this(element, readonly, null, null, null);
    }

    /**
     * The fonts must be settled before initComponents and populatePanels run, because those
     * methods apply them to every label and input.
     */
    public CmsElementPanel(CmsElement element, boolean readonly, Font fLabel, Font fText, Font fHeading) {
        super();
        this.element = element;
        this.readonly = readonly;
        components = new HashMap<String, JComponent>();
        if (fLabel != null) style.fontLabel = fLabel;
        if (fText != null) style.fontText = fText;
        if (fHeading != null) style.fontHeading = fHeading;
        initComponents();
        populatePanels();
    }

    public PanelStyle getPanelStyle() {
        return style;
    }



    private void initComponents() {
        // Removes the existing children so that updatePanel can rebuild the form in place.
        this.removeAll();

        tabPanel = new JTabbedPane();

        JPanel tabPanelStandard = new JPanel();
        tabPanelStandard.setLayout(new BorderLayout());
        panelStandard = new JPanel();
        // A light-grey rounded line border, 10 pixels thick, gives the standard fields a margin.
        Border emptyBorder = new LineBorder(new Color(240, 240, 240), 10, true);
        panelStandard.setBorder(emptyBorder);
        tabPanelStandard.add(panelStandard, BorderLayout.NORTH);

        tabPanel.addTab("Standard", tabPanelStandard);

        // Without metadata no meta panel is built and panelMeta stays unset; populatePanels checks
        // the same flag before it uses panelMeta.
        if (element.getApplication().isShowMetadata()) {
            JPanel tabPanelMeta = new JPanel();
            tabPanelMeta.setLayout(new BorderLayout());
            panelMeta = new JPanel();
            panelMeta.setLayout(new GridBagLayout());
            tabPanelMeta.add(panelMeta, BorderLayout.NORTH);
            tabPanel.addTab("Meta", panelMeta);
        }

        setLayout(new BorderLayout());
        // With metadata the tab pane is shown; otherwise the standard panel is added directly,
        // with no tabs.
        if (element.getApplication().isShowMetadata()) {
            add(tabPanel, BorderLayout.PAGE_START);
        } else {
            add(panelStandard, BorderLayout.PAGE_START);
        }
    }


    public void populatePanels() {

        // Each panel gets its own GridBagLayout, and it is set before components are added so that
        // their constraints go to the layout in use.
        GridBagLayout layoutStandard = createGridBagLayout();

        if (element.getApplication().isShowMetadata()) {
            GridBagLayout layoutMeta = createGridBagLayout();
            panelMeta.setLayout(layoutMeta);
            populateStandardPanel(panelMeta, layoutMeta, element.getMetaAttributes());
            panelMeta.setLayout(layoutMeta);
        }
        panelStandard.setLayout(layoutStandard);
        populateStandardPanel(panelStandard, layoutStandard, element.getDataAttributes());
    }



    private GridBagLayout createGridBagLayout() {
        GridBagLayout layout = new GridBagLayout();
        // Sets a minimum width of 2 pixels for the first column and a minimum height of 5 pixels
        // for the first row; other columns and rows size to their content.
        layout.columnWidths = new int[]{2};
        layout.rowHeights = new int[]{5};
        return layout;
    }

    /**
     * Cells stretch horizontally, share extra width equally, sit top-left and have 3 pixels above
     * and below. The height argument is internal vertical padding, not a row span: 15 adds 15
     * pixels to a component's preferred height.
     */
    private GridBagConstraints createGridBagConstraints(int x, int y, int width, int height) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridwidth = width;
        constraints.ipadx = 15;
        constraints.ipady = height;
        constraints.insets.set(3,0,3,0);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        return constraints;
    }



    private void populateStandardPanel(JPanel panel, GridBagLayout layout, ArrayList<CmsAttribute> atts) {
        // Row index; it advances only for visible attributes, so hidden attributes leave no gaps.
        int counter = 0;

        String labelStr;

        // Label overrides come from the application's settings singleton, fetched once for each
        // panel fill.
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        ThemisAttribute themisAtt = null;

        for(CmsAttribute att : atts) {
            // Location and observation attributes may have their label overridden by the application settings
            if (att.getParent().getElementcode().equals("locationtemplate") || att.getParent().getElementcode().equals("location")) {
                themisAtt = settings.getLocationAttribute(att.getCode());
            } else if (att.getParent().getElementcode().equals("observationtemplate") || att.getParent().getElementcode().equals("observation")) {
                themisAtt = settings.getObservationAttribute(att.getCode());
            } else {
                themisAtt = null;
            }


            if (!att.isHidden()) {
                labelStr = att.getLabel();
                if (themisAtt != null) {
                    labelStr = themisAtt.getLabel();
                }
                JLabel label = new JLabel(labelStr);
                int width = 1;
                // Section labels use the heading font and span two columns.
                if (att.isOfType(CmsAttribute.SECTION)) {
                    label.setFont(style.fontHeading);
                    width = 2;
                } else {
                    label.setFont(style.fontLabel);
                }
                // The label goes in column 0 of this row; a section label spans two columns, so it
                // also covers column 1, where the section's own component is then added.
                panel.add(label, createGridBagConstraints(0, counter, width, 15));

                // Default internal padding for the input; text areas raise it to 40 below.
                int height = 15;
                JComponent comp = CmsElementSwing.getAttributeJComponent(att);

                if (comp != null) {
                    comp.setFont(style.fontText);
                    // Read-only attributes, and attributes not marked for editing, stay visible
                    // but are disabled.
                    if (att.isReadonly() || !att.isShowEdit()) {
                        comp.setEnabled(false);
                    }
                }

                // This replaces the font set above. A section gets the heading font, a text area keeps
                // the text font on its inner view, and all others get the label font.
                if (att.isOfType(CmsAttribute.SECTION) && comp != null) {
                    comp.setFont(style.fontHeading);
                } else if (att.isOfType(CmsAttribute.TEXTAREA) && comp != null) {
                    // Requires a TEXTAREA attribute's component to be a JScrollPane, because the
                    // font is set on the view inside its viewport.
                    height = 40;
                    ((JScrollPane)comp).getViewport().getView().setFont(style.fontText);
                } else if (comp != null) {
                    comp.setFont(style.fontLabel);
                }

                // An attribute with no Swing component still takes a row, filled by an empty label
                // so the two columns stay aligned.
                if (comp == null) {
                    comp = new JLabel("");
                    comp.setFont(style.fontText);
                }

                panel.add(comp, createGridBagConstraints(1, counter, 1, height));

                // The empty placeholder is stored too, so getComponent finds an entry for every
                // visible attribute.
                components.put(att.getCode(), comp);

                counter++;
            }
        }
    }


    /**
     * Passes the element together with this panel to CmsElementSwing.update; the dialog calls this
     * just before saving.
     */
    public void updateElement() {
        CmsElementSwing.update(element, this);
    }

    public CmsElement getElement() {
        return element;
    }

    /**
     * The caller argument is ignored; returns null for hidden attributes and for unknown codes.
     */
    @Override
    public JComponent getComponent(Object caller, String attcode) {
        return components.get(attcode);
    }

    /**
     * Always returns null; this panel does no input checks of its own.
     */
    @Override
    public String validateInput() {
        return null;
    }


    /**
     * Empty hooks required by CmsPanel; this panel adds no work before or after population and
     * update.
     */
    @Override
    public void postPopulate(CmsElement ele) {

    }

    @Override
    public void postUpdate(CmsElement ele) {

    }

    /**
     * Points the panel at another element and rebuilds the tabs and fields from scratch, using the
     * current style fonts.
     */
    @Override
    public void updatePanel(CmsElement e) {
        element = e;
        this.initComponents();
        this.populatePanels();
    }


    /**
     * Fonts shared by all labels and inputs of one panel. getPanelStyle returns this same
     * instance, but a change made after construction reaches the components only on the next
     * updatePanel.
     */
    public class PanelStyle {
        public Font fontHeading = new Font("Verdana", Font.BOLD, 20);
        public Font fontLabel = new Font("Verdana", Font.PLAIN, 12);
        public Font fontText = new Font("Verdana", Font.PLAIN, 12);
        int componentHeight = 30;
    }

}
