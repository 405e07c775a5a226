/*
 * Lets the user pick a .themis file from a WebDAV folder or NextCloud share and downloads it to a
 * local temp folder. The constructor builds the panel, connects and fills the list at once;
 * showDialog then wraps the panel in a dialog. OK downloads the selection and closes with state OK
 * only if a local file resulted, while Cancel clears the target file and closes. Afterwards the
 * caller reads getDialogState and getTargetfile, and hasError tells whether the listing failed.
 */
package at.grid.themis.application.util;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.webdav.NextCloudWebDAV;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.netbeans.api.progress.BaseProgressUtils;

public class WebDavFileList extends JPanel {

    /**
     * Serves as the key both for the dialog title resource and for the stored window size and
     * location, so showDialog and closeDialog must use the same value.
     */
    private String DIALOG_CODE = "webdavfilelist";

    public static final int DIALOG_WIDTH = 500;
    public static final int DIALOG_HEIGHT = 580;

    public enum DIALOG_STATE {
        OK, CANCEL
    };

    /**
     * Starts as CANCEL, and only a successful OK changes it, so closing the window any other way,
     * or a failed download, leaves CANCEL.
     */
    DIALOG_STATE dialog_state = DIALOG_STATE.CANCEL;

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    NextCloudWebDAV webdav = null;
    String user;

    /**
     * Set by download before the transfer runs, so it can point to a file that was never written;
     * only state OK means the file existed when the dialog closed.
     */
    File targetfile = null;
    /**
     * Set only by readFiles on an IOException and never reset.
     */
    boolean error = false;
    
    String pwd = null;
    
    public WebDavFileList(String url, String pwd) {
        initComponents();

        project.getLogger().info("WebDav using " + ((pwd == null || "".equals(pwd))?"as anonymous":"with password"));
        this.pwd = pwd;
        
        lstFiles.setCellRenderer(new SimpleTextRenderer());
        
        // GUI fertig
        if (url.indexOf("/s/") >= 0) {
            // A url containing /s/ is treated as a share link, and its last path segment becomes
            // the user; a url ending in /s/Ab12, for example, gives user Ab12.
            user = url.substring(url.lastIndexOf("/")+1);
            webdav = NextCloudWebDAV.fromShareUrl(url, pwd);
        } else {
            user = "anonymous";
            // Any other url logs in as anonymous, with an empty password used in place of null.
            webdav = new NextCloudWebDAV(url, user, pwd == null ? "" : pwd);
        }
        webdav.setLogger(project.getLogger());

        // The list is filled during construction, so a connection error shows its error dialog
        // before showDialog is ever called.
        readFiles(url, pwd);
    }

    public void readFiles(String url, String pwd) {
        
        try {
            ArrayList<String> filenames = webdav.getFilenames("");

            DefaultListModel<String> m = (DefaultListModel<String>) lstFiles.getModel();
            // Cleared only after the listing call has succeeded, so a failed call leaves the
            // previous entries in place.
            m.clear();
            // Keeps only names ending in .themis, ignoring case, so Plan.THEMIS is listed but
            // plan.xml is not.
            for (String fn : filenames) {
                if (fn.toLowerCase().endsWith(".themis")) {
                    m.addElement(fn);
                }
            }
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog("error.server-access", ex.getMessage());
            ex.printStackTrace();
            error = true;
        }
    }

    public boolean hasError() {
        return error;
    }

    /**
     * Returns true only when the selected file exists locally after the transfer. IO errors are
     * logged rather than shown, so this file check is the only sign of success.
     */
    private boolean download() {
        final String fn = lstFiles.getSelectedValue();
        if (fn == null) {
            Dialogs.getInstance().showErrorDialog("error.no-file-selected");
            return false;
        } else {

            if (project.isOpen()) {
                // With an open project the file goes to that project's temp location, otherwise to
                // the application's temp folder, keeping the server file name in both cases.
                targetfile = new File(project.getTempfileLocation(), fn);
            } else {
                targetfile = new File(app.getApplicationDataTempFolder(), fn);
            }
            // Removing a stale copy first keeps the isFile check below from reporting an earlier
            // download as success.
            if (targetfile.exists()) {
                targetfile.delete();
            }

            // The NetBeans call shows a progress dialog while the runnable works and returns when
            // it is done, so the check below sees the finished result.
            BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
                @Override
                public void run() {
                    try {
                        webdav.getFile("", fn, targetfile);
                    } catch (IOException ex) {
                        project.getLogger().severe("WEBDAV IO error: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }, project.getResourceText("progress.downloading-themis-file"));
        }
        return targetfile.isFile();
    }

    public File getTargetfile() {
        return targetfile;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstFiles = new javax.swing.JList<>();
        jPanel1 = new javax.swing.JPanel();
        btnOk = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(WebDavFileList.class, "WebDavFileList.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        lstFiles.setFont(THEMIS.fontList);
        // readFiles casts the model to DefaultListModel, so the list must keep this model type.
        lstFiles.setModel(new javax.swing.DefaultListModel<String>());
    jScrollPane1.setViewportView(lstFiles);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    add(jScrollPane1, gridBagConstraints);

    jPanel1.setLayout(new java.awt.GridBagLayout());

    org.openide.awt.Mnemonics.setLocalizedText(btnOk, org.openide.util.NbBundle.getMessage(WebDavFileList.class, "WebDavFileList.btnOk.text")); // NOI18N
    btnOk.setMinimumSize(new java.awt.Dimension(140, 30));
    btnOk.setPreferredSize(new java.awt.Dimension(140, 30));
    btnOk.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnOkActionPerformed(evt);
        }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel1.add(btnOk, gridBagConstraints);

    org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(WebDavFileList.class, "WebDavFileList.btnCancel.text")); // NOI18N
    btnCancel.setMinimumSize(new java.awt.Dimension(140, 30));
    btnCancel.setPreferredSize(new java.awt.Dimension(140, 30));
    btnCancel.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnCancelActionPerformed(evt);
        }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel1.add(btnCancel, gridBagConstraints);

    add(jPanel1, new java.awt.GridBagConstraints());
}// </editor-fold>//GEN-END:initComponents

private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
    // When download fails the dialog stays open, letting the user pick another file or cancel.
    if (download()) {
        dialog_state = DIALOG_STATE.OK;
        closeDialog();
    }
}//GEN-LAST:event_btnOkActionPerformed

private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
    // Cleared so that getTargetfile returns null after Cancel, even if an earlier OK attempt had
    // set it.
    targetfile = null;
    closeDialog();
}//GEN-LAST:event_btnCancelActionPerformed


    
    public void showDialog() {
        // The title resource key is built from DIALOG_CODE, giving dialog.webdavfilelist.title.
        JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);

        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);

        dlg.setVisible(true);
    }

    private void closeDialog() {
        // Assumes the panel sits in the JDialog created by showDialog; the size and location are
        // saved before dispose so the next showDialog can restore them.
        JDialog parent = (JDialog) getRootPane().getParent();
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }

    public DIALOG_STATE getDialogState() {        
        return dialog_state;
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList<String> lstFiles;
    // End of variables declaration//GEN-END:variables

}
