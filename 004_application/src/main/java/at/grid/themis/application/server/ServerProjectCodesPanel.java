/*
 * Lets a user with a full license manage the access codes of the current project on its cloud
 * server. It also turns an access code into an encrypted project code, shown as text and as a QR
 * image. populate loads the project's server record, its permission and valid access codes, into
 * the combo box and the accesscodes list. createProjectCode builds, encrypts and renders the
 * project code, and uploads the access code only when accesscodes does not already hold it.
 * Upload, delete and set-permission each read the server record, change one part of it and write
 * the whole record back, all inside ThemisTaskWithDialog tasks that report progress through
 * message keys. After accesscodes changes, updateAccessCodes redraws the list from it.
 */
package at.grid.themis.application.server;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.barcode.BarcodeGenerator;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.util.CryptoUtilites;
import at.grid.util.ProgressHandler;

import com.google.zxing.WriterException;

import java.awt.Dimension;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ThemisPanel page whose inherited project and app fields supply the cloud server, the project
 * UUID and the error dialogs used throughout.
 */
public class ServerProjectCodesPanel extends ThemisPanel {

  /**
   * Local mirror of the server's valid access codes and the source of the JList. createProjectCode
   * only appends a code it does not already contain, and only after the server accepted it.
   */
  private final ArrayList<String> accesscodes = new ArrayList<>();
  /**
   * Owning settings wizard, null when the no-argument constructor is used. populate only disables
   * controls, invalidates the page and shows an error for an unreachable server when this is set.
   */
  private final ProjectSettingsPanel wizard;
  private JButton btnCopyToClipboard;
  private JButton btnDeleteAccessCode;
  private JButton btnSetServerPermission;
  private JButton btnThemisServerCreateCode;
  private ButtonGroup buttonGroup1;
  private ButtonGroup buttonGroup2;
  private JTextField fldThemisServerAccessCode;
  private JComboBox<String> fldThemisServerPermission;
  private JTextField fldThemisServerProjectCode;
  private JLabel jLabel2;
  private JLabel jLabel86;
  private JLabel jLabel91;
  private JLabel jLabel93;
  private JLabel jLabel94;
  private JLabel jLabel95;
  private JPanel jPanel2;
  private JPanel jPanel4;
  private JPanel jPanel5;
  private JPanel jPanel6;
  private JScrollPane jScrollPane1;
  private JTextArea jTextArea1;
  private JLabel lblThemisServerProjectQRcode;
  private JList<String> lstAccessCodes;
  private JPanel panelAcessPermission;
  private JPanel panelServer;
  private JScrollPane panelServerScroll;

  /**
   * Builds the panel without a wizard, so populate later returns quietly, with controls left
   * enabled, if the server can't be reached.
   */
  public ServerProjectCodesPanel() {
    this(null);
  }

  /**
   * Creates new form ServerProjectCodesPanel
   *
   * @param wizard The wizard panel
   */
  public ServerProjectCodesPanel(ProjectSettingsPanel wizard) {
    // The components must exist before the permission row can be hidden below.
    initComponents();
    this.wizard = wizard;
    // Hides the row holding the permission combo box and its set button, although initComponents
    // adds it to the layout.
    this.panelAcessPermission.setVisible(false);
  }

