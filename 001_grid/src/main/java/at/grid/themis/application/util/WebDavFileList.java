/*
 * Lists the .themis files found on a WebDAV location and downloads the one the user picks into a
 * temporary folder. The constructor derives the WebDAV user from the URL and fills the list
 * immediately. Callers can then check hasError, open the panel with showDialog, and afterwards
 * read getDialogState and getTargetfile. OK downloads the selection and closes the dialog only
 * when a file arrived, setting the state to OK; Cancel clears the target and closes, leaving the
 * state CANCEL. The dialog's size and position are applied on show and saved on close under one
 * dialog code.
 */
package at.grid.themis.application.util;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.tools.webdavutils.NextcloudWebdav;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;

import org.netbeans.api.progress.BaseProgressUtils;

public class WebDavFileList extends javax.swing.JPanel {

	/**
	 * Key for the dialog title resource and for the stored window size and position, shared by
	 * showDialog and closeDialog.
	 */
	private String DIALOG_CODE = "webdavfilelist";
	
    public static final int DIALOG_WIDTH = 500;
    public static final int DIALOG_HEIGHT = 580;

    public enum DIALOG_STATE { OK, CANCEL }; 
    /**
     * Starts as CANCEL and changes only on a successful OK, so closing the dialog any other way
     * reports CANCEL.
     */
    DIALOG_STATE dialog_state = DIALOG_STATE.CANCEL;

    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Both are read once when the panel is created; download later picks the target folder from
     * this project.
     */
    ThemisProject project = app.getProject();
    
    NextcloudWebdav webdav = new NextcloudWebdav();

    String user;
    /**
     * Set by download and cleared by Cancel; after a failed download it still names the path that
     * was tried.
     */
    File targetfile = null;
    boolean error = false;
    /**
     * A null password selects the WebDAV calls without a password in readFiles and download; an
     * empty string still uses the password variants, although the log line below reports it as
     * anonymous.
     */
    String pwd = null;
    
    /**
     * Creates new form WebDavFileList
     */
    public WebDavFileList(String url, String pwd) {
        initComponents();
        project.getLogger().info("WebDav using version 3 " + (pwd == null || "".equals(pwd) ? "as anonymous" : "with password"));
        webdav.setLogger(project.getLogger());
        this.pwd = pwd;
        lstFiles.setCellRenderer(new SimpleTextRenderer());
        
        // A URL containing "/s/" is read as a public share whose last path segment is the user, so
        // ".../s/Ab12" gives user "Ab12"; any other URL is used directly with user "anonymous".
        if (url.indexOf("/s/") >= 0) {
            // Public Share
        	user = url.substring(url.lastIndexOf("/") + 1);
        	webdav.setWebdavUrlFromPublicShare(url);
        } else {
        	user = "anonymous";
        	webdav.setUrl(url);
        }

        // The list is filled in the constructor, so a server failure shows its error dialog before
        // showDialog is ever called; hasError reports it afterwards.
        readFiles(url, pwd);
    }

    public void readFiles(String url, String pwd) {
        try {
            ArrayList<String> filenames = pwd == null ? webdav.getFilenames(user) : webdav.getFilenames(user, pwd);
            // The cast holds because initComponents installs a DefaultListModel on lstFiles.
            DefaultListModel<String> m = (DefaultListModel<String>) lstFiles.getModel();
            // Clearing first keeps repeated calls from listing a name twice.
            m.clear();
            for (String fn : filenames) {
            	// The suffix check ignores case, so "Plan.THEMIS" is listed while
            	// "plan.themis.bak" is not.
            	if (fn.toLowerCase().endsWith(".themis")) m.addElement(fn);
            }
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog("error.server-access", ex.getMessage());
            ex.printStackTrace();
            // The flag is never reset, so it stays set for the panel's lifetime even if a later
            // readFiles succeeds.
            error = true;
        }
    }
    
    public boolean hasError() {
    	return this.error;
    }
    
    /**
     * Returns true only when a regular file exists at the target path after the transfer; transfer
     * errors are logged, not shown, and surface only as a false result.
     */
    private boolean download() {
        String fn = lstFiles.getSelectedValue();
    	if (fn == null) { 
    		Dialogs.getInstance().showErrorDialog("error.no-file-selected");
    		return false;
    	}
        
        // An open project keeps the download in its own temp location; otherwise the application's
        // temp folder is used.
        if (project.isOpen()) {
        	targetfile = new File(project.getTempfileLocation(), fn);
        } else {
        	targetfile = new File(app.getApplicationDataTempFolder(), fn);
        }
        if (targetfile.exists()) {
        	// Removing an older copy first makes the isFile check below reflect this download
        	// rather than a leftover file.
        	targetfile.delete();
        }
        
        // The transfer runs inside a NetBeans progress dialog labelled with the downloading text
        // from the project resources.
        BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
			@Override
			public void run() {
		        try {
		            if (pwd == null) {
		            	webdav.getFile(fn, user, targetfile);
		            } else {
		            	webdav.getFile(fn, user, pwd, targetfile);
		            }
		        } catch (IOException ex) {
		            project.getLogger().severe("WEBDAV IO error: " + ex.getMessage());
		            ex.printStackTrace();
		        } catch (URISyntaxException ex) {
		            project.getLogger().severe("WEBDAV URI error: " + ex.getMessage());
		            ex.printStackTrace();
		        }
			}
        }, project.getResourceText("progress.downloading-themis-file"));
        
        return targetfile.isFile();
    }

    public File getTargetfile() {
    	return targetfile;
    }


    /**
     * This method is called from within the constructor to initialize the form.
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
        lstFiles.setModel(new javax.swing.DefaultListModel<>());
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
        // A failed download leaves the dialog open and the state CANCEL, so the user can pick
        // another file or cancel.
        if (download()) {
        	dialog_state = DIALOG_STATE.OK;
        	closeDialog();
        }
    }//GEN-LAST:event_btnOkActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Clearing the target makes getTargetfile return null after Cancel, even when an earlier
        // OK attempt had set it.
        targetfile = null;
        closeDialog();
    }//GEN-LAST:event_btnCancelActionPerformed


    public void showDialog() {
    	JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
    	THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setVisible(true);
    }


    private void closeDialog() {
    	// The panel must sit inside a JDialog, as showDialog arranges; any other root pane parent
    	// makes this cast throw.
    	JDialog parent = (JDialog)this.getRootPane().getParent();
    	// Saving before dispose stores the size and position under DIALOG_CODE, the same key
    	// showDialog passes along with the 500 by 580 size.
    	THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
    	parent.dispose();
    }
    
    public DIALOG_STATE getDialogState() {
    	return this.dialog_state;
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
