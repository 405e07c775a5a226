/*
 * Shows project folders in a Swing table with a selection column, row colouring and header-driven
 * sorting. The constructor builds the table, swaps the header's mouse handling for its own
 * listener and renderer, and fills a ProjectListTableModel with seven columns. Presses on rows
 * change the model's selection and report it to the ProjectListDetailHandler, while header clicks
 * toggle select-all or re-sort through setSort and populateList. Both renderers read selection,
 * lock state and the current sort column from the model on every paint, so the model holds all
 * shared state.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.ontology.ThemisFolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class ProjectListTablePanel extends JPanel {
  
  private ProjectListTableModel tablemodel;
  
  private JScrollPane jScrollPane1;
  private JTable table;
  
  public ProjectListTablePanel(final ProjectListDetailHandler detailHandler) {
    // Must run first, because the table field is only created inside initComponents.
    initComponents();
    
    Font f = THEMIS.fontLabelBig;
    LocalCellRenderer renderer = new LocalCellRenderer();
    
    table.setShowGrid(false);
    table.setFont(f);
    // Row height is twice the font size, so a 14-point font gives 28-pixel rows.
    table.setRowHeight(f.getSize()*2);
    table.setAutoCreateRowSorter(true);
    // Swing's own row selection is off; selection lives in the model and is shown only through the
    // cell renderer's background colour.
    table.setRowSelectionAllowed(false);
    table.getTableHeader().setOpaque(false);
    table.getTableHeader().setBackground(Color.darkGray);
    table.getTableHeader().setForeground(Color.white);
    table.setDefaultRenderer(Object.class, renderer);
    table.setDefaultRenderer(String.class, renderer);
    table.setDefaultRenderer(Date.class, renderer);
    JTableHeader header = table.getTableHeader();
    // Removing every existing header mouse listener leaves LocalTableColumnHeaderListener as the
    // header's only mouse handler, so header clicks run just this class's select and sort logic.
    MouseListener[] listeners = header.getMouseListeners();
    for(MouseListener ml : listeners){
      header.removeMouseListener(ml);
    }
    header.addMouseListener(new LocalTableColumnHeaderListener());  
    header.setDefaultRenderer(new LocalHeaderRenderer());
    
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent me) { }

      @Override
      public void mousePressed(MouseEvent me) {
        JTable table =(JTable) me.getSource();
        Point p = me.getPoint();
        int row = table.rowAtPoint(p);
        int col = table.columnAtPoint(p);
        // The null check skips presses for which the model returns no folder.
        ThemisFolder tf = tablemodel.getThemisFolder(row);
        if (tf != null) {
          // A double press outside column 0 opens the project. Any other press changes the
          // selection, and the second argument is true when the press landed in column 0.
          if (col != 0 && me.getClickCount() == 2) {
            if (detailHandler != null) {
              detailHandler.openProject(tf);
            }
          } else {
            tablemodel.updateSelection(tf, col == 0);
            if (detailHandler != null) {
              ArrayList<ThemisFolder> selected = getSelection();
              // Shows the pressed folder if it is still selected, otherwise the first selected
              // folder, otherwise null. For example, if pressing deselects A while B stays
              // selected, B's details are shown.
              detailHandler.showProjectDetails(selected.contains(tf) ? tf : selected.isEmpty() ? null : selected.get(0));
              detailHandler.updateProjectSelection(selected);
            }
          }
        } 
      }
    });
    
    // The row listener above reads the tablemodel field only when an event arrives, so creating
    // the model after registering the listener still works.
    this.tablemodel = new ProjectListTableModel(table);
    this.tablemodel.addColumn(ThemisFolder.Column.SELECT);
    this.tablemodel.addColumn(ThemisFolder.Column.TITLE);
    this.tablemodel.addColumn(ThemisFolder.Column.FILENAME);
    this.tablemodel.addColumn(ThemisFolder.Column.DEFECTS);
    this.tablemodel.addColumn(ThemisFolder.Column.NEXTDATE);
    this.tablemodel.addColumn(ThemisFolder.Column.LASTACCESS);
    this.tablemodel.addColumn(ThemisFolder.Column.LASTUSER);
    this.tablemodel.setTableColumnWidth();
    
    table.revalidate();
    table.repaint();   
    // Starts sorted on column 1, the TITLE column. setSort also calls populateList, which installs
    // the model on the table.
    setSort(1);
  }
  
  public void addProject(ThemisFolder tf) {
    this.tablemodel.addThemisFolder(tf);
  }
  
  public void addThemisFile(File f) {
    this.tablemodel.addThemisFile(f);
  }
  
  public void clear() {
    this.tablemodel.clear();
  }
  
  public ArrayList<ThemisFolder> getSelection() {
    return this.tablemodel.getSelection();
  }
  
  public void selectAll() {
    tablemodel.selectAll();
  }
  
  public void clearSelection() {
    tablemodel.clearSelection();
  }
  
  private void setSort(int idx) {
    this.tablemodel.setSort(idx);
    populateList();
  }
  
  public void populateList() {
    // Clears any Swing selection before the model is set again and the column widths are
    // reapplied.
    table.clearSelection();
    table.setModel(tablemodel);
    this.tablemodel.setTableColumnWidth();
    table.revalidate();
    table.repaint();
  }
  
  private class LocalTableColumnHeaderListener extends MouseAdapter {
    
    @Override
    public void mouseClicked(MouseEvent evt) {
      // Column 0 toggles the selection: it clears a non-empty selection, otherwise it selects all
      // rows. Any other column becomes the sort column.
      int colidx = table.columnAtPoint(evt.getPoint());
      if (colidx == 0) {
        if(!getSelection().isEmpty()) {
          clearSelection();
        } else {
          selectAll();
        }
      } else {
        setSort(colidx);
      }
    }   
    
    
  }
  
  private class LocalCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Dates are shown as two-digit day, two-digit month and four-digit year separated by dots.
      // Other values pass through unchanged.
      SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
      if (value instanceof Date) {
        value = f.format(value);
      }
      Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (c == null) return c;
      if (c instanceof JLabel) {
        ((JLabel) c).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      } 

      // Colour priority is: selected rows are light gray, then rows locked on the same computer
      // and user are light yellow, then rows locked elsewhere are light red. All remaining rows
      // are white.
      Color bg = ThemisColors.white;
      TableModel m = table.getModel();
      if (m instanceof ProjectListTableModel) {
        ThemisFolder tf = ((ProjectListTableModel) m).getThemisFolder(row);
        if (tf != null) {
          if (((ProjectListTableModel) m).getSelection().contains(tf)) {
            bg = ThemisColors.lightgray;
          } else if (tf.getProjectLock().isLocked()) {
            bg = tf.getProjectLock().isUsedOnSameComputerAndUser() ? ThemisColors.lightyellow : ThemisColors.lightred;
          }
        }
      }
      // Background and foreground are set on every call because the renderer component is reused
      // for every cell.
      c.setBackground(bg);
      c.setForeground(Color.BLACK);
      
      return c;
    }
  }
  
  private class LocalHeaderRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (c == null) return c;
      if (c instanceof JLabel) {
        ((JLabel) c).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        
        TableModel m = table.getModel();
        if (m instanceof ProjectListTableModel) {
          ProjectListTableModel model = (ProjectListTableModel) m;
          // The header cell of the model's current sort column is drawn bold and all others plain,
          // so a re-sort shows up on the next header paint.
          int sortColumn = model.getCurrentSort();
          if (column == sortColumn) {
            ((JLabel) c).setFont(THEMIS.fontLabelBold);
          } else {
            ((JLabel) c).setFont(THEMIS.fontLabel);
          }
        }
      } 
      c.setBackground(ThemisColors.black);
      c.setForeground(ThemisColors.white);
      return c;
    }
  }
  
    
  private void initComponents() {
    this.jScrollPane1 = new JScrollPane();
    this.table = new JTable();
    
    setBackground(new Color(255, 255, 255));
    setLayout(new BorderLayout());
    
    this.jScrollPane1.setBackground(new Color(255, 255, 255));
    this.jScrollPane1.setOpaque(false);
    // This four-by-four model is replaced once the constructor's setSort call runs populateList.
    this.table.setModel(new DefaultTableModel(new Object[][]{{null, null, null, null}, { null, null, null, null}, {null, null, null, null}, { null, null, null, null}}, new String[]{ "Title 1", "Title 2", "Title 3", "Title 4"}));

    this.jScrollPane1.setViewportView(this.table);

    add(this.jScrollPane1, BorderLayout.CENTER);

  }
}
