/*
 * Collects the connection details for a server in a small Swing form and turns them into one
 * encoded code string. The user picks a server type, enters a URL and a password, and, for the
 * second type only, a user name. Pressing the confirm button calls apply, which builds a JSON
 * object from the fields, passes its text to CryptoUtilites.encryptAes and stores the result in
 * code. Callers read that result through getCode once the dialog has closed; it stays null if the
 * dialog was cancelled, the URL was left blank or encryption threw.
 */
package at.grid.themis.application.server;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.util.CryptoUtilites;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.json.JSONObject;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class ServerCreateCodePanel extends ThemisPanel {

    /**
     * Result of the last apply; null until apply runs, and set back to null whenever apply finds a
     * blank URL or encryption fails.
     */
    String code = null;
    
    public ServerCreateCodePanel() {
        
        initComponents();       
        // The combo box model already starts on its first entry, so this selection may not fire
        // the item listener; the next two lines hide the user row directly to match the NextCloud
        // default.
        fldThemisServerType.setSelectedIndex(0);
        lblUser.setVisible(false);
        fldThemisServerUser.setVisible(false);
        
    }

    @Override
    public void populate(ProgressHandler ph) {
        
      
        
    }

    @Override
    public void apply() {
               
        // Overwrites any earlier code, so pressing confirm again after editing replaces the stored
        // value instead of keeping the old one.
        code = getThemisServerCode();
        
    }
    
    /**
     * Returns whatever the last apply stored, or null if apply has not run or produced nothing.
     */
    public String getCode() {
                
        return code;
    }   
    
    /**
     * Builds the JSON payload from the current field values and returns it encrypted, or null when
     * nothing usable was entered or encryption threw. For example, choosing Apache/IIS with URL,
     * password and user filled in gives an object with the keys url, pwd, user and type set to
     * "apache".
     */
    private String getThemisServerCode() {
        
        JSONObject o = new JSONObject();
        
        // A blank URL field produces no payload at all, whatever the type and password fields
        // contain.
        if (!"".equals(fldThemisServerUrl.getText())) {
            
            // Index 0 is NextCloud, and -1 (no selection) also lands here, so anything but the
            // second entry is treated as NextCloud and gets no user key.
            if (fldThemisServerType.getSelectedIndex() <= 0) {
                
                o.put("url", fldThemisServerUrl.getText());
                // getPassword returns a char array, which is copied into a String so it can go
                // into the JSON object.
                o.put("pwd", new String(fldThemisServerPassword.getPassword()));
                o.put("type", "nextcloud");

            } else {

                o.put("url", fldThemisServerUrl.getText());
                o.put("pwd", new String(fldThemisServerPassword.getPassword()));
                o.put("user", fldThemisServerUser.getText());
                o.put("type", "apache");

            }
        } else {
            
            return null;
            
        }
        
        try {
            
            // The JSON text, not the object, is what gets encrypted, so whoever reads the code
            // must decrypt it and then parse it as JSON.
            return CryptoUtilites.encryptAes(o.toString());
            
        } catch (Exception ex) {
            
            // The failure is only printed; the method then falls through to return null, so apply
            // leaves code null with no message to the user.
            ex.printStackTrace();
            
        }
        
        return null;

    }
    
    @Override
    public String getDialogCode() {
        
        // Fixed key that identifies this panel's dialog to the ThemisPanel code.
        return "servercreatecode";
        
    }
 
    @SuppressWarnings("Convert2Diamond")
    private void initComponents() {

        jLabel91 = new JLabel();
        fldThemisServerType = new JComboBox<String>();
        jLabel89 = new JLabel();
        fldThemisServerUrl = new JTextField();
        lblUser = new JLabel();
        fldThemisServerUser = new JTextField();
        jLabel92 = new JLabel();
        fldThemisServerPassword = new JPasswordField();
        jPanel1 = new JPanel();
        btnClose = new JButton();
        btnCancel = new JButton();

        // Each label is added with default width and each field with gridwidth REMAINDER, so every
        // label and its field share one grid row.
        setLayout(new GridBagLayout());

        jLabel91.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel91, org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.jLabel91.text")); // NOI18N
        jLabel91.setPreferredSize(new Dimension(130, 30));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 3);
        add(jLabel91, gridBagConstraints);

        fldThemisServerType.setFont(THEMIS.fontList);
        // The order of these entries matters: getThemisServerCode and the item listener both go by
        // index, with 0 meaning NextCloud and 1 meaning Apache/IIS.
        fldThemisServerType.setModel(new DefaultComboBoxModel<String>(new String[] { "NextCloud", "Apache/IIS" }));
        fldThemisServerType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldThemisServerTypeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // ipady adds 10 pixels to each field's height beyond its preferred size.
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(fldThemisServerType, gridBagConstraints);

        jLabel89.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel89, org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.jLabel89.text")); // NOI18N
        jLabel89.setPreferredSize(new Dimension(130, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 3);
        add(jLabel89, gridBagConstraints);

        fldThemisServerUrl.setFont(THEMIS.fontTextfield);
        fldThemisServerUrl.setText(org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.fldThemisServerUrl.text")); // NOI18N
        fldThemisServerUrl.setMinimumSize(null);
        fldThemisServerUrl.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldThemisServerUrlActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(fldThemisServerUrl, gridBagConstraints);

        lblUser.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblUser, org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.lblUser.text")); // NOI18N
        lblUser.setPreferredSize(new Dimension(130, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 3);
        add(lblUser, gridBagConstraints);

        fldThemisServerUser.setFont(THEMIS.fontTextfield);
        fldThemisServerUser.setText(org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.fldThemisServerUser.text")); // NOI18N
        fldThemisServerUser.setMinimumSize(null);
        fldThemisServerUser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fldThemisServerUserActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(fldThemisServerUser, gridBagConstraints);

        jLabel92.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel92, org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.jLabel92.text")); // NOI18N
        jLabel92.setPreferredSize(new Dimension(130, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 3);
        add(jLabel92, gridBagConstraints);

        // Like the URL and user fields, the password field starts with text taken from the
        // resource bundle.
        fldThemisServerPassword.setText(org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.fldThemisServerPassword.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(fldThemisServerPassword, gridBagConstraints);

        btnClose.setFont(THEMIS.fontLabelBold);
        btnClose.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClose, org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.btnClose.text")); // NOI18N
        btnClose.setMinimumSize(new Dimension(200, 30));
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        jPanel1.add(btnClose);

        btnCancel.setFont(THEMIS.fontLabelBold);
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(ServerCreateCodePanel.class, "ServerCreateCodePanel.btnCancel.text")); // NOI18N
        btnCancel.setMinimumSize(new Dimension(200, 30));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel1.add(btnCancel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // weighty 1.0 gives this row all spare vertical space, and the SOUTH anchor keeps the
        // button panel at the bottom of the dialog.
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);

    }

    private void fldThemisServerUrlActionPerformed(ActionEvent evt) {
    }

    private void btnCloseActionPerformed(ActionEvent evt) {
        
        // apply runs before closeDialog, so code is already set when the dialog goes away and a
        // caller can read it through getCode.
        apply();
        
        closeDialog();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        // Cancel closes the dialog without calling apply, so code keeps its previous value, which
        // is null if apply never ran.
        closeDialog();
    }
    
    private void fldThemisServerUserActionPerformed(ActionEvent evt) {
    }

    private void fldThemisServerTypeItemStateChanged(ItemEvent evt) {
        
        // Changing the selection fires both a DESELECTED and a SELECTED event; only the SELECTED
        // one is handled, so the visibility is updated once per change.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            
            int idx = fldThemisServerType.getSelectedIndex();
            // Only the Apache/IIS entry (index 1) shows the user row, which matches the only
            // branch that writes a user key into the payload.
            lblUser.setVisible(idx == 1);
            fldThemisServerUser.setVisible(idx == 1);
            
        }
        
    }
    
    @Override
    public Dimension getPanelSize() {
        
        // Preferred size of the dialog: 580 pixels wide and 250 pixels high.
        return new Dimension(580, 250);
        
    }
    
    @Override
    public Dimension getPanelMinimumSize() {
        
        // The width may shrink to 500 pixels, while the height stays at the same 250 as the
        // preferred size.
        return new Dimension(500, 250);
        
    }

    // Variables declaration - do not modify
    private JButton btnCancel;
    private JButton btnClose;
    private JPasswordField fldThemisServerPassword;
    private JComboBox<String> fldThemisServerType;
    private JTextField fldThemisServerUrl;
    private JTextField fldThemisServerUser;
    private JLabel jLabel89;
    private JLabel jLabel91;
    private JLabel jLabel92;
    private JPanel jPanel1;
    private JLabel lblUser;

}
