/*
 * Edits the "measure" attribute of an observation element in a text area, with a combo box of
 * measure templates that can rewrite that text. populate and apply touch the element only when it
 * is a CmsObservation; for any other element they return at once and the area stays empty.
 * Applying a template passes three checks in order: allowEdit, the observation type, and the
 * project's current-event check. It then loads the selected template by id, replaces the area text
 * with the template's result for the current text, and marks the element unsaved. The clear and
 * date buttons change only the area.
 */
package at.grid.themis.application.ui.attributes;

import at.grid.cms.element.CmsElement;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.ontology.swing.ui.PDControlScrollPane;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class MeasureAttributePanel extends AbstractAttributePanel
{


    /**
     * The super constructor stores the element, so initComponents and then populate can use it.
     * The order matters because populate writes into the text area that initComponents creates.
     */
    public MeasureAttributePanel(CmsElement element)
    {
        super(element);
        
        // init components defined in init Netbeans
        initComponents();
        
        populate();  
    }

    
    
    @Override
    public void populate()
    {
        // A null element also fails instanceof, so this single check covers both null and a wrong
        // element type.
        if (!(element instanceof CmsObservation))
            return;
        
        // The value is read under the fixed key "measure", the same key that apply writes.
        fldObservationMeasure.setText(element.getAttributeValue("measure"));
        // The settings value replaces the 5 rows set in initComponents.
        fldObservationMeasure.setRows(app.getSettings().getDisplayTextareaSize());
        
        // The area is passed to the THEMIS helper on every populate call, not only once at
        // construction.
        THEMIS.removeUsualTabBehavior(fldObservationMeasure);
    }

    
    
    @Override
    public void apply()
    {
        if (!(element instanceof CmsObservation))
            return;
        
        // This is the only place the text reaches the element. Template, clear and date actions
        // stay in the area until this runs.
        element.setAttributeValue("measure", fldObservationMeasure.getText());
    }

 
    
    
    // -------------------------------------------
    
    
    private void applyMeasureTemplate()
    {
        // Checked first, so when allowEdit is false the button does nothing and shows no warning.
        if (!allowEdit)
            return;
        
        if (!(element instanceof CmsObservation))
            return;
        
        // The selection must be a CmsBasicElement, or this cast throws; only its id is used. It is
        // null when nothing is selected, and that case is handled below.
        CmsBasicElement ele = (CmsBasicElement)fldTemplateMeasure.getSelectedItem();
        
        // If the project's check fails, a warning is shown from the application bundle and the
        // text is left unchanged.
        if (!project.checkForCurrentEvent(false))
        {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.chooseEventFirstNotif.text"));
            return;
        }
        
        if (ele != null && element != null)
        {
            // The template is loaded from the project by id for the current user rather than taken
            // from the combo item. A null result leaves the text unchanged.
            CmsMeasureTemplate template = (CmsMeasureTemplate)project.loadElement(ele.getId(), project.getUser());
            
            if (template != null)
            {
                String m = fldObservationMeasure.getText();
                
                // The whole area text is replaced by whatever getNewMeasureText builds from the
                // current text, so that method decides how the old text is used.
                fldObservationMeasure.setText(template.getNewMeasureText(m));
                
                // The element is marked unsaved even though its "measure" value is still the old
                // one; apply must run to store the new text.
                element.setSaved(false);
            }
        }
    }
    
    
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        panelMeasureTemaplate = new JPanel();
        fldTemplateMeasure = new JComboBox<>();
        btnApplyTemplateMeasure = new JButton();
        scrollMeasure = new PDControlScrollPane();
        fldObservationMeasure = new JTextArea();
        btnObservationCleareMeasure = new JButton();
        btnObservationMeasureCalendar = new JButton();

        setLayout(new GridBagLayout());

        // An inner panel with its own GridBagLayout holds the combo box and the apply button in
        // one row.
        panelMeasureTemaplate.setLayout(new GridBagLayout());

        fldTemplateMeasure.setFont(THEMIS.fontList);
        // The combo box starts with an empty model, so the apply button finds no selection until
        // items are added.
        fldTemplateMeasure.setModel(new DefaultComboBoxModel<>());
        fldTemplateMeasure.setMinimumSize(new Dimension(100, 30));
        fldTemplateMeasure.setPreferredSize(new Dimension(100, 30));
        // gridx is left unset, so the combo box and then the button are placed left to right. Only
        // the combo box has weightx, so it takes the spare width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 0, 3, 3);
        panelMeasureTemaplate.add(fldTemplateMeasure, gridBagConstraints);

        btnApplyTemplateMeasure.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnApplyTemplateMeasure, NbBundle.getMessage(MeasureAttributePanel.class, "MeasureAttributePanel.btnApplyTemplateMeasure.text")); // NOI18N
        btnApplyTemplateMeasure.setToolTipText(NbBundle.getMessage(MeasureAttributePanel.class, "MeasureAttributePanel.btnApplyTemplateMeasure.toolTipText")); // NOI18N
        btnApplyTemplateMeasure.setBorder(new SoftBevelBorder(0));
        btnApplyTemplateMeasure.setPreferredSize(new Dimension(35, 35));
        btnApplyTemplateMeasure.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnApplyTemplateMeasureActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 0);
        panelMeasureTemaplate.add(btnApplyTemplateMeasure, gridBagConstraints);

        // The template row takes row 1 of column 0 only, above the text area. It stretches
        // horizontally but not vertically.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        add(panelMeasureTemaplate, gridBagConstraints1);

        fldObservationMeasure.setColumns(20);
        fldObservationMeasure.setFont(THEMIS.fontTextfield);
        fldObservationMeasure.setLineWrap(true);
        fldObservationMeasure.setRows(5);
        fldObservationMeasure.setWrapStyleWord(true);
        scrollMeasure.setViewportView(fldObservationMeasure);

        // The text area spans rows 2 and 3, beside the clear and date buttons in column 1, and
        // takes all spare space through its weights.
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.gridheight = 2;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        add(scrollMeasure, gridBagConstraints2);

        btnObservationCleareMeasure.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnObservationCleareMeasure, NbBundle.getMessage(MeasureAttributePanel.class, "MeasureAttributePanel.btnObservationCleareMeasure.text")); // NOI18N
        btnObservationCleareMeasure.setToolTipText(NbBundle.getMessage(MeasureAttributePanel.class, "MeasureAttributePanel.btnObservationCleareMeasure.toolTipText")); // NOI18N
        btnObservationCleareMeasure.setBorder(new SoftBevelBorder(0));
        btnObservationCleareMeasure.setMinimumSize(new Dimension(30, 30));
        btnObservationCleareMeasure.setPreferredSize(new Dimension(30, 30));
        btnObservationCleareMeasure.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnObservationCleareMeasureActionPerformed(evt);
            }
        });
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.ipadx = 5;
        gridBagConstraints2.ipady = 5;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.insets = new Insets(0, 5, 0, 0);
        add(btnObservationCleareMeasure, gridBagConstraints2);

        btnObservationMeasureCalendar.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/calendar.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnObservationMeasureCalendar, NbBundle.getMessage(MeasureAttributePanel.class, "MeasureAttributePanel.btnObservationMeasureCalendar.text")); // NOI18N
        btnObservationMeasureCalendar.setToolTipText(NbBundle.getMessage(MeasureAttributePanel.class, "MeasureAttributePanel.btnObservationMeasureCalendar.toolTipText")); // NOI18N
        btnObservationMeasureCalendar.setBorder(new SoftBevelBorder(0));
        btnObservationMeasureCalendar.setMinimumSize(new Dimension(30, 30));
        btnObservationMeasureCalendar.setPreferredSize(new Dimension(30, 30));
        btnObservationMeasureCalendar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnObservationMeasureCalendarActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.ipadx = 5;
        gridBagConstraints1.ipady = 5;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.insets = new Insets(5, 5, 0, 0);
        add(btnObservationMeasureCalendar, gridBagConstraints1);
    }// </editor-fold>

    
    private void btnApplyTemplateMeasureActionPerformed(ActionEvent evt)
    {
        applyMeasureTemplate();
    }
    

    private void btnObservationCleareMeasureActionPerformed(ActionEvent evt)
    {
        // Clears only after confirmation, and only the area; the element keeps its value until
        // apply.
        if (Dialogs.getInstance().showConfirmDialog("dialog.clearText"))
            fldObservationMeasure.setText("");
    }
    

    private void btnObservationMeasureCalendarActionPerformed(ActionEvent evt)
    {
        // Date insertion is left to the THEMIS helper, the same one the long-text panel uses.
        THEMIS.addDateToTextarea(fldObservationMeasure);
    }
    
                        
        
    private JButton btnApplyTemplateMeasure;
    private JButton btnObservationCleareMeasure;
    private JButton btnObservationMeasureCalendar;
    private JTextArea fldObservationMeasure;
    /**
     * Declared without a type argument, but applyMeasureTemplate casts every selected item to
     * CmsBasicElement, so only such items may be added.
     */
    private JComboBox fldTemplateMeasure;
    private JPanel panelMeasureTemaplate;
    private JScrollPane scrollMeasure;
    // End of variables declaration
}
