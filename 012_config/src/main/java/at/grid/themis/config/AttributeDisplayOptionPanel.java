package at.grid.themis.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses for which observation types (Mangel, Kontrolle, Info, Aufgabe) an attribute is shown;
 * stored in the attribute's show letters m, k, i, a.
 */
public class AttributeDisplayOptionPanel extends ThemisPanel {

    private static final String LETTERS = "mkia";
    private final ThemisAttribute ta;
    private final JCheckBox[] chkTypes = new JCheckBox[4];

    public AttributeDisplayOptionPanel(ThemisAttribute ta) {
        this.ta = ta;
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel lbl = new JLabel("Anzeigen bei: " + ta.getLabel());
        lbl.setFont(THEMIS.fontLabelBold);
        add(lbl, BorderLayout.NORTH);

        ThemisSettings.Term[] terms = {ThemisSettings.Term.TypMangel, ThemisSettings.Term.TypKontrolle,
            ThemisSettings.Term.TypInformation, ThemisSettings.Term.TypAufgabe};
        JPanel types = new JPanel(new GridLayout(4, 1));
        for (int i = 0; i < 4; i++) {
            chkTypes[i] = new JCheckBox(settings.getTerm(terms[i]));
            chkTypes[i].setFont(THEMIS.fontLabel);
            THEMIS.setCheckboxIcon(chkTypes[i]);
            types.add(chkTypes[i]);
        }
        add(types, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnOk = new JButton("OK");
        JButton btnCancel = new JButton("Abbrechen");
        btnOk.setFont(THEMIS.fontButton);
        btnCancel.setFont(THEMIS.fontButton);
        btnOk.addActionListener(e -> {
            apply();
            closeDialog();
        });
        btnCancel.addActionListener(e -> closeDialog());
        buttons.add(btnOk);
        buttons.add(btnCancel);
        add(buttons, BorderLayout.SOUTH);
    }

    @Override
    public void populate(ProgressHandler ph) {
        String show = ta.getShow();
        for (int i = 0; i < 4; i++) {
            chkTypes[i].setSelected(show == null || show.isEmpty() || show.indexOf(LETTERS.charAt(i)) >= 0);
        }
    }

    /**
     * Writes the letters of the ticked types in the order m, k, i, a.
     */
    @Override
    public void apply() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (chkTypes[i].isSelected()) {
                sb.append(LETTERS.charAt(i));
            }
        }
        ta.setShow(sb.toString());
    }

    @Override
    public String getDialogCode() {
        return "attributedisplayoption";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(300, 250);
    }
}
