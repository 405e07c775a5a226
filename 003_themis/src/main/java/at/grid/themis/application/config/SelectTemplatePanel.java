/*
 * Lets the user pick one or more templates from a list and hands the choice back through
 * getSelection after the dialog closes. The constructor sorts the passed descriptions and lists
 * only those whose file exists as a regular file. Confirm copies the list's selection into the
 * selection list and closes, or shows a warning when nothing is selected; cancel empties the list
 * and closes. An empty result after closing therefore covers both cancelling and never confirming.
 */
package at.grid.themis.application.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class SelectTemplatePanel extends ThemisPanel
{
    /**
     * Result of the dialog, filled only by the confirm handler and emptied by cancel; getSelection
     * returns it directly.
     */
    private final ArrayList<TemplateDescription> selection = new ArrayList<>();
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel23;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JList<TemplateDescription> lstTemplates;

    /**
     * Collections.sort reorders the caller's list in place and needs TemplateDescription to be
     * comparable; readInternalTemplates runs on the project's template manager before the list is
     * filled.
     */
    public SelectTemplatePanel(ArrayList<TemplateDescription> templates)
    {
        initComponents();
            
        app.getProject().getTemplateManager().readInternalTemplates();
        

        Collections.sort(templates);

        DefaultListModel<TemplateDescription> modelTemplate = (DefaultListModel<TemplateDescription>)lstTemplates.getModel();        
        // Descriptions with no file, or whose file is missing or a directory, are left out without
        // notice, so the list can be shorter than templates or empty.
        for (TemplateDescription td : templates)
        {
            File f = td.getFile();
            if (f == null || !f.isFile())
                continue;
            modelTemplate.addElement(td);
        }
    }
    
    /**
     * Both overrides are empty: the list is filled once in the constructor and the result is read
     * through getSelection, not applied to an element.
     */
    @Override
    public void populate(ProgressHandler ph)
    {}
    
    @Override
    public void apply()
    {}
    
    /**
     * Returns the live list, not a copy; it is empty until confirm succeeds.
     */
    public List<TemplateDescription> getSelection()
    {
        return selection;
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel23 = new JLabel();
        jScrollPane1 = new JScrollPane();
        lstTemplates = new JList<>();
        jPanel1 = new JPanel();
        jButton2 = new JButton();
        jButton1 = new JButton();

        setLayout(new GridBagLayout());

        jLabel23.setFont(THEMIS.fontLabel);
        jLabel23.setForeground(new Color(102, 102, 102));
        Mnemonics.setLocalizedText(jLabel23, NbBundle.getMessage(SelectTemplatePanel.class, "SelectTemplatePanel.jLabel23.text"));
        // Clears any explicit maximum size so the label reports its computed one.
        jLabel23.setMaximumSize(null);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel23, gridBagConstraints);

        // The list gets an empty DefaultListModel here, which the constructor casts and fills;
        // JList's default selection mode allows several entries to be chosen.
        lstTemplates.setModel(new DefaultListModel<TemplateDescription>());
        jScrollPane1.setViewportView(lstTemplates);

        // The scroll pane is the only component with weights, so it takes all extra width and
        // height.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jScrollPane1, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        jButton2.setFont(THEMIS.fontButton);
        jButton2.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif")));
        Mnemonics.setLocalizedText(jButton2, NbBundle.getMessage(SelectTemplatePanel.class, "SelectTemplatePanel.jButton2.text"));
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jButton2, gridBagConstraints);

        jButton1.setFont(THEMIS.fontButton);
        jButton1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif")));
        Mnemonics.setLocalizedText(jButton1, NbBundle.getMessage(SelectTemplatePanel.class, "SelectTemplatePanel.jButton1.text"));
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jButton1, gridBagConstraints);

        // The button panel starts a new row because the scroll pane ended the previous one;
        // default constraints keep it centred at its preferred size.
        add(jPanel1, new GridBagConstraints());
    }

    /**
     * Confirm: with nothing selected it shows a warning and returns, leaving the dialog open;
     * otherwise it appends the selected templates in list order and closes.
     */
    private void jButton2ActionPerformed(ActionEvent evt)
    {
        List<TemplateDescription> sels = lstTemplates.getSelectedValuesList();
        if (sels.isEmpty())
        {
            app.getDialog().showWarningDialog("Sie haben keine Vorlage ausgewählte. Um eine oder mehrere Vorlagen zu importieren, klicken Sie die entsprechenden Vorlagen an (Mehrfachauswahl ist möglich)!");
            return;
        }
        
        // addAll appends rather than replaces, so the result holds exactly this choice only when
        // selection was empty beforehand.
        selection.addAll(lstTemplates.getSelectedValuesList());
        closeDialog();
    }

    /**
     * Cancel: empties selection before closing so callers receive no templates.
     */
    private void jButton1ActionPerformed(ActionEvent evt)
    {
        selection.clear();
        closeDialog();
    }

    /**
     * Fixed minimum of 400 by 400 pixels for this panel.
     */
    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension(400, 400);
    }

    @Override
    public String getDialogCode()
    {
        return "selecttemplate";
    }
    
        
}
