/*
 * Shows one form as a fixed-height row with a selection checkbox, the form's name and alias on the
 * first line and its latest history entry on the second. The constructor builds the widgets, then
 * fills the labels from the form. A mouse press on a double click opens the form for editing
 * through the owning list panel. Any other press selects this row and clears the checkbox of every
 * sibling row. Any checkbox change recolours the row and reports it to the owning panel, if one
 * was given.
 */
package at.grid.themis.application.form;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class FormListItem extends javax.swing.JPanel {

    private final ThemisApplication app;
    private final ThemisProject project;
    private final CmsFormular form;
    /**
     * Owning list panel; may be null, in which case double clicks and selection changes are not
     * passed on.
     */
    private final FormListPanel parent;

    public FormListItem(CmsFormular form) {
        this(form,null);
    }
    
    public FormListItem(CmsFormular form,FormListPanel parent) {
        app = ThemisApplication.getInstance();
        project = app.getProject();
        // Must run before initialise, which writes into the labels created here.
        initComponents();
        this.form = form;
        this.parent = parent;
        initialise();
    }
    
    private void initialise(){
        // Listens to presses rather than clicks; the press event already carries the click count
        // used to detect a double click.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {

            }
            
            @Override
            public void mousePressed(MouseEvent e) {
                handleClick(e);
            }
        });
        lblTitle.setText(form.getFormName());
        lblAlias.setText(form.getFormAlias());
        // The history line is "-" when the form has no history entry; otherwise it is the
        // formatted event date in the project's time zone followed by the last editor in
        // parentheses, e.g. "<date> (x)" for editor x, while a blank formatted date is followed by
        // "-".
        String history = "-";
        CmsFormularHistory hist = form.getLatestFormHistory();
        if(hist != null){
            history = Util.formatDate(hist.getEventDate(), Util.DATE_READ, project.getTimeZone());
            if(history.trim().isEmpty()){
                history += "-";
            }
            history +=" (" +hist.getAttributeValue("meta_lasteditby") + ")";
        }
        lblHistory.setText(history);
    }
    
    private void handleClick(MouseEvent e){
        // Exactly two clicks edit the form; one, three or more fall through to plain selection, so
        // a triple click just re-selects the row.
        if(e.getClickCount()== 2){
            if(parent != null){
                parent.editForm(form);
            }
        }else{
            handleSingleClick();
        }
        
        
    }
    
    /**
     * Requires this row to be inside a container. Every FormListItem sibling, this one included,
     * is unchecked first, then this row is checked, leaving one selected row among them; each
     * actual state change fires the checkbox listener.
     */
    public void handleSingleClick(){
        Component[] components = getParent().getComponents();
        for(Component c : components){
            if(c instanceof FormListItem){
                ((FormListItem) c).setSelectCheckbox(false);
            }
        }
        setSelectCheckbox(true);
    }
    
    public void setSelectCheckbox(boolean flag){
        chkSelection.setSelected(flag); 
    }
    
    public boolean isSelected(){
        return chkSelection.isSelected();
    }
    
    public CmsFormular getForm(){
        return form;
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        chkSelection = new javax.swing.JCheckBox();
        panelContent = new javax.swing.JPanel();
        panelLine1 = new javax.swing.JPanel();
        lblTitle = new javax.swing.JLabel();
        lblAlias = new javax.swing.JLabel();
        panelLine2 = new javax.swing.JPanel();
        lblHistory = new javax.swing.JLabel();

        setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Height is pinned at 42 pixels while the width may grow up to Integer.MAX_VALUE, so rows
        // stretch sideways but not vertically in a box layout.
        setMaximumSize(new java.awt.Dimension(2147483647, 42));
        setMinimumSize(new java.awt.Dimension(59, 42));
        setPreferredSize(new java.awt.Dimension(59, 42));
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.LINE_AXIS));

        chkSelection.setToolTipText(org.openide.util.NbBundle.getMessage(FormListItem.class, "FormListItem.chkSelection.toolTipText")); // NOI18N
        chkSelection.setMargin(new java.awt.Insets(8, 8, 8, 8));
        chkSelection.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkSelectionItemStateChanged(evt);
            }
        });
        add(chkSelection);

        panelContent.setLayout(new javax.swing.BoxLayout(panelContent, javax.swing.BoxLayout.PAGE_AXIS));

        panelLine1.setLayout(new javax.swing.BoxLayout(panelLine1, javax.swing.BoxLayout.LINE_AXIS));

        lblTitle.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(FormListItem.class, "FormListItem.lblTitle.text")); // NOI18N
        lblTitle.setMaximumSize(new java.awt.Dimension(999, 999));
        panelLine1.add(lblTitle);

        lblAlias.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblAlias, org.openide.util.NbBundle.getMessage(FormListItem.class, "FormListItem.lblAlias.text")); // NOI18N
        panelLine1.add(lblAlias);

        panelContent.add(panelLine1);

        panelLine2.setLayout(new javax.swing.BoxLayout(panelLine2, javax.swing.BoxLayout.LINE_AXIS));

        org.openide.awt.Mnemonics.setLocalizedText(lblHistory, org.openide.util.NbBundle.getMessage(FormListItem.class, "FormListItem.lblHistory.text")); // NOI18N
        lblHistory.setMaximumSize(new java.awt.Dimension(999, 999));
        panelLine2.add(lblHistory);

        panelContent.add(panelLine2);

        add(panelContent);
    }

    /**
     * Runs only when the checkbox state actually changes, so a single click that moves the
     * selection can notify the parent twice: once for the row that is cleared and once for this
     * row.
     */
    private void chkSelectionItemStateChanged(java.awt.event.ItemEvent evt) {
        // Both branches recolour this panel and all nested panels together, since each paints its
        // own background: light grey when checked, RGB 242,242,242 otherwise.
        if(isSelected()){
            setBackground(Color.LIGHT_GRAY);
            chkSelection.setBackground(Color.LIGHT_GRAY);
            panelContent.setBackground(Color.LIGHT_GRAY);
            panelLine1.setBackground(Color.LIGHT_GRAY);
            panelLine2.setBackground(Color.LIGHT_GRAY);
        }else{
            setBackground(new Color(242,242,242));
            chkSelection.setBackground(new Color(242,242,242));
            panelContent.setBackground(new Color(242,242,242));
            panelLine1.setBackground(new Color(242,242,242));
            panelLine2.setBackground(new Color(242,242,242));
        }
        if(parent != null){
            parent.itemClicked(this);
        }
    }


    private javax.swing.JCheckBox chkSelection;
    private javax.swing.JLabel lblAlias;
    private javax.swing.JLabel lblHistory;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JPanel panelContent;
    private javax.swing.JPanel panelLine1;
    private javax.swing.JPanel panelLine2;
}
