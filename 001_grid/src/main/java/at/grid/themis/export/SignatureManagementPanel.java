/*
 * Lets the user edit the two signature slots of a ReportSpecification: a name, a function text and
 * a drawn signature image for each slot. The constructor copies the current values from the
 * specification into the text fields and loads any existing signature files as scaled previews.
 * After that, the event handlers write straight back into the same specification object. Key
 * releases copy the field text, the sign buttons run createSignature, which opens a SignaturePanel
 * in a dialog and saves the drawing to a temp file, and the clear buttons drop the file reference.
 * showDialog wraps the panel in a window whose size and position are restored under DIALOG_CODE,
 * and closeDialog saves them before disposing the window.
 */
package at.grid.themis.export;

import at.grid.themis.application.SignaturePanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.export.ReportSpecification;

import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.openide.util.Exceptions;

public class SignatureManagementPanel extends javax.swing.JPanel {

    /**
     * Application singleton, read once when the panel is built; its project and locale feed the
     * resource text lookups in createSignature.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Project captured at construction time; it supplies the temp directory for new signature
     * files and the dialog title text.
     */
    ThemisProject project = this.app.getProject();
    /**
     * The caller's specification object itself, not a copy, so every handler below changes what
     * the caller sees. The constructor dereferences it at once, so it must not be null.
     */
    ReportSpecification rep;

    /**
     * Creates new form SignatureManagementPanel
     */
    public SignatureManagementPanel(ReportSpecification rep) {

        // rep is stored first; initComponents does not read it, but the listeners it registers do
        // once events arrive.
        this.rep = rep;
        initComponents();


        // These run after initComponents, so values from rep replace the placeholder texts the
        // form sets from the resource bundle; a null value shows as an empty field.
        this.fldName1.setText(rep.signature1name == null ? "" : rep.signature1name);
        this.fldName2.setText(rep.signature2name == null ? "" : rep.signature2name);
        this.fldFunktion1.setText(rep.signature1funktion == null ? "" : rep.signature1funktion);
        this.fldFunktion2.setText(rep.signature2funktion == null ? "" : rep.signature2funktion);

        // A fixed 150 by 50 is used because the labels are not laid out yet, so getWidth and
        // getHeight would still be 0; it matches the size initComponents gives both preview
        // labels. A missing or unreadable file yields null, which leaves the label without an
        // icon.
        this.lblSignature1.setIcon(this.getImageAsIcon(rep.signature1, 150, 50));
        this.lblSignature2.setIcon(this.getImageAsIcon(rep.signature2, 150, 50));

    }

    /**
     * Opens a drawing dialog and, if the user applies it, stores the drawing for slot count, 1 or
     * 2; any other count shows the dialog but writes nothing. The file name comes from the time
     * taken before the dialog opens, not when it closes.
     */
    private void createSignature(int count) {
        long time = new Date().getTime();
        final SignaturePanel p = new SignaturePanel();

        // Sets the option pane button font through the UIManager defaults, which apply to every
        // option pane created afterwards in the application, not only this one.
        UIManager.put("OptionPane.buttonFont", new javax.swing.plaf.FontUIResource(THEMIS.fontButton));

        // The options array puts the apply label first, at index 0, which is the value of
        // JOptionPane.OK_OPTION; cancelling or closing the dialog skips saving.
        if (Dialogs.getInstance().showDialog(p, this.app.getProject().getResourceText("app.core.text.signature", this.app.getLocale()), new String[]{this.app.getProject().getResourceText("app.core.text.apply", this.app.getLocale()), this.app.getProject().getResourceText("app.core.text.cancel", this.app.getLocale())}) == JOptionPane.OK_OPTION) {
            try {
                this.project.getCurrentEvent();
                switch (count) {
                    case 1:
                        // The new file sits in the project temp location, named by the millisecond
                        // time with no extension; getImageAsIcon can still read it later because
                        // ImageIO picks a reader by file content. rep points to the new path
                        // before the write, so if writeToFile throws, the specification already
                        // refers to it while the preview keeps its old icon.
                        this.rep.signature1 = new File(this.project.getTempfileLocation(), Long.toString(time));
                        p.writeToFile(this.rep.signature1);
                        // The label is already on screen here, so its real size is used for the
                        // preview rather than the constant 150 by 50 the constructor needs.
                        this.lblSignature1.setIcon(p.getImageAsIcon(this.lblSignature1.getWidth(), this.lblSignature1.getHeight()));
                        break;
                    case 2:
                        // Same steps as slot 1, writing into the second signature field and label.
                        this.rep.signature2 = new File(this.project.getTempfileLocation(), Long.toString(time));
                        p.writeToFile(this.rep.signature2);
                        this.lblSignature2.setIcon(p.getImageAsIcon(this.lblSignature2.getWidth(), this.lblSignature2.getHeight()));
                        break;
                }
            } catch (IOException ex) {
                // Any IOException from the write is reported in an error dialog with a localized
                // message, and nothing is retried.
                Dialogs.getInstance().showErrorDialog(
                        this.app.getProject().getResourceText("app.core.text.signature-error", this.app.getLocale()), ex);
            }
        }
    }

