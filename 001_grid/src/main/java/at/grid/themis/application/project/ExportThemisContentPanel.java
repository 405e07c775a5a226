/*
 * Lets the user pick, in three independent rows, how much of the photos (all, new, none), plans
 * (all, relevant, none) and documents (all, relevant, none) to export, and maps each row between a
 * string code and a group of radio buttons. The constructor builds the form and then selects "all"
 * in every row. The getters read the selected button back as its string, and the package-private
 * setters push a stored string into the buttons. The choice lives only in the button states: the
 * save button just closes the dialog, and populate and apply do nothing.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

/**
 * Panel for choosing which photos, plans and documents are exported.
 */
public class ExportThemisContentPanel extends ThemisPanel {


    /**
     * initComponents must run before anything else because every button field is null until it has
     * been created there.
     */
    public ExportThemisContentPanel(){
        initComponents();

        // Each row defaults to "all", so a getter returns "all" unless a setter call or the user
        // changes it.
        chkFotoAll.setSelected(true);
        chkPlanAll.setSelected(true);
        chkDocumentAll.setSelected(true);
    }

    /**
     * Checks "all" before "new" and falls back to "none", so a row with no selected button also
     * reports "none". For example, if the user clicks New, chkFotoAll turns off, chkFotoNew turns
     * on and the result is "new".
     */
    public String getFotoSelection(){
        if(chkFotoAll.isSelected()) return "all";
        if(chkFotoNew.isSelected()) return "new";
        return "none";
    }

    /**
     * Documents use "relevant" where photos use "new". A caller must pass the matching code back
     * to setDocumentSelection.
     */
    public String getDocumentSelection(){
        if(chkDocumentAll.isSelected()) return "all";
        if(chkDocumentRelevant.isSelected()) return "relevant";
        return "none";
    }

    public String getPlanSelection(){
        if(chkPlanAll.isSelected()) return "all";
        if(chkPlanRelevant.isSelected()) return "relevant";
        return "none";
    }

    /**
     * A null argument leaves the current selection unchanged. So does any string without a case,
     * such as "new" for plans, because the switch has no default. Selecting one button deselects
     * the other two through buttonGroup2.
     */
    void setPlanSelection(String planSelection){
        if(planSelection == null) return;

        switch(planSelection){
            case "all":
                chkPlanAll.setSelected(true);
                break;

            case "relevant":
                chkPlanRelevant.setSelected(true);
                break;

            case "none":
                chkPlanNone.setSelected(true);
                break;
        }
    }

    /**
     * Accepts exactly the three strings that getFotoSelection returns, so feeding a getter result
     * back restores the same button.
     */
    void setFotoSelection(String fotoSelection){
        if(fotoSelection == null) return;

        switch(fotoSelection){
            case "all":
                chkFotoAll.setSelected(true);
                break;

            case "new":
                chkFotoNew.setSelected(true);
                break;

            case "none":
                chkFotoNone.setSelected(true);
                break;
        }
    }

