/*
 * Displays one entry of an observation's history as a titled, bordered box holding a read-only
 * HTML description in a scroll pane. Callers set the title, the description and the id of the
 * history entry. They can also mark the box as the current event, which recolours its titled
 * border blue.
 */
package at.grid.themis.observation;

import at.grid.ontology.swing.ui.PDControlScrollPane;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.openide.util.NbBundle;

public class ObservationHistoryPanel extends JPanel {
    JPanel imagePanel = null;
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JEditorPane fldObsDescription;
    private JScrollPane scrollPane;
    /**
     * Stays -1 until setObservationHistoryId is called; it is only stored and returned.
     */
    private long observationHistoryId = -1;
    // End of variables declaration//GEN-END:variables

    public ObservationHistoryPanel() {
        initComponents();
    }

    /**
     * Assumes the border is still the TitledBorder set in initComponents. Passing true tints the
     * title and replaces the inner line with a 2-pixel blue matte. Passing false only sets a light
     * gray background and leaves an earlier blue border in place.
     */
    public void setAsCurrentEvent(boolean set) {
        if (set) {
            TitledBorder titledBorder = (TitledBorder)getBorder();
            titledBorder.setTitleColor(Color.blue);
            Border matteBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, Color.blue);
            titledBorder.setBorder(matteBorder);
        }
        else {
            setBackground(new Color(240,240,240));
        }
    }

    public void setEventTitle(String t) {
        // Relies on the same TitledBorder cast as setAsCurrentEvent.
        TitledBorder border = (TitledBorder)getBorder();
        border.setTitle(t);
    }

    public void setDescription(String d) {
        fldObsDescription.setText(d);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        scrollPane = new PDControlScrollPane();
        fldObsDescription = new JEditorPane();

        setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(ObservationHistoryPanel.class, "ObservationHistoryPanel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, THEMIS.fontSubheading)); // NOI18N
        setFont(THEMIS.fontLabel); // NOI18N
        // Height ranges from 200 to 400 pixels, while width can grow almost without limit.
        setMaximumSize(new Dimension(32779, 400));
        setMinimumSize(new Dimension(35, 200));
        setPreferredSize(new Dimension(120, 200));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        fldObsDescription.setEditable(false);
        // Description text is rendered as HTML.
        fldObsDescription.setContentType("text/html"); // NOI18N
        fldObsDescription.setFont(THEMIS.fontTextfield); // NOI18N
        // A default cursor instead of a text cursor, since the pane is read-only.
        fldObsDescription.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        scrollPane.setViewportView(fldObsDescription);

        add(scrollPane);
    }//GEN-END:initComponents

    public long getObservationHistoryId() {
        return observationHistoryId;
    }

    public void setObservationHistoryId(long observationId) {
        this.observationHistoryId = observationId;
    }
}
