/*
 * Edits one long-text attribute of a CMS element in a wrapping text area, using the attribute's
 * CMS code as the key. The constructor builds the components, stores the attribute and then calls
 * populate, which copies the element's value into the area. apply writes the area's text back
 * under the same code. The clear and date buttons change only the area, so their edits reach the
 * element only when apply is called. append and getText let other code add to the text or read it
 * without going through the element.
 */
package at.grid.themis.application.ui.attributes;

import at.grid.cms.element.CmsElement;
import at.grid.ontology.swing.ui.PDControlScrollPane;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.attribute.ThemisAttribute;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class LongtextAttributePanel extends AbstractAttributePanel
{
    /**
     * The attribute whose CMS code picks the element value that is shown and stored; if it or its
     * code is null, populate and apply do nothing.
     */
    ThemisAttribute ta;
    
    public LongtextAttributePanel(CmsElement element, ThemisAttribute ta)
    {
        super(element);
        
        // init components defined in init Netbeans
        initComponents();
        
        // Assigned after initComponents and before populate, because populate reads it; the
        // element was already stored by the super constructor.
        this.ta = ta;
        
        populate();  
    }    
    
    
    @Override
    public void populate()
    {
        // All three must be present; otherwise the area stays empty and keeps the four rows set in
        // initComponents.
        if (element !=  null && ta != null && ta.getCmsCode() != null)
        {
            fldLongtext.setText(element.getAttributeValue(ta.getCmsCode()));
            // The row count from the settings replaces the 4 rows set in initComponents, so the
            // visible height follows the configured textarea size.
            fldLongtext.setRows(app.getSettings().getDisplayTextareaSize());
        }
    }
    

    @Override
    public void apply()
    {
        // Same guard as populate: without an element, attribute or code the typed text is dropped
        // without any message.
        if (element !=  null && ta != null && ta.getCmsCode() != null)
            element.setAttributeValue(ta.getCmsCode(), fldLongtext.getText());
    }

    
    /**
     * Adds s as a new line, inserting a newline only when text is already present. Example: on an
     * empty area, append("a") gives "a"; a following append("b") gives "a\nb".
     */
    public void append(String s)
    {
        String t = fldLongtext.getText();
        fldLongtext.setText(t + (t.isEmpty() ? "" : "\n") + s);
    }
    
    
    public String getText()
    {
        return(fldLongtext.getText());
    }
    
    
    // --------------------------------------------------------------
    

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        scrollLongtext = new PDControlScrollPane();
        fldLongtext = new JTextArea();
        btnClear = new JButton();
        btnAddDate = new JButton();

        setLayout(new GridBagLayout());

        fldLongtext.setColumns(20);
        fldLongtext.setFont(THEMIS.fontTextfield);
        fldLongtext.setLineWrap(true);
        fldLongtext.setRows(4);
        fldLongtext.setWrapStyleWord(true);
        scrollLongtext.setViewportView(fldLongtext);

        // The scroll pane sits in column 0, spans rows 1 and 2 so it runs beside both buttons, and
        // takes all spare width and height through its weights.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(scrollLongtext, gridBagConstraints);

        btnClear.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnClear, NbBundle.getMessage(LongtextAttributePanel.class, "LongtextAttributePanel.btnClear.text")); // NOI18N
        btnClear.setBorder(new SoftBevelBorder(0));
        btnClear.setMinimumSize(new Dimension(30, 30));
        btnClear.setPreferredSize(new Dimension(30, 30));
        btnClear.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnClearActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        add(btnClear, gridBagConstraints);

        btnAddDate.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/calendar.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAddDate, NbBundle.getMessage(LongtextAttributePanel.class, "LongtextAttributePanel.btnAddDate.text")); // NOI18N
        btnAddDate.setBorder(new SoftBevelBorder(0));
        btnAddDate.setMinimumSize(new Dimension(30, 30));
        btnAddDate.setPreferredSize(new Dimension(30, 30));
        btnAddDate.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnAddDateActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        add(btnAddDate, gridBagConstraints);
    }// </editor-fold>


    private void btnClearActionPerformed(ActionEvent evt)
    {
        // Clears only after the user confirms, and clears only the area; the element keeps its old
        // value until apply runs.
        if (Dialogs.getInstance().showConfirmDialog("dialog.clearText"))
            fldLongtext.setText("");
    }


    private void btnAddDateActionPerformed(ActionEvent evt)
    {
        THEMIS.addDateToTextarea(fldLongtext);
    }


    // Variables declaration - do not modify
    protected JButton btnAddDate;
    /**
     * Protected, unlike the private fields in the measure panel, so subclasses can reach the
     * buttons and the text area.
     */
    protected JButton btnClear;
    protected JTextArea fldLongtext;
    protected JScrollPane scrollLongtext;
    // End of variables declaration
}