    /**
     * Mirrors setPlanSelection, but acts on the document row and buttonGroup3.
     */
    void setDocumentSelection(String documentSelection){
        if(documentSelection == null) return;

        switch(documentSelection){
            case "all":
                chkDocumentAll.setSelected(true);
                break;

            case "relevant":
                chkDocumentRelevant.setSelected(true);
                break;

            case "none":
                chkDocumentNone.setSelected(true);
                break;
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // There is one button group per row, and each keeps at most one of its three radio buttons
        // selected.
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        buttonGroup3 = new javax.swing.ButtonGroup();
        panelContent = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        chkFotoAll = new javax.swing.JRadioButton();
        chkFotoNew = new javax.swing.JRadioButton();
        chkFotoNone = new javax.swing.JRadioButton();
        jLabel7 = new javax.swing.JLabel();
        chkPlanAll = new javax.swing.JRadioButton();
        chkPlanRelevant = new javax.swing.JRadioButton();
        chkPlanNone = new javax.swing.JRadioButton();
        jLabel8 = new javax.swing.JLabel();
        chkDocumentAll = new javax.swing.JRadioButton();
        chkDocumentRelevant = new javax.swing.JRadioButton();
        chkDocumentNone = new javax.swing.JRadioButton();
        btnSave = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        // The grid has 3 rows and 4 columns with 5 px gaps. Each row is a label followed by its
        // three radio buttons, so the order of the add calls below decides which cell each
        // component lands in.
        panelContent.setLayout(new java.awt.GridLayout(3, 4, 5, 5));

        jLabel6.setFont(THEMIS.fontLabel);
        // The text comes from the NbBundle resource key named here. Mnemonics.setLocalizedText
        // also takes an ampersand in that text as the mnemonic marker.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.jLabel6.text")); // NOI18N
        panelContent.add(jLabel6);

        buttonGroup1.add(chkFotoAll);
        chkFotoAll.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkFotoAll, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkFotoAll.text")); // NOI18N
        panelContent.add(chkFotoAll);

        buttonGroup1.add(chkFotoNew);
        chkFotoNew.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkFotoNew, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkFotoNew.text")); // NOI18N
        panelContent.add(chkFotoNew);

        buttonGroup1.add(chkFotoNone);
        chkFotoNone.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkFotoNone, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkFotoNone.text")); // NOI18N
        panelContent.add(chkFotoNone);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.jLabel7.text")); // NOI18N
        panelContent.add(jLabel7);

        buttonGroup2.add(chkPlanAll);
        chkPlanAll.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkPlanAll, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkPlanAll.text")); // NOI18N
        panelContent.add(chkPlanAll);

        buttonGroup2.add(chkPlanRelevant);
        chkPlanRelevant.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkPlanRelevant, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkPlanRelevant.text")); // NOI18N
        panelContent.add(chkPlanRelevant);

        buttonGroup2.add(chkPlanNone);
        chkPlanNone.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkPlanNone, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkPlanNone.text")); // NOI18N
        panelContent.add(chkPlanNone);

        jLabel8.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.jLabel8.text")); // NOI18N
        panelContent.add(jLabel8);

        buttonGroup3.add(chkDocumentAll);
        chkDocumentAll.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkDocumentAll, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkDocumentAll.text")); // NOI18N
        panelContent.add(chkDocumentAll);

        buttonGroup3.add(chkDocumentRelevant);
        chkDocumentRelevant.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkDocumentRelevant, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkDocumentRelevant.text")); // NOI18N
        panelContent.add(chkDocumentRelevant);

        buttonGroup3.add(chkDocumentNone);
        chkDocumentNone.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkDocumentNone, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.chkDocumentNone.text")); // NOI18N
        panelContent.add(chkDocumentNone);

        // The content grid spans the whole row and stretches horizontally with the panel width,
        // with a 5 px margin on every side.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelContent, gridBagConstraints);

        btnSave.setFont(THEMIS.fontButton);
        // The icon is loaded from the classpath at this resource path.
        btnSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif")));
        org.openide.awt.Mnemonics.setLocalizedText(btnSave, org.openide.util.NbBundle.getMessage(ExportThemisContentPanel.class, "ExportThemisContentPanel.btnSave.text")); // NOI18N
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        // weighty 1.0 gives this last row all the extra vertical space, and SOUTHEAST pins the
        // button to the bottom right. ipadx and ipady enlarge the button by 7 px in each
        // direction.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSave, gridBagConstraints);
    }// </editor-fold>                        

    /**
     * Only closes the dialog and saves nothing here. The selection stays in the radio buttons for
     * the getters to read.
     */
    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {                                        
        closeDialog();
    }                                       

    
    // Variables declaration                     
    private javax.swing.JButton btnSave;
    /**
     * Each of the three groups links the all, new/relevant and none buttons of one row, in the
     * order photo, plan and document.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.ButtonGroup buttonGroup3;
    private javax.swing.JRadioButton chkDocumentAll;
    private javax.swing.JRadioButton chkDocumentNone;
    private javax.swing.JRadioButton chkDocumentRelevant;
    /**
     * chkFotoNew is the only button that maps to the "new" code. The plan and document rows use
     * "relevant" in its place.
     */
    private javax.swing.JRadioButton chkFotoAll;
    private javax.swing.JRadioButton chkFotoNew;
    private javax.swing.JRadioButton chkFotoNone;
    private javax.swing.JRadioButton chkPlanAll;
    private javax.swing.JRadioButton chkPlanNone;
    private javax.swing.JRadioButton chkPlanRelevant;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel panelContent;
    // End of variables declaration                   

    @Override
    public void populate(ProgressHandler ph) {
       
    }

    /**
     * Writes nothing back. The choice is available only through the three getters.
     */
    @Override
    public void apply() {
        
    }

    @Override
    public Dimension getPanelMinimumSize(){
        // The minimum size is 500 by 200 pixels, reported to the ThemisPanel host.
        return new Dimension(500, 200);
    }

    @Override
    public String getDialogCode() {
        // A fixed code string that this panel returns as its dialog code.
        return "exportthemiscontent";
    }
    
}
