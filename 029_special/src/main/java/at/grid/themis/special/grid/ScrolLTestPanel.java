/*
 * A test panel that stacks assorted Swing widgets in one scrollable column and logs mouse clicks
 * and wheel turns into its first text area. The constructor builds the widgets and attaches drag
 * scrolling. Event handlers append messages through addText. showDialog wraps the panel in a
 * THEMIS dialog whose size and location are stored under DIALOG_CODE, and closeDialog saves that
 * geometry back before disposing. The panel's own mouseWheelMoved prints Ctrl+wheel direction to
 * standard output and passes any other wheel event up to its parent container.
 */
package at.grid.themis.special.grid;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.DragScrollHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class ScrolLTestPanel extends JPanel implements MouseWheelListener {
    /**
     * Key under which THEMIS restores the dialog geometry in showDialog and saves it in
     * closeDialog; both must use the same key for the saved size to come back.
     */
    private String DIALOG_CODE = "scrolltest";
    /**
     * Default size handed to applyWindowSizeAndLocation; the two _MIN values become the dialog's
     * minimum size.
     */
    public static final int DIALOG_WIDTH = 420;
    public static final int DIALOG_HEIGHT = 235;
    public static final int DIALOG_WIDTH_MIN = 350;
    public static final int DIALOG_HEIGHT_MIN = 100;
    
    private JTextArea fldText;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JComboBox<String> jComboBox1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTextArea jTextArea2;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JTextField jTextField3;
    
    
    /**
     * Creates new form ScrolLTestPanel
     */
    public ScrolLTestPanel() {
        // initComponents must run first because jPanel1 is null until it creates the widgets that
        // DragScrollHandler attaches to.
        initComponents();
        new DragScrollHandler(jPanel1,true,true);
    }
    public void addText(final String txt) {
        // The text is changed on the event dispatch thread via invokeLater, so any thread may call
        // addText; each call prefixes a newline, so a first call on an empty area gives "\n" +
        // txt.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fldText.setText(fldText.getText() + "\n" + txt);
            }
        });
    }
    
    /**
     * All children go into jPanel1 with gridwidth 0, which is GridBagConstraints.REMAINDER, so
     * each one ends its own row and the widgets stack in a single column; jPanel1 then becomes the
     * view of jScrollPane1, centred in this panel.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane2 = new JScrollPane();
        fldText = new JTextArea();
        jTextField1 = new JTextField();
        jCheckBox1 = new JCheckBox();
        jCheckBox2 = new JCheckBox();
        jScrollPane3 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jComboBox1 = new JComboBox<>();
        jLabel2 = new JLabel();
        jTextField2 = new JTextField();
        jTextField3 = new JTextField();

        setLayout(new BorderLayout());

        // Because jPanel1 has its own wheel listener, AWT delivers wheel events over it to jPanel1
        // rather than to the enclosing scroll pane.
        jPanel1.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent evt) {
                jPanel1MouseWheelMoved(evt);
            }
        });
        jPanel1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jPanel1MouseClicked(evt);
            }
        });
        jPanel1.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ScrolLTestPanel.class, "ScrolLTestPanel.jLabel1.text"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // 0 equals REMAINDER: this component takes the rest of its row.
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jLabel1, gridBagConstraints);

        fldText.setColumns(20);
        fldText.setRows(5);
        jScrollPane2.setViewportView(fldText);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jScrollPane2, gridBagConstraints);

        jTextField1.setText(NbBundle.getMessage(ScrolLTestPanel.class, "ScrolLTestPanel.jTextField1.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jTextField1, gridBagConstraints);

        Mnemonics.setLocalizedText(jCheckBox1, NbBundle.getMessage(ScrolLTestPanel.class, "ScrolLTestPanel.jCheckBox1.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jCheckBox1, gridBagConstraints);

        Mnemonics.setLocalizedText(jCheckBox2, NbBundle.getMessage(ScrolLTestPanel.class, "ScrolLTestPanel.jCheckBox2.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jCheckBox2, gridBagConstraints);

        jTextArea2.setColumns(20);
        jTextArea2.setRows(5);
        jTextArea2.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTextArea2MouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jTextArea2);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jScrollPane3, gridBagConstraints);

        // Fixed placeholder entries; nothing reads the selection.
        jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jComboBox1, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ScrolLTestPanel.class, "ScrolLTestPanel.jLabel2.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jLabel2, gridBagConstraints);

        jTextField2.setText(NbBundle.getMessage(ScrolLTestPanel.class, "ScrolLTestPanel.jTextField2.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jTextField2, gridBagConstraints);

        jTextField3.setText(NbBundle.getMessage(ScrolLTestPanel.class, "ScrolLTestPanel.jTextField3.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel1.add(jTextField3, gridBagConstraints);

        // The whole column is the viewport view, so it scrolls as one unit inside jScrollPane1.
        jScrollPane1.setViewportView(jPanel1);

        add(jScrollPane1, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void jTextArea2MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTextArea2MouseClicked
        addText("mouse clicked in jTextArea2");
    }//GEN-LAST:event_jTextArea2MouseClicked

    private void jPanel1MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jPanel1MouseClicked
        addText("mouse clicked in Panel");
    }//GEN-LAST:event_jPanel1MouseClicked

    /**
     * A negative rotation means the wheel moved up, away from the user; positive means down.
     */
    private void jPanel1MouseWheelMoved(MouseWheelEvent evt) {//GEN-FIRST:event_jPanel1MouseWheelMoved
        addText("mouse wheel mooved in Panel, rotation = " + evt.getWheelRotation());
    }//GEN-LAST:event_jPanel1MouseWheelMoved

    /**
     * The size and location are applied before setVisible, so the dialog opens at its restored or
     * default size.
     */
    public void showDialog() {
        JDialog dlg = THEMIS.createDialog(DIALOG_CODE, this,true,true);
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg,DIALOG_WIDTH,DIALOG_HEIGHT);
        dlg.setMinimumSize(new Dimension(DIALOG_WIDTH_MIN,DIALOG_HEIGHT_MIN));
        dlg.setVisible(true); // blocks
    }
    private void closeDialog() {
        // Assumes the panel is the content of the JDialog built by showDialog, so the root pane's
        // parent is that dialog; saving happens before dispose so the next showDialog restores
        // this geometry.
        JDialog parent = (JDialog)this.getRootPane().getParent();
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE,parent);
        parent.dispose();
    }

        /**
         * With Ctrl held, only the wheel direction is printed, negative rotation meaning up;
         * without Ctrl, the event is re-dispatched to the parent container so it can handle the
         * scrolling.
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if(e.isControlDown()) {
                if(e.getWheelRotation() < 0) {
                    System.out.println("mouse wheel Up");
                } else {
                    System.out.println("mouse wheel Down");
                }
            } else {
                this.getParent().dispatchEvent(e);
            }
        }

}
