/*
 * Holds observation rows for a Swing table in three parallel lists of records, observation ids and
 * selection flags, which addRow grows together and clear empties together. Column 0 shows an
 * editable selection checkbox, and the other columns read a field from each DataRecord named by a
 * TableColumn's sqlselect code and shaped by its format. The column layout is built by a
 * ThemisTableModelDataProvider, which initialise hands this model to after wiping everything.
 * Selection edits are either pushed to the project's selection manager or reported back to the
 * provider, depending on the method.
 */
package at.grid.themis.observation;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class ThemisTableModel extends AbstractTableModel 
{
    /**
     * The same index in rows, observationids and selected always refers to the same table row.
     */
    ArrayList<DataRecord> rows = new ArrayList<DataRecord>(); 
    ArrayList<Long> observationids = new ArrayList<Long>(); 
    ArrayList<Boolean> selected = new ArrayList<Boolean>(); 
    ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
    /**
     * Both are fetched once, when the model is constructed.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Anchor for range selection, where -1 means no row has been picked by index yet.
     */
    int lastRowSelection = -1;
    JTable table;
    ThemisTableModelDataProvider dataProvider;

    public ThemisTableModel(JTable table, ThemisTableModelDataProvider provider)
    {
        this.table = table;
        dataProvider = provider;
    }
    
    public void initialise()
    {
        // Unlike clear, this also drops the column definitions, so with no provider the model ends
        // up with zero columns.
        columns.clear();
        rows.clear(); 
        observationids.clear(); 
        selected.clear(); 
        if (dataProvider != null)
            dataProvider.initialiseTableColumns(this);
    }
    public void setDataProvider(ThemisTableModelDataProvider dataProvider)
    {
        this.dataProvider = dataProvider;
    }
       
    
    public void clear()
    {
        rows.clear(); 
        observationids.clear(); 
        selected.clear();
    }
    
    
    
    /**
     * The column is registered both here and in the JTable's column model, with model index idx
     * and the attribute id as identifier. Swing passes idx to getValueAt, which looks columns up
     * by list position, so the field shown is whichever column sits at position idx.
     */
    public TableColumn addTableColumn(ThemisAttribute ta, int idx)
    {
        TableColumn col = new TableColumn(ta,idx);
        columns.add(col);         
        TableColumnModel columnModel = table.getColumnModel();        
        javax.swing.table.TableColumn tblcol = new javax.swing.table.TableColumn(idx);        
        tblcol.setIdentifier(col.ta.getId());
        columnModel.addColumn(tblcol);
        return col;        
    }
    public void addCheckColumn( int idx)
    {
        // The boolean format makes getColumnClass report Boolean, which Swing draws as a checkbox.
        // This column has no ThemisAttribute and is not added to the JTable column model.
        TableColumn col = new TableColumn("","chk", 20, "boolean", idx);
        columns.add(col);
    }
    
    public ThemisAttribute getThemisAttribute(int idx)
    {
        if ((idx >= 0) && (idx <columns.size()))
            return columns.get(idx).ta;
        return null;
    }
    /**
     * Widths are applied by position with auto-resize off so they are not recomputed. The JTable
     * column model must hold at least as many columns as this list.
     */
    public void setTableColumnWidth(JTable t)
    {
        if (columns.isEmpty()) return;
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumnModel columnModel = t.getColumnModel();
        for (int ii=0; ii<columns.size(); ii++)
        {
            columnModel.getColumn(ii).setWidth(columns.get(ii).width);
            columnModel.getColumn(ii).setPreferredWidth(columns.get(ii).width);
        }
    }
    
    @Override
    public String getColumnName(int col)
    {    
        return columns.get(col).header;
    }


    @Override
    public Class getColumnClass(int columnIndex)
    {
        String f = columns.get(columnIndex).format;
        String code = columns.get(columnIndex).sqlselect;
        // The done and control columns report String even when their format is boolean, because
        // getValueAt returns " OK " or empty text for them.
        if ("done".equals(code) || "control".equals(code))
            return String.class;
        if ("boolean".equals(f))
            return Boolean.class;
        if ("date".equals(f))
            return Date.class;        
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        // Only the selection column can be edited, and its edits arrive in setValueAt.
        if (column == 0)
            return true;
        return false;
    }
    
    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return columns.size(); 
    }

    
    public void setSelectedObservationIds(ArrayList<Long> ids)    
    {
        // Each row's flag is set from its observation id, and the resulting selection is then
        // passed to the selection manager with this model as the source.
        for (int ii=0; ii<selected.size(); ii++)            
        {
            selected.set(ii, ids.contains(observationids.get(ii)));
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
    }

    public void setSelectedLocationIds(ArrayList<Long> ids)
    {
        // Rows are matched on their meta_id field rather than the observation id, and neither the
        // selection manager nor the provider is told.
        for (int ii=0; ii<rows.size(); ii++)            
        {
            selected.set(ii, ids.contains(rows.get(ii).getLong("meta_id")));
        }
    }

 
    public void invertSelection()
    {
        // Every flag is flipped, and only the provider is notified.
        for (int ii=0; ii<selected.size(); ii++)            
        {
            selected.set(ii, !selected.get(ii));
        }
        dataProvider.selectionChanged();
    }

 
    public void selectAll()
    {
        if (selected.size() == 0)
            return;
        // The first row decides the toggle: flags true,false,true become false,false,false, and
        // flags false,true become true,true.
        boolean currentSetting = selected.get(0);
        for (int ii=0; ii<selected.size(); ii++)            
        {
            selected.set(ii, !currentSetting);
        }
        dataProvider.selectionChanged();
    }

    public void setSelectedRow(int row)
    {
        // Exactly one row is selected and becomes the anchor; an out-of-range row clears every
        // flag.
        for (int ii=0; ii<selected.size(); ii++)            
        {
            selected.set(ii, ii==row);
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
        lastRowSelection = row;
    }

    public void setSelectedRowInterval(int row1, int row2)
    {
        for (int ii=0; ii<selected.size(); ii++)            
        {
            // Both ends are inclusive, so rows 2 to 4 of six give
            // false,false,true,true,true,false, and row2 becomes the anchor.
            selected.set(ii, ii>=row1 && ii<=row2);
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
        lastRowSelection = row2;
    }

    
    public void setSelectedRowIntervalTo(int row)    
    {
        // The bounds are ordered so either direction works: with anchor 5 and row 2, rows 2
        // through 5 are selected and the anchor stays 5. Without an anchor this falls back to a
        // single-row selection.
        int row0 = lastRowSelection;
        if (row0 >=0)
        {
            int row1 = row>row0 ? row0 : row;
            int row2 = row<row0 ? row0 : row;
            setSelectedRowInterval(row1,row2);
        }
        else
            setSelectedRow(row);
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
    }
    
    public void setSelectedRows(int[] sel) 
    {
        // Rows are added to the existing selection without clearing it first, and any index
        // outside 0 to size-1 throws IndexOutOfBoundsException.
        for (int i : sel) 
        {
            selected.set(i, true);
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
    }

    public void addSelectedRowWithoutProjectUpdate(int row)
    {
        // Only the flag is set, and neither the selection manager nor the provider is told.
        selected.set(row, true);
    }
    
    public boolean isSelected(int row)    
    {
        // Out-of-range rows read as unselected, which lets the renderer ask about any row.
        if ((row>=0) && (row < selected.size()))
            return selected.get(row);
        return false;
    }
    
    /**
     * Get the row indices of all selected rows
     */    
    public ArrayList<Integer> getSelectedIndices()
    {
        ArrayList<Integer> sel = new ArrayList<Integer>();
        for (int ii=0; ii<selected.size(); ii++)            
        {
            if (selected.get(ii))
                sel.add(ii);   
        }
        return sel;    
    }
    

    public  ArrayList<Long> getSelectedLocationIds()
    {
        // Each selected record's meta_id is collected in row order.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int ii=0; ii<selected.size(); ii++)            
        {
            if (selected.get(ii))
                ids.add(rows.get(ii).getLong(("meta_id")));
        }
        return ids;    
    }
    public  ArrayList<Long> getSelectedObservationIds()
    {
        ArrayList<Long> sel = new ArrayList<Long>();
        for (int ii=0; ii<selected.size(); ii++)            
        {
            if (selected.get(ii))
                sel.add(observationids.get(ii));
        }
        return sel;    
    }
    
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Column 0 always returns the selection flag, whatever that column's definition says.
        if (columnIndex==0)
        {
            return selected.get(rowIndex);
        }
        
        // database view in all cases
        String s = columns.get(columnIndex).sqlselect;
        String value = rows.get(rowIndex).getString(columns.get(columnIndex).sqlselect);
        String f  = columns.get(columnIndex).format;
        // A missing idtype counts as a defect. An information shows a blank due date and done cell,
        // and for a check the done cell follows the control field instead of done.
        int obstype = rows.get(rowIndex).isEmpty("idtype") ? CmsObservation.TYPE_DEFECT : rows.get(rowIndex).getInt("idtype");

        // The cases below are tested in order and the first match wins: duedate comes before the
        // generic date format, and done, control, hasimage and hasaudio all come before the
        // boolean format.
        if ("duedate".equals(columns.get(columnIndex).sqlselect))
        {
            switch (obstype)
            {
                case CmsObservation.TYPE_INFO:
                    return null;
                default:
                    return rows.get(rowIndex).getDate(columns.get(columnIndex).sqlselect, project.getTimeZone());
            }
        }

        if ("date".equals(columns.get(columnIndex).format))
        {
            return rows.get(rowIndex).getDate(columns.get(columnIndex).sqlselect, project.getTimeZone());
        }
        if ("done".equals(columns.get(columnIndex).sqlselect))
        {
            switch (obstype)
            {
                case CmsObservation.TYPE_CHECK:
                    return isControlled(rowIndex) ? " OK " : "";
                case CmsObservation.TYPE_INFO:
                    return "";
                default:
                    return rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect)?" OK ":"";
            }
        }
        
        if ("control".equals(columns.get(columnIndex).sqlselect))
        {
            return isControlled(rowIndex) ? " OK " :"";
        }
        // Image and audio flags display as an X mark, or empty text when false.
        if ("hasimage".equals(columns.get(columnIndex).sqlselect))
        {
            
            return rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect)?" X ":"";
        }
        if ("hasaudio".equals(columns.get(columnIndex).sqlselect))
        {
            
            return rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect)?" X ":"";
        }
        
        if ("boolean".equals(columns.get(columnIndex).format))
        {
            return rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect);
        }
        // An empty plan field is replaced by the localized no-map text from this package's
        // resource bundle.
        if ("plan".equals(columns.get(columnIndex).sqlselect) && rows.get(rowIndex).getString(columns.get(columnIndex).sqlselect).equals(""))
        {
            return ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.noMap.text");
        }
        
              
        // Every remaining column returns the raw field value.
        DataRecord row = rows.get(rowIndex);
        TableColumn col = columns.get(columnIndex);

        return row.get(col.sqlselect);
    }
    
    public boolean isControlled(int row)
    {
        // Only the exact text OK counts as controlled; any other value, including null, does not.
        return "OK".equals(rows.get(row).getString("control"));        
    }
    
    public boolean isDone(int row)
    {
        return rows.get(row).getBoolean("done");        
    }
    
    public int getColorLevel(int row)
    {
        // 0 is the fallback when the field is missing, and the renderer maps 1 and 2 to the due
        // and overdue colors.
        return rows.get(row).getInt("colorlevel", 0);        
    }
    
    @Override
    public void setValueAt(Object value, int row, int col)
    {
        if (col>0)
            return;
        // The id is -1 when the row has no observationid.
        long id = getObservationId(row);
        selected.set(row, (Boolean)value);
        // The JTable's own selection is rebuilt from every flag, so the highlighted rows match the
        // ticked checkboxes.
        table.getSelectionModel().setSelectionInterval(row, row);
        ListSelectionModel selmodel = table.getSelectionModel();
        selmodel.clearSelection();
        for (int ii=0; ii<selected.size(); ii++)
        {
            if (selected.get(ii))
            {
                selmodel.addSelectionInterval(ii, ii);
            }
        }
        // A tick reports this row's observation id to the provider, while an untick reports only a
        // general change.
        if ((Boolean)value==true)
            dataProvider.selectionChanged(id);
        else
            dataProvider.selectionChanged();
    }
    
    
    public void addRow(DataRecord item, boolean sel)
    {
        // This is the only place rows are added, and it appends to all three lists so they stay
        // the same length.
        rows.add(item);
        observationids.add(item.getLong("observationid"));
        selected.add(sel);    
    }

    
    public int getObservationType(int row)
    {
        // Like getValueAt, a missing idtype counts as a defect, and so does an out-of-range row.
        if ((row>=0) && (row<rows.size()))
            return rows.get(row).isEmpty("idtype") ? CmsObservation.TYPE_DEFECT :  rows.get(row).getInt("idtype");
        return CmsObservation.TYPE_DEFECT;
    }        
    
   
    public Date getDueDate(int row)
    {
        // Returns null for an out-of-range row or an empty duedate field, whatever the observation
        // type.
        if ((row>=0) && (row<rows.size()))
            return rows.get(row).isEmpty("duedate") ? null : rows.get(row).getDate("duedate", app.getTimeZone());
        return null;
    }        


    public int getStatusColumn()
    {
        // Returns the position of the first done column, or -1 if there is none.
        for (int ii=0; ii<columns.size(); ii++)
        {
            if (columns.get(ii).sqlselect.equals("done"))
                return ii;
        }
        return -1;
    }

    public long getElementId(int row)
    {
        // -1 marks an out-of-range row.
        if ((row>=0) && (row<rows.size()))
            return rows.get(row).getLong("meta_id");
        return -1;
    }        
    
    public long getObservationId(int row)
    {
        if ((row>=0) && (row<rows.size()))
        {
            Long id = rows.get(row).getLong("observationid"); 
            return id == null ? -1 : id;
        }
        return -1;
    }        
    
    public CmsElementSummary getElementSummary(int row)
    {
        if ((row>=0) && (row<rows.size()))
            return new CmsElementSummary(project, rows.get(row), project.getUser());
        return null;
    }        
    
                    
    /**
     * Describes one model column: sqlselect names the record field read, format picks the cell
     * class and display, and width is applied by setTableColumnWidth. The attribute constructor
     * copies these from a ThemisAttribute, while the other constructor leaves ta null.
     */
    class TableColumn                    
    {    
        public ThemisAttribute ta;
        public String header;
        public String sqlselect;
        public int width;
        public String format;
        public int index;
        
        public TableColumn(ThemisAttribute ta, int index)        
        {
            this.ta = ta;
            this.header = ta.getLabel();
            this.sqlselect = ta.getSqlCode();
            this.width = ta.getWidthInTable();            
            this.format = ta.getTypeCode();
            this.index = index;
        }

        public TableColumn(String header, String code, int width, String format, int index)
        {
            this.header = header;
            this.sqlselect = code;
            this.width = width;            
            this.format = format;
            this.index = index;        
        }
        public void setWidth(int width)
        {
            this.width = width;
        }
        public int getWidth()
        {
            return width;
        }
        @Override
        public String toString()
        {
            // A column with header Plan, code plan, width 80 and format text gives
            // Plan##plan##80##text, and toString2 gives plan:80:text.
            return header+"##"+sqlselect+"##"+width+"##"+format;
        }
        public String toString2()
        {
            return sqlselect+":"+width+":"+format;
        }
       
        
    }
    

    void clearSelection() 
    {
        // Only the flags are cleared; the selection manager, the provider and the anchor are left
        // untouched.
        for (int ii = 0; ii <selected.size(); ii++) 
        {
            if (selected.get(ii)) 
            {
                selected.set(ii, false);
            }
        }
    }

    
}