  @Override
  public void populate() {
    // Runs the loading work under a progress dialog and hands the task's progress handler to
    // populate(ph).
    ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
      populate(ph);
    });
  }

  /**
   * Loads the server state into the page. It hides the whole panel unless the license level is
   * exactly FULL, and it stops early when the server is unreachable. Otherwise it sets the
   * permission combo box and appends the server's access codes to accesscodes.
   */
  @Override
  public void populate(ProgressHandler ph) {
    try {
      // An exact match is required, so any level other than FULL hides the page and skips all
      // server access.
      if (!(ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL))) {
        this.setVisible(false);
        return;
      }

      // Re-enabled first because an earlier call may have disabled the controls when the server
      // was unreachable.
      this.enableDialogComponents(true);

      ph.progress("task.server.progress.connecting");
      ThemisCloudServer s = this.project.getThemisServer();
      if (!s.isServerAvailable()) {
        // Only inside a wizard is the failure made visible. The controls are locked, the wizard
        // marks this page invalid, and an error is shown.
        if (wizard != null) {
          this.enableDialogComponents(false);
          this.wizard.invalidatePanel(this);
          this.app.getDialog().showErrorDialog("task.server.progress.connection-error");
        }
        return;
      }

      ph.progress("task.server.progress.read-config");
      // The project's UUID string is the key of its record on the server.
      ThemisCloudProjectInfo info = s.readProjectInfo(this.project.getProjectElement().getUUIDasString());

      // OPEN selects index 0, while USER and any other permission value select index 1, the
      // reverse of the mapping in btnSetServerPermissionActionPerformed.
      switch (info.getPermission()) {
        case OPEN:
          this.fldThemisServerPermission.setSelectedIndex(0);
          break;
        case USER:
        default:
          this.fldThemisServerPermission.setSelectedIndex(1);
          break;
      }
      // Appends without clearing, so codes already in the list stay there alongside the ones just
      // read.
      this.accesscodes.addAll(info.getValidAccessCodes());
      this.updateAccessCodes();
    } catch (IOException | JDOMException ex) {
      // A read or XML parse failure only shows an error. The list keeps whatever it held before.
      Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error", ex);
    }
  }

  /**
   * Switches the access-code field, create button, list, delete button and copy button together.
   * The permission controls and the project-code field are not touched.
   */
  private void enableDialogComponents(boolean enabled) {
    this.fldThemisServerAccessCode.setEnabled(enabled);
    this.btnThemisServerCreateCode.setEnabled(enabled);
    this.lstAccessCodes.setEnabled(enabled);
    this.btnDeleteAccessCode.setEnabled(enabled);
    this.btnCopyToClipboard.setEnabled(enabled);
  }

  /**
   * Nothing is saved here, because each action on this page writes to the server as soon as it
   * runs.
   */
  @Override
  public void apply() {
  }

  /**
   * Sorts accesscodes in place, then rebuilds the list model from it. For example, codes [beta,
   * alpha] show as alpha, beta. The casts depend on the DefaultListModel installed in
   * initComponents.
   */
  public void updateAccessCodes() {
    Collections.sort(this.accesscodes);
    ((DefaultListModel) this.lstAccessCodes.getModel()).removeAllElements();
    this.accesscodes.forEach((s) -> {
      ((DefaultListModel) this.lstAccessCodes.getModel()).addElement(s);
    });
  }

  /**
   * Adds accessCode to the project's server record through read, add and write, and returns the ok
   * flag the task left in result.
   */
  private boolean uploadProjectCode(String accessCode) {
    // A mutable holder is used because the lambda below can't assign a captured local boolean.
    ThemisTaskResult result = new ThemisTaskResult();

    ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
      try {
        ph.progress("task.server.progress.connecting");
        ThemisCloudServer s = this.project.getThemisServer();
        if (!s.isServerAvailable()) {
          this.app.getDialog().showErrorDialog("task.server.progress.connection-error");
          return;
        }

        ph.progress("task.server.progress.read-config");
        ThemisCloudProjectInfo info = s.readProjectInfo(this.project.getProjectElement().getUUIDasString());

        ph.progress("task.server.progress.update-config");
        // The second ServerAccess argument is left as an empty string for every code created here.
        info.addAccessCode(new ThemisCloudProjectInfo.ServerAccess(accessCode, ""));
        // Writes back the whole record just read, now including the new code.
        s.updateProjectInfo(info);
        result.setOk(true);
      } catch (IOException | IllegalArgumentException | JDOMException ex) {
        Dialogs.getInstance().showErrorDialog("task.server.progress.access-code-error", ex);
        result.setOk(false);
      }
    });
    return result.isOk();
  }

  /**
   * Clears the previous output, builds a JSON payload from the server settings, the project UUID
   * and the typed access code, and encrypts its text into the project code. It then shows the code
   * as text and as a QR image. Only an access code not yet in accesscodes is sent to the server.
   */
  private void createProjectCode() {
    try {
      // Cleared first so a failure further down never leaves the code of a different access code
      // on screen.
      this.fldThemisServerProjectCode.setText(null);
      this.lblThemisServerProjectQRcode.setIcon(null);

      String accessCode = this.fldThemisServerAccessCode.getText();
      // An empty field ends here with an error, and the code field and image stay cleared.
      if ("".equals(accessCode)) {
        this.app.getDialog().showErrorDialog("dialog.server.access-code");
        return;
      }

      ThemisCloudServer s = this.project.getThemisServer();
      JSONObject o = new JSONObject();
      // These six keys and values, including the server user and password, form the whole content
      // that is encrypted into the project code.
      o.put("type", s.getTypeAsString())
        .put("url", s.getUrl())
        .put("user", s.getUser())
        .put("pwd", s.getPassword())
        .put("uuid", this.project.getProjectElement().getUUIDasString())
        .put("access", accessCode);

      // The code is shown before any upload, so the text field keeps it even when the upload below
      // fails.
      String projectCode = CryptoUtilites.encryptAes(o.toString());
      this.fldThemisServerProjectCode.setText(projectCode);

      BufferedImage bi = BarcodeGenerator.createQRcodeImage(projectCode, 200, 1);
      // Clears the label text so only the QR image is visible.
      this.lblThemisServerProjectQRcode.setText("");
      this.lblThemisServerProjectQRcode.setIcon(new ImageIcon(bi));

      // A known code is not uploaded again, so selecting an entry in the list only redraws its
      // project code.
      if (this.accesscodes.contains(accessCode)) {
        return;
      }

      // The local list changes only after the server accepted the code, keeping accesscodes in
      // step with the server record.
      boolean success = uploadProjectCode(accessCode);
      if (success) {
        this.accesscodes.add(accessCode);
        this.updateAccessCodes();
      } else {
        // A failed upload removes the QR image and label text, but the text field still shows the
        // generated code.
        this.lblThemisServerProjectQRcode.setText(null);
        this.lblThemisServerProjectQRcode.setIcon(null);
      }
    } catch (WriterException
      | IOException
      | InvalidAlgorithmParameterException
      | InvalidKeyException
      | NoSuchAlgorithmException
      | BadPaddingException
      | IllegalBlockSizeException
      | NoSuchPaddingException
      | JSONException ex) {
      // WriterException comes from QR rendering, the javax.crypto and key exceptions from
      // encryption, and JSONException from building the payload. Each one ends the method with an
      // error dialog.
      Dialogs.getInstance().showErrorDialog("task.server.progress.access-code-error", ex);
    }
  }

  /**
   * Clears the shown code and image, then removes the code from the server record, but only when
   * accesscodes contains it. A code missing locally is not sent to the server.
   */
  private void deleteProjectCode(String access) {
    // The display is cleared even when the code is not in the list and nothing else happens.
    this.fldThemisServerProjectCode.setText(null);
    this.lblThemisServerProjectQRcode.setIcon(null);
    if (this.accesscodes.contains(access)) {
      ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
        try {
          ph.progress("task.server.progress.connecting");
          ThemisCloudServer s = this.project.getThemisServer();
          if (!s.isServerAvailable()) {
            this.app.getDialog().showErrorDialog("task.server.progress.connection-error");
            return;
          }

          ph.progress("task.server.progress.update-config");
          ThemisCloudProjectInfo info = s.readProjectInfo(this.project.getProjectElement().getUUIDasString());
          // Removal changes only the copy just read, which updateProjectInfo then writes back
          // whole.
          info.removeAccessCode(access);
          s.updateProjectInfo(info);
          // The local list changes only after the server write returned, so a failed update leaves
          // the list as it was.
          this.accesscodes.remove(access);
          this.updateAccessCodes();
        } catch (IOException | IllegalArgumentException | JDOMException ex) {
          Dialogs.getInstance().showErrorDialog("task.server.progress.config-update-error", ex);
        }
      });
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    buttonGroup1 = new javax.swing.ButtonGroup();
    buttonGroup2 = new javax.swing.ButtonGroup();
    panelServerScroll = new javax.swing.JScrollPane();
    panelServer = new javax.swing.JPanel();
    jLabel86 = new javax.swing.JLabel();
    panelAcessPermission = new javax.swing.JPanel();
    jLabel93 = new javax.swing.JLabel();
    fldThemisServerPermission = new javax.swing.JComboBox<>();
    btnSetServerPermission = new javax.swing.JButton();
    jLabel94 = new javax.swing.JLabel();
    jTextArea1 = new javax.swing.JTextArea();
    jPanel6 = new javax.swing.JPanel();
    fldThemisServerAccessCode = new javax.swing.JTextField();
    btnThemisServerCreateCode = new javax.swing.JButton();
    jLabel95 = new javax.swing.JLabel();
    jPanel4 = new javax.swing.JPanel();
    jPanel5 = new javax.swing.JPanel();
    jScrollPane1 = new javax.swing.JScrollPane();
    lstAccessCodes = new javax.swing.JList<>();
    btnDeleteAccessCode = new javax.swing.JButton();
    jPanel2 = new javax.swing.JPanel();
    lblThemisServerProjectQRcode = new javax.swing.JLabel();
    jLabel91 = new javax.swing.JLabel();
    fldThemisServerProjectCode = new javax.swing.JTextField();
    btnCopyToClipboard = new javax.swing.JButton();
    jLabel2 = new javax.swing.JLabel();

    setMinimumSize(new java.awt.Dimension(200, 10));
    setLayout(new java.awt.BorderLayout());

    // No horizontal scroll bar is ever shown for this page, only a vertical one.
    panelServerScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    panelServer.setLayout(new java.awt.GridBagLayout());

    jLabel86.setFont(THEMIS.fontSubheading);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel86, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.jLabel86.text")); // NOI18N
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    // REMAINDER ends the GridBag row at this component, which is how most components here stack as
    // one per row.
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 15, 3);
    panelServer.add(jLabel86, gridBagConstraints);

    panelAcessPermission.setLayout(new java.awt.GridBagLayout());

    jLabel93.setFont(THEMIS.fontLabel);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel93, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.jLabel93.text")); // NOI18N
    jLabel93.setMinimumSize(null);
    jLabel93.setPreferredSize(null);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 3);
    panelAcessPermission.add(jLabel93, gridBagConstraints);

    fldThemisServerPermission.setFont(THEMIS.fontList);
    // Item order matters: index 0 is read as OPEN and index 1 as USER by populate and the
    // set-permission handler.
    fldThemisServerPermission.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Keine Einschränkung", "Ausgewählte Anwender" }));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelAcessPermission.add(fldThemisServerPermission, gridBagConstraints);

    btnSetServerPermission.setFont(THEMIS.fontButton);
    btnSetServerPermission.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(btnSetServerPermission, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.btnSetServerPermission.text")); // NOI18N
    btnSetServerPermission.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnSetServerPermissionActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelAcessPermission.add(btnSetServerPermission, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    // The permission row is placed in the layout here, but the constructor hides it right after
    // initComponents.
    panelServer.add(panelAcessPermission, gridBagConstraints);

    jLabel94.setFont(THEMIS.fontLabel);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel94, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.jLabel94.text")); // NOI18N
    jLabel94.setMinimumSize(null);
    jLabel94.setPreferredSize(null);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelServer.add(jLabel94, gridBagConstraints);

    // A read-only, grey, word-wrapped text area that shows a fixed help text from the resource
    // bundle.
    jTextArea1.setEditable(false);
    jTextArea1.setBackground(new java.awt.Color(240, 240, 240));
    jTextArea1.setColumns(20);
    jTextArea1.setFont(THEMIS.fontLabelSmall);
    jTextArea1.setLineWrap(true);
    jTextArea1.setRows(3);
    jTextArea1.setText(org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.jTextArea1.text")); // NOI18N
    jTextArea1.setWrapStyleWord(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
    panelServer.add(jTextArea1, gridBagConstraints);

    jPanel6.setLayout(new java.awt.GridBagLayout());

    // One column keeps the preferred width small. The width actually comes from fill and weightx,
    // with 150 pixels as its minimum.
    fldThemisServerAccessCode.setColumns(1);
    fldThemisServerAccessCode.setFont(THEMIS.fontTextfield);
    fldThemisServerAccessCode.setText(org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.fldThemisServerAccessCode.text")); // NOI18N
    fldThemisServerAccessCode.setMinimumSize(new java.awt.Dimension(150, 30));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel6.add(fldThemisServerAccessCode, gridBagConstraints);

    btnThemisServerCreateCode.setFont(THEMIS.fontButton);
    btnThemisServerCreateCode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/qr-code24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(btnThemisServerCreateCode, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.btnThemisServerCreateCode.text")); // NOI18N
    btnThemisServerCreateCode.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnThemisServerCreateCodeActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel6.add(btnThemisServerCreateCode, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    panelServer.add(jPanel6, gridBagConstraints);

    jLabel95.setFont(THEMIS.fontLabel);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel95, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.jLabel95.text")); // NOI18N
    jLabel95.setMinimumSize(null);
    jLabel95.setPreferredSize(null);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 3);
    panelServer.add(jLabel95, gridBagConstraints);

    jPanel4.setLayout(new java.awt.GridBagLayout());

    jPanel5.setLayout(new java.awt.GridBagLayout());

    jScrollPane1.setMinimumSize(null);

    lstAccessCodes.setFont(THEMIS.fontList);
    // Must remain a DefaultListModel, since updateAccessCodes casts the model to that type.
    lstAccessCodes.setModel(new DefaultListModel());
    // Selection drives code generation: picking an entry fills the access-code field and redraws
    // its project code.
    lstAccessCodes.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
        lstAccessCodesValueChanged(evt);
      }
    });
    jScrollPane1.setViewportView(lstAccessCodes);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel5.add(jScrollPane1, gridBagConstraints);

    btnDeleteAccessCode.setFont(THEMIS.fontButton);
    btnDeleteAccessCode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(btnDeleteAccessCode, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.btnDeleteAccessCode.text")); // NOI18N
    btnDeleteAccessCode.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnDeleteAccessCodeActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
    jPanel5.add(btnDeleteAccessCode, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    jPanel4.add(jPanel5, gridBagConstraints);

    jPanel2.setLayout(new java.awt.GridBagLayout());

    org.openide.awt.Mnemonics.setLocalizedText(lblThemisServerProjectQRcode, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.lblThemisServerProjectQRcode.text")); // NOI18N
    lblThemisServerProjectQRcode.setToolTipText(org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.lblThemisServerProjectQRcode.toolTipText")); // NOI18N
    lblThemisServerProjectQRcode.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
    // Fixed 200 by 200 area for the QR image, bordered so it stays visible while empty.
    lblThemisServerProjectQRcode.setMinimumSize(new java.awt.Dimension(200, 200));
    lblThemisServerProjectQRcode.setPreferredSize(new java.awt.Dimension(200, 200));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel2.add(lblThemisServerProjectQRcode, gridBagConstraints);

    jLabel91.setFont(THEMIS.fontLabelSmall);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel91, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.jLabel91.text")); // NOI18N
    jLabel91.setPreferredSize(null);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
    jPanel2.add(jLabel91, gridBagConstraints);

    fldThemisServerProjectCode.setFont(THEMIS.fontTextfield);
    fldThemisServerProjectCode.setText(org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.fldThemisServerProjectCode.text")); // NOI18N
    // Disabled so the project code can be read but not edited. The copy button takes its text from
    // here.
    fldThemisServerProjectCode.setEnabled(false);
    fldThemisServerProjectCode.setMinimumSize(new java.awt.Dimension(100, 30));
    fldThemisServerProjectCode.setPreferredSize(new java.awt.Dimension(100, 30));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel2.add(fldThemisServerProjectCode, gridBagConstraints);

    btnCopyToClipboard.setFont(THEMIS.fontButton);
    org.openide.awt.Mnemonics.setLocalizedText(btnCopyToClipboard, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.btnCopyToClipboard.text")); // NOI18N
    btnCopyToClipboard.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCopyToClipboardActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
    gridBagConstraints.ipadx = 15;
    gridBagConstraints.ipady = 15;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel2.add(btnCopyToClipboard, gridBagConstraints);

    org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ServerProjectCodesPanel.class, "ServerProjectCodesPanel.jLabel2.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    // This empty label with weighty 1 takes the spare height of its column, so the code controls
    // above stay at the top.
    gridBagConstraints.weighty = 1.0;
    jPanel2.add(jLabel2, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    jPanel4.add(jPanel2, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weighty = 1.0;
    // weighty 1 lets the list and code area take the remaining height of the page.
    panelServer.add(jPanel4, gridBagConstraints);

    panelServerScroll.setViewportView(panelServer);

    add(panelServerScroll, java.awt.BorderLayout.CENTER);
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Copies the project-code field to the system clipboard, as an empty string if no code is shown.
   * A null owner means no lost-ownership callback is registered.
   */
  private void btnCopyToClipboardActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyToClipboardActionPerformed
    java.awt.Toolkit.getDefaultToolkit()
      .getSystemClipboard()
      .setContents(new StringSelection(this.fldThemisServerProjectCode.getText()), null);
  }//GEN-LAST:event_btnCopyToClipboardActionPerformed

  private void btnThemisServerCreateCodeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnThemisServerCreateCodeActionPerformed
    // Generates from whatever the access-code field holds, and uploads it when the code is new.
    this.createProjectCode();
  }//GEN-LAST:event_btnThemisServerCreateCodeActionPerformed

  private void lstAccessCodesValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstAccessCodesValueChanged
    // Events fired while the selection is still changing are ignored, so each final selection
    // generates one code.
    if (!evt.getValueIsAdjusting()) {
      String sel = this.lstAccessCodes.getSelectedValue();
      // A cleared selection gives null, which empties the field and generates nothing.
      this.fldThemisServerAccessCode.setText(sel);
      if (sel != null) {
        // The selected code is already in accesscodes, so this redraws its project code without
        // uploading.
        this.createProjectCode();
      }
    }
  }//GEN-LAST:event_lstAccessCodesValueChanged

  private void btnDeleteAccessCodeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteAccessCodeActionPerformed
    // Nothing happens without a selection. Otherwise the selected code is removed from the server
    // and then from the list.
    String sel = this.lstAccessCodes.getSelectedValue();
    if (sel != null) {
      deleteProjectCode(sel);
    }
  }//GEN-LAST:event_btnDeleteAccessCodeActionPerformed

  /**
   * Maps the combo box to a permission, then writes it into the project's server record through
   * read, set and write.
   */
  private void btnSetServerPermissionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetServerPermissionActionPerformed
    ThemisCloudServer.Permission perm;

    // Index 0 means OPEN. Any other index, including -1 when nothing is selected, means USER.
    if (fldThemisServerPermission.getSelectedIndex() == 0) {
      perm = ThemisCloudServer.Permission.OPEN;
    } else {
      perm = ThemisCloudServer.Permission.USER;
    }

    // perm is computed before the task starts, so the lambda captures a fixed, effectively final
    // value.
    ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
      try {
        ph.progress("task.server.progress.connecting");
        ThemisCloudServer s = this.project.getThemisServer();
        if (!s.isServerAvailable()) {
          this.app.getDialog().showErrorDialog("task.server.progress.connection-error");
          return;
        }

        // Rereads the current record so only its permission changes and its access codes are
        // written back unchanged.
        ThemisCloudProjectInfo info = s.readProjectInfo(this.project.getProjectElement().getUUIDasString());

        ph.progress("task.server.progress.update-config");
        info.setPermission(perm);
        s.updateProjectInfo(info);
      } catch (IOException | IllegalArgumentException | JDOMException ex) {
        Dialogs.getInstance().showErrorDialog("task.server.progress.config-update-error", ex);
      }
    });
  }//GEN-LAST:event_btnSetServerPermissionActionPerformed

  @Override
  public String getDialogCode() {
    // Fixed identifier this page reports through ThemisPanel.
    return "servercode";
  }

  @Override
  public Dimension getPanelSize() {
    // Returns width 100 and height 900, a width below the 700 returned by getPanelMinimumSize.
    return new Dimension(100, 900);
  }

  @Override
  public Dimension getPanelMinimumSize() {
    // Smallest size of 700 by 600 that this page reports to its host.
    return new Dimension(700, 600);
  }
}
