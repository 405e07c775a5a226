/*
 * Shows a list of project folders as rows of read-only text fields laid out with GridBagLayout,
 * with a separate header row above a scrollable body. Callers add folders with addProject and then
 * call populateList, which rebuilds every row from the projects list. The selection list is shared
 * by the row checkboxes, the click handlers and selectAll/clearSelection, and each rebuild sets
 * the checkboxes from it. Clicking a title opens that project. Rows can go into a panel given by
 * the caller instead of the internal scrolled panel, and text fields are registered with an
 * optional drag-scroll handler.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ProjectListPanel extends JPanel {

    /**
     * Folders shown, in display order; populateList uses each index as the row number.
     */
    ArrayList<ThemisFolder> projects = new ArrayList<>();
    JPanel panel;
    DragScrollHandler dragHandler;
    /**
     * Folders whose checkboxes are ticked; kept in step by each checkbox's item listener and read
     * by populateList to set checkbox states, so it survives a rebuild.
     */
    ArrayList<ThemisFolder> selection = new ArrayList<>();

    /**
     * Size every project image is scaled to, including the default image below.
     */
    Dimension dimImage = new Dimension(100, 50);
    /**
     * Built once per instance during field initialisation, before the constructor body runs, by
     * scaling the bundled image to dimImage.
     */
    ImageIcon defaultProjectImage = new ImageIcon(Util.resizeImage(getClass().getResource("/at/grid/themis/application/media/projectImage.gif"), dimImage.width, dimImage.height, BufferedImage.TYPE_INT_ARGB));
    ImageIcon openProjectIcon = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_openProject24.gif"));
    ImageIcon editProjectIcon = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down24.gif"));

    /**
     * Create new panel without additional main panel
     */
    public ProjectListPanel() {
        this(null, null);
    }

    /**
     * Create new panel and specify a target panel
     *
     * @param targetPanel main target panel
     * @param ds drag scroll window handler
     */
    public ProjectListPanel(JPanel targetPanel, DragScrollHandler ds) {
        initComponents();
        // initComponents must run first so mainPanel exists as the fallback; when a target panel
        // is given, rows go there and mainPanel inside the scroll pane stays empty.
        panel = targetPanel == null ? mainPanel : targetPanel;
        // May be null, in which case createTextField skips drag registration.
        dragHandler = ds;
    }

    /**
     * Add project folder to project list
     *
     * @param tf destination folder
     */
    public void addProject(ThemisFolder tf) {
        // Does not rebuild the view; populateList must be called after adding.
        projects.add(tf);
    }

    /**
     * Remove all projects
     */
    public void clear() {
        // Clearing both lists and rebuilding leaves only the header row.
        projects.clear();
        selection.clear();
        populateList();
    }

    /**
     * Get selected projects
     *
     * @return selected projects
     */
    public ArrayList<ThemisFolder> getSelection() {
        // Returns the internal list itself, so the caller sees later changes and any change it
        // makes affects what the next rebuild ticks.
        return selection;
    }

    /**
     * Select all projects in the list
     */
    public void selectAll() {
        selection.clear();
        // Copies every project into the selection, then rebuilds so each checkbox is shown ticked.
        selection.addAll(projects);
        populateList();
    }

    /**
     * Clear project selection
     */
    public void clearSelection() {
        selection.clear();
        populateList();
    }

    /**
     * Populate list with entries
     */
    public int populateList() {
        // Both panels are emptied first because each call re-adds every component; without this,
        // rows would pile up on each call.
        panel.removeAll();
        headerPanel.removeAll();
        int counter = 0;

        // The layout is set on each call because the target panel may come from the caller with
        // another layout.
        panel.setLayout(new GridBagLayout());

        // Row 0 of the header panel gets the column labels; a null folder makes addProjectToList
        // write labels and skip the checkbox.
        addProjectToList(headerPanel, 0, null);

        for (int ii = 0; ii < projects.size(); ii++) {
            addProjectToList(panel, ii, projects.get(ii));
            counter++;
        }
        // Filler label below all rows: the seven-argument overload gives row = projects.size() and
        // y = 1, so with two projects the rows sit at gridy 0 and 3 and the filler at 7. Its
        // weighty of 1 takes the spare height so the rows stay at the top.
        GridBagConstraints gbc = createGridBagConstraints(projects.size(), 0, 1, 1, 1, 10, 0.0);
        gbc.weighty = 1.0;
        panel.add(new JLabel(), gbc);
        headerPanel.revalidate();
        headerPanel.repaint();
        panel.revalidate();
        panel.repaint();
        // Equals projects.size(), since one is counted per row.
        return counter;
    }

    /**
     * Adds click handling to a row component: a double click opens the project, Ctrl or Shift
     * toggles the checkbox (whose item listener then updates selection), and a plain click empties
     * the selection, ticks this checkbox and rebuilds the list. Returns the component so it can be
     * passed straight to panel.add.
     */
    private Component addMouseListenerForSelection(Component c, JCheckBox chk, ThemisFolder tf) {
        c.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    //                                switches to the view and acts as the button "open"
                    at.grid.themis.application.action.ViewHelper.showOpenProject();
                    ProjectHelper.openProject(tf);
                } else if (e.isControlDown() || e.isShiftDown()) {
                    chk.setSelected(!chk.isSelected());
                } else {
                    selection.clear();
                    chk.setSelected(true);
                    populateList();
                }
            }
        });
        return c;
    }

    /**
     * Adds a themis folder to the list
     *
     * @param row row of position
     * @param tf folder to add
     */
    private void addProjectToList(JPanel targetPanel, int row, ThemisFolder tf) {
        // props stays null for the header row and when loadProperties returns null; the text cells
        // then show an empty string.
        Properties props = null;
        if (tf != null) {
            props = tf.loadProperties();
        }

        Font fontTitle = THEMIS.fontLabelBigBold;
        Font fontText = THEMIS.fontLabel;
        Font fontInfo = THEMIS.fontLabelSmall;

        int col = 0;
        GridBagConstraints gbc = createGridBagConstraints(row, col++, 0.0);

        /* Checkbox for Selection */
        if (tf != null) {
            JCheckBox chk = new JCheckBox();
            chk.setOpaque(false);
            THEMIS.setCheckboxIcon(chk);
            chk.setSelected(tf != null && selection.contains(tf));
            // Keeps selection in step with the box without a rebuild; the contains check stops a
            // duplicate entry when the box is ticked for a folder already selected.
            chk.addItemListener((e) -> {
                if (chk.isSelected() == false) {
                    selection.remove(tf);
                } else if (selection.contains(tf) == false) {
                    selection.add(tf);
                }
            });
            targetPanel.add(chk, gbc);
        }

        /* Title */
        gbc = createGridBagConstraints(row, col++, 0.0);
        String content = tf == null ? "Projekttitel" : tf.getProjectTitle();
        JTextField titleTextField = createTextField(content, 350, 30, fontTitle);
        titleTextField.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        targetPanel.add(titleTextField, gbc);
        if (tf != null) {
            // Any click, single or double, opens the project.
            titleTextField.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    //                                switches to the view and acts as the button "open", then opens project
                    at.grid.themis.application.action.ViewHelper.showOpenProject();
                    ProjectHelper.openProject(tf, true, null);

                }
            });
        }

        /* Filename */
        gbc = createGridBagConstraints(row, col++, 0.0);

        content = tf == null ? "Dateiname" : tf.getFolderName();
        targetPanel.add(createTextField(content, 250, 30, fontText), gbc);

        /* Last access */
        gbc = createGridBagConstraints(row, col++, 0.0);
        // Only the text before the first space of access.last is shown, so a value "A B" with user
        // U shows "A (U)"; a missing key shows "-".
        content = tf == null ? "Letzter Zugriff" : props == null ? "" : props.getProperty("access.last", "-").split(" ")[0] + " (" + props.getProperty("access.last-user", "-") + ")";
        targetPanel.add(createTextField(content, 120, 30, fontText), gbc);

        /* Last event */
        gbc = createGridBagConstraints(row, col++, 0.0);
        // Only the last cell gets horizontal weight, so any extra width goes to it.
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 10);
        content = tf == null ? "Letzer Anwender" : props == null ? "" : props.getProperty("last.event", "-");
        targetPanel.add(createTextField(content, 200, 30, fontText), gbc);

    }

    private void addProjectToList2(int row, ThemisFolder tf) {
        Properties props = tf.loadProperties();
        File projectFolder = tf.getProjectFolder();

        Font fontTitle = THEMIS.fontLabelBigBold;
        Font fontText = THEMIS.fontLabel;
        Font fontInfo = THEMIS.fontLabelSmall;

        GridBagConstraints gbc;

        /* Checkbox for selection */
        gbc = createGridBagConstraints(row, 0, 0, 1, 3, 10, 0.0);
        gbc.insets.top = 20;
        JCheckBox chk = new JCheckBox();
        chk.setOpaque(false);
        THEMIS.setCheckboxIcon(chk);
        chk.setSelected(selection.contains(tf));
        chk.addItemListener((e) -> {
            if (chk.isSelected() == false) {
                selection.remove(tf);
            } else if (selection.contains(tf) == false) {
                selection.add(tf);
            }
        });
        panel.add(chk, gbc);

        /* Project image */
        gbc = createGridBagConstraints(row, 1, 0, 1, 3, 10, 0.0);
        gbc.insets.top = 20;
        JLabel lblFoto = new JLabel();
        String projectImage = tf.getProjectImageName();

        // Falls back to defaultProjectImage when no image name is set, the file under data/project
        // is missing, loading throws, or loading yields null.
        ImageIcon icon = null;
        if (projectImage != null && projectImage.isEmpty() == false) {
            File dataFolder = new File(projectFolder, "data/project");
            File imgFile = new File(dataFolder, projectImage);
            if (imgFile.exists()) {
                BufferedImage img = null;
                try {
                    img = ImageHelper.loadImage(imgFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (img != null) {
                    icon = new ImageIcon(Util.resizeImage(img, dimImage.width, dimImage.height, BufferedImage.TYPE_INT_ARGB));
                }
            }
        }
        if (icon == null) {
            icon = defaultProjectImage;
        }

        lblFoto.setIcon(icon);
        // The image label gets the selection click handling.
        panel.add(addMouseListenerForSelection(lblFoto, chk, tf), gbc);

        /* Project name */
        gbc = createGridBagConstraints(row, 3, 0, 2, 1, 0, 1.0);
        gbc.insets = new Insets(10, 0, 0, 10);
        String content = tf.getProjectTitle();
        JTextField titleTextField = createTextField(content, 380, 30, fontTitle);
        titleTextField.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        panel.add(titleTextField, gbc);
        titleTextField.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                //                                switches to the view and acts as the button "open", then opens project
                at.grid.themis.application.action.ViewHelper.showOpenProject();
                ProjectHelper.openProject(tf, true, null);

            }
        });

        /* Project folder */
        gbc = createGridBagConstraints(row, 3, 1, 2, 1, 0, 1.0);
        gbc.insets = new Insets(0, 0, 0, 10);
        content = tf.getProjectFolder().getAbsolutePath();
        panel.add(createTextField(content, 380, 20, fontInfo), gbc);

        /* Last access */
        gbc = createGridBagConstraints(row, 3, 2, 1, 1, 0, 0.0);
        content = props == null ? "-" : props.getProperty("access.last", "-").split(" ")[0] + " (" + props.getProperty("access.last-user", "-") + ")";
        panel.add(createTextField("erstellt: " + content, 190, 20, fontText), gbc);

        /* Last event */
        gbc = createGridBagConstraints(row, 4, 2, 1, 1, 0, 0.0);
        gbc.insets = new Insets(0, 0, 0, 10);
        content = props == null ? "-" : props.getProperty("last.event", "-");
        panel.add(createTextField("Ereignis: " + content, 190, 20, fontText), gbc);

    }

    /**
     * Creates a borderless read-only field whose preferred and minimum size are both w by h, so
     * GridBagLayout keeps the column width fixed; it is registered with the drag handler when one
     * was given.
     */
    private JTextField createTextField(String t, int w, int h, Font f) {
        JTextField txt = new JTextField(t);
        txt.setFont(f);
        txt.setEditable(false);
        txt.setPreferredSize(new Dimension(w, h));
        txt.setMinimumSize(new Dimension(w, h));
        txt.setForeground(Color.BLACK);
        txt.setBackground(Color.WHITE);
        txt.setBorder(null);
        if (dragHandler != null) {
            dragHandler.addDragComponent(txt);
        }

        return txt;
    }

    private GridBagConstraints createGridBagConstraints(int row, int x, int y, double weightx) {
        return createGridBagConstraints(row, x, y, 1, 1, 0, weightx);
    }

    private GridBagConstraints createGridBagConstraints(int row, int col, double weightx) {
        return createGridBagConstraints(row, col, 0, 1, 1, 0, weightx);
    }

    /**
     * Each logical row takes three grid rows, gridy = row * 3 + y, so the three-line layout can
     * place lines y = 0..2 inside one row; row 2 with y = 1 gives gridy 7. Empty grid rows in
     * single-line layouts take no height. All cells anchor top-left and fill horizontally.
     */
    private GridBagConstraints createGridBagConstraints(int row, int x, int y, int w, int h, int inset, double weightx) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(inset, inset, inset, inset);
        gbc.ipadx = 5;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = weightx;
        gbc.weighty = 0;
        gbc.gridheight = h;
        gbc.gridwidth = w;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = x;
        gbc.gridy = row * 3 + y;
        return gbc;
    }

    private JPanel headerPanel;
    private JScrollPane jScrollPane1;
    private JPanel mainPanel;

    /**
     * The header sits above the scroll pane so it stays visible while the body scrolls.
     */
    private void initComponents() {
        headerPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        mainPanel = new JPanel();

        setLayout(new BorderLayout());

        headerPanel.setLayout(new GridBagLayout());
        add(headerPanel, BorderLayout.NORTH);

        mainPanel.setLayout(new GridBagLayout());
        jScrollPane1.setViewportView(mainPanel);

        add(jScrollPane1, BorderLayout.CENTER);
    }
}