    /**
     * Loads an image file and returns it scaled to fit inside a w by h icon with its aspect ratio
     * kept, or returns null when there is nothing to show.
     */
    private Icon getImageAsIcon(final File f, final int w, final int h) {
        try {
            // A null reference, a missing path or a directory returns null without touching
            // ImageIO.
            if (f == null || !f.isFile()) { return null; }
            BufferedImage biRead = ImageIO.read(f);
            // ImageIO.read returns null when no installed reader recognises the content, so
            // unreadable formats also end in a null icon.
            if (biRead == null) { return null; }
            // The smaller of the two ratios makes the whole image fit. For example, a 300 by 50
            // source placed into 150 by 50 gives ratios 0.5 and 1.0, so scale 0.5 draws it at 150
            // by 25.
            double scale1 = (double) w / biRead.getWidth();
            double scale2 = (double) h / biRead.getHeight();
            double scale = Math.min(scale1, scale2);
            // The target always has the full w by h size and no alpha channel. Pixels the scaled
            // image does not cover, such as the lower 25 rows in the example above, stay at the
            // initial black.
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D bGr = bi.createGraphics();
            AffineTransform at1 = AffineTransform.getScaleInstance(scale, scale);
            // The image is drawn from the top-left corner, so any leftover space is on the right
            // or at the bottom; it is never centered. A null observer is enough because a
            // BufferedImage is fully loaded.
            bGr.drawImage(biRead, at1, null);
            // Releases the graphics context once drawing is finished.
            bGr.dispose();
            return new ImageIcon(bi);
        } catch (IOException ex) {
            // Read errors are logged through the platform exception handler and turned into null,
            // so the constructor still finishes and just shows an empty preview.
            Exceptions.printStackTrace(ex);
            return null;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify
     * this code. The content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Components are created first and then configured and added in order. With GridBagLayout
        // and relative placement, the order of the add calls decides the row and column each
        // component lands in.
        panelUnterschrift1 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        fldName1 = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        fldFunktion1 = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        lblSignature1 = new javax.swing.JLabel();
        btnUnterschrift1 = new javax.swing.JButton();
        btnClear1 = new javax.swing.JButton();
        panelUnterschrift2 = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        fldName2 = new javax.swing.JTextField();
        jLabel9 = new javax.swing.JLabel();
        fldFunktion2 = new javax.swing.JTextField();
        jLabel10 = new javax.swing.JLabel();
        lblSignature2 = new javax.swing.JLabel();
        btnUnterschrift2 = new javax.swing.JButton();
        btnClear2 = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();

        // The outer panel stacks the two signature groups, the close button and a filler label as
        // rows of one GridBagLayout.
        setLayout(new java.awt.GridBagLayout());

        panelUnterschrift1.setLayout(new java.awt.GridBagLayout());

        jLabel5.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel5.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after this component, so the heading gets a row of its own.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(jLabel5, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(jLabel1, gridBagConstraints);

        fldName1.setFont(THEMIS.fontTextfield);
        fldName1.setText(org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.fldName1.text")); // NOI18N
        // Minimum and preferred size are set together so the field keeps its 35 pixel height even
        // when the layout is short of space.
        fldName1.setMinimumSize(new java.awt.Dimension(100, 35));
        fldName1.setPreferredSize(new java.awt.Dimension(100, 35));
        // Every key release copies the field text into rep, so the specification tracks typing
        // without a separate save step.
        fldName1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldName1KeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // weightx 1.0 with horizontal fill lets the text fields absorb extra width, while the
        // labels in front of them keep their natural size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(fldName1, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(jLabel2, gridBagConstraints);

        fldFunktion1.setFont(THEMIS.fontTextfield);
        fldFunktion1.setText(org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.fldFunktion1.text")); // NOI18N
        fldFunktion1.setMinimumSize(new java.awt.Dimension(100, 35));
        fldFunktion1.setPreferredSize(new java.awt.Dimension(100, 35));
        fldFunktion1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldFunktion1KeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(fldFunktion1, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(jLabel3, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(lblSignature1, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.lblSignature1.text")); // NOI18N
        // Minimum, preferred and maximum sizes are all 150 by 50, the same size the constructor
        // passes to getImageAsIcon, so the previews fill the label exactly.
        lblSignature1.setMaximumSize(new java.awt.Dimension(150, 50));
        lblSignature1.setMinimumSize(new java.awt.Dimension(150, 50));
        lblSignature1.setPreferredSize(new java.awt.Dimension(150, 50));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(lblSignature1, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(btnUnterschrift1, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.btnUnterschrift1.text")); // NOI18N
        btnUnterschrift1.setMinimumSize(new java.awt.Dimension(120, 35));
        btnUnterschrift1.setPreferredSize(new java.awt.Dimension(120, 35));
        // Starts createSignature for slot 1 through btnUnterschrift1ActionPerformed.
        btnUnterschrift1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnterschrift1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(btnUnterschrift1, gridBagConstraints);

        btnClear1.setFont(THEMIS.fontButton);
        // The remove icon is loaded from a classpath resource inside this package's media folder.
        btnClear1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClear1, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.btnClear1.text")); // NOI18N
        btnClear1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnClear1.setMinimumSize(new java.awt.Dimension(35, 35));
        btnClear1.setPreferredSize(new java.awt.Dimension(35, 35));
        btnClear1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClear1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // As the last component of the signature row, the clear button ends that row, which holds
        // the label, the preview, the sign button and the clear button.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift1.add(btnClear1, gridBagConstraints);

        // The whole first group spans the full width, anchored to the top left, with the same 5
        // pixel insets as its children.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelUnterschrift1, gridBagConstraints);

        // The second group repeats the layout of the first one; only its handlers and the rep
        // fields they write differ.
        panelUnterschrift2.setLayout(new java.awt.GridBagLayout());

        jLabel7.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(jLabel7, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel8.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(jLabel8, gridBagConstraints);

        fldName2.setFont(THEMIS.fontTextfield);
        fldName2.setText(org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.fldName2.text")); // NOI18N
        fldName2.setMinimumSize(new java.awt.Dimension(100, 35));
        fldName2.setPreferredSize(new java.awt.Dimension(100, 35));
        fldName2.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldName2KeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(fldName2, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel9.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(jLabel9, gridBagConstraints);

        fldFunktion2.setFont(THEMIS.fontTextfield);
        fldFunktion2.setText(org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.fldFunktion2.text")); // NOI18N
        fldFunktion2.setMinimumSize(new java.awt.Dimension(100, 35));
        fldFunktion2.setPreferredSize(new java.awt.Dimension(100, 35));
        fldFunktion2.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldFunktion2KeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(fldFunktion2, gridBagConstraints);

        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel10.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(jLabel10, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(lblSignature2, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.lblSignature2.text")); // NOI18N
        lblSignature2.setMaximumSize(new java.awt.Dimension(150, 50));
        lblSignature2.setMinimumSize(new java.awt.Dimension(150, 50));
        lblSignature2.setPreferredSize(new java.awt.Dimension(150, 50));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(lblSignature2, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(btnUnterschrift2, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.btnUnterschrift2.text")); // NOI18N
        btnUnterschrift2.setMinimumSize(new java.awt.Dimension(120, 35));
        btnUnterschrift2.setPreferredSize(new java.awt.Dimension(120, 35));
        btnUnterschrift2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnterschrift2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(btnUnterschrift2, gridBagConstraints);

        btnClear2.setFont(THEMIS.fontButton);
        btnClear2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClear2, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.btnClear2.text")); // NOI18N
        btnClear2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnClear2.setMinimumSize(new java.awt.Dimension(35, 35));
        btnClear2.setPreferredSize(new java.awt.Dimension(35, 35));
        btnClear2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClear2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUnterschrift2.add(btnClear2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelUnterschrift2, gridBagConstraints);

        jButton1.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(jButton1, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jButton1.text")); // NOI18N
        // This button closes the surrounding window through closeDialog.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        // Default constraints place the button in its own row after the second group, centered and
        // not stretched.
        add(jButton1, new java.awt.GridBagConstraints());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(SignatureManagementPanel.class, "SignatureManagementPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The empty label in column 0 takes all extra vertical space through weighty 1.0 and fill
        // BOTH, which keeps the groups and the button pushed to the top.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel6, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The handlers pass a literal slot number to createSignature; 1 and 2 are the only values
     * used.
     */
    private void btnUnterschrift1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUnterschrift1ActionPerformed
        this.createSignature(1);
    }//GEN-LAST:event_btnUnterschrift1ActionPerformed

    /**
     * Each key release replaces the whole function text for slot 1 with the current field content.
     */
    private void fldFunktion1KeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldFunktion1KeyReleased
        rep.signature1funktion = this.fldFunktion1.getText();
    }//GEN-LAST:event_fldFunktion1KeyReleased

    private void fldName1KeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldName1KeyReleased
        rep.signature1name = this.fldName1.getText();
    }//GEN-LAST:event_fldName1KeyReleased

    /**
     * The slot 2 name is written the same way as the slot 1 fields.
     */
    private void fldName2KeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldName2KeyReleased
        rep.signature2name = this.fldName2.getText();
    }//GEN-LAST:event_fldName2KeyReleased

    private void fldFunktion2KeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldFunktion2KeyReleased
        rep.signature2funktion = this.fldFunktion2.getText();
    }//GEN-LAST:event_fldFunktion2KeyReleased

    /**
     * The event is passed on because closeDialog finds the window from the component that is the
     * event's source.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        this.closeDialog(evt);

    }//GEN-LAST:event_jButton1ActionPerformed

    private void btnUnterschrift2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUnterschrift2ActionPerformed
        this.createSignature(2);
    }//GEN-LAST:event_btnUnterschrift2ActionPerformed

    /**
     * Drops only the reference to the slot 1 file and clears the preview; the file in the temp
     * location is left where it was.
     */
    private void btnClear1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClear1ActionPerformed
        this.rep.signature1 = null;
        this.lblSignature1.setIcon(null);
    }//GEN-LAST:event_btnClear1ActionPerformed

    /**
     * Same as the slot 1 clear, for the second signature.
     */
    private void btnClear2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClear2ActionPerformed
        this.rep.signature2 = null;
        this.lblSignature2.setIcon(null);

    }//GEN-LAST:event_btnClear2ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnClear1;
    private javax.swing.JButton btnClear2;
    /**
     * Buttons that open the drawing dialog for slot 1 and for slot 2.
     */
    private javax.swing.JButton btnUnterschrift1;
    private javax.swing.JButton btnUnterschrift2;
    /**
     * The name and function fields for both slots; their text mirrors the signature name and
     * function fields of rep.
     */
    private javax.swing.JTextField fldFunktion1;
    private javax.swing.JTextField fldFunktion2;
    private javax.swing.JTextField fldName1;
    private javax.swing.JTextField fldName2;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    /**
     * The preview labels show the signature images; their icon is set by the constructor, by
     * createSignature and by the clear handlers.
     */
    private javax.swing.JLabel lblSignature1;
    private javax.swing.JLabel lblSignature2;
    private javax.swing.JPanel panelUnterschrift1;
    private javax.swing.JPanel panelUnterschrift2;
    // End of variables declaration//GEN-END:variables

    private String DIALOG_CODE = "signaturemanagement";

    /**
     * Displays the panel as standalone dialog.
     */
    public void showDialog() {
        // DIALOG_CODE builds the title key, here dialog.signaturemanagement.title, and also keys
        // the stored window geometry, so showDialog and closeDialog must use the same value.
        String title = this.project.getResourceText("dialog." + DIALOG_CODE + ".title");
        JDialog dlg = THEMIS.createDialog(title, this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
        // Applies the size and location stored under DIALOG_CODE, with the values 600 and 600
        // passed along.
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, 600, 600);
        dlg.setVisible(true);
    }

    /**
     * Closes the window that holds this panel after saving its geometry. The event source must be
     * a JComponent inside a window, because both the cast and getWindowAncestor depend on it.
     */
    private void closeDialog(final java.awt.event.ActionEvent evt) {
        JComponent c = (JComponent) evt.getSource();
        Window w = SwingUtilities.getWindowAncestor(c);
        // Saving before dispose lets the next showDialog restore this size and position through
        // applyWindowSizeAndLocation.
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, w);
        w.dispose();
    }
}
