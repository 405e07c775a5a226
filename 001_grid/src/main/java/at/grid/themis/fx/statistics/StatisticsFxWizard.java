/*
 * Builds a read-only statistics wizard over one or more project folders, with pages for summary
 * figures, counts, a per-year table, events, open defects and selection-list tallies. Each page
 * builder loops over the folders, points the single shared analyser at each folder's statistics,
 * and sums, merges or concatenates the results before building JavaFX nodes. All pages are built
 * eagerly in the constructors, so the data reflects the folders at the time the wizard is created.
 * The dialog gets optional previous/next buttons and one close button.
 */
package at.grid.themis.fx.statistics;

import at.grid.themis.fx.StandardFxPanel;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.util.DefectTableItem;
import at.grid.themis.fx.util.DefectTableView;
import at.grid.themis.fx.util.EventTableItem;
import at.grid.themis.fx.util.EventsTableView;
import at.grid.themis.fx.util.ListTableItem;
import at.grid.themis.fx.util.ListTableView;
import at.grid.themis.fx.util.NumberBoxFxPane;
import at.grid.themis.fx.wizard.ThemisFxWizard;
import at.grid.themis.fx.wizard.ThemisFxWizardPage;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.statistics.ThemisStatisticsAnalyser;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class StatisticsFxWizard extends ThemisFxWizard
{
	/**
	 * Folders whose statistics are shown; filled by the constructors before any page is built, and
	 * never changed afterwards.
	 */
	ArrayList<ThemisFolder> 		themisfolders = new ArrayList<ThemisFolder>();
	/**
	 * One analyser is reused for every folder: each query answers for whatever statistics were
	 * last passed to setStatistics, so every loop below resets it before reading.
	 */
	ThemisStatisticsAnalyser		analyser = new ThemisStatisticsAnalyser();
	
    public StatisticsFxWizard(ThemisFolder tf)
    {
        super(true);
        
        themisfolders.add(tf);
        // Must run after the folder is added, because every page builder reads themisfolders when
        // called.
        createPages();
    }

    public StatisticsFxWizard(ArrayList<ThemisFolder> tfs)
    {
        super(true);
        
        themisfolders.addAll(tfs);
        createPages();
    }

    /**
     * Page order here is the order the wizard steps through them.
     */
    private void createPages()
    {
       	addPage(getSummaryPage());
    	addPage(getNumbersPage());
    	addPage(getTablePage());
    	addPage(getEventPage());
    	addPage(getDefectPage());
    	addPage(getListPage());
    }

    private ThemisFxWizardPage getSummaryPage()
    {
    	int	openDefects = 0;
    	int	openTasks = 0;
    	int	checks = 0;
    	Date lastEvent = null;
    	Date nextDuedate = null;
    	
    	// Counts are summed over all folders, the last event keeps the latest date, and the next
    	// due date keeps the earliest.
    	for (ThemisFolder tf : themisfolders)
    	{
        	analyser.setStatistics(tf.getStatistics());
        	openDefects += analyser.getCountOpenDefects();
        	openTasks += analyser.getCountOpenTasks();
        	checks += analyser.getCountChecks();
        	
        	Date dt = analyser.getHistoryLastEvent();
        	// A null dt from the first folder still gets stored; a later non-null date then
        	// replaces it, because lastEvent is null again.
        	if (lastEvent == null || ((dt != null) && lastEvent.before(dt)))
        		lastEvent = dt;

        	dt = analyser.getHistoryNextDuedate();
        	// Same rule as above but in reverse: a date from a later folder wins only if it is
        	// earlier than the one held.
        	if (nextDuedate == null || ((dt != null) && nextDuedate.after(dt)))
        		nextDuedate = dt;
    	}
    	
    	HBox boxNumbers1 = ThemisFxFactory.createHBox(
    		new NumberBoxFxPane("Offene Mängel", Integer.toString(openDefects)), 
    		new NumberBoxFxPane("Offene Aufgaben", Integer.toString(openTasks)), 
    		new NumberBoxFxPane("Kontrollen", Integer.toString(checks)));
    	HBox boxNumbers2 = ThemisFxFactory.createHBox(
        	    new NumberBoxFxPane("Letzte Begehung", 	lastEvent == null ? "-" : Util.formatDate(lastEvent, Util.DATE_READ, project.getTimeZone())), 
        	    new NumberBoxFxPane("Nächster Termin", nextDuedate == null ? "-" : Util.formatDate(nextDuedate, Util.DATE_READ, project.getTimeZone())));

    	// If only one project is selected, we show more details like the project title and the file name
    	HBox boxFilename = null;
    	String creationdate = null;
    	ImageView img = null;
    	String title = "";

    	if (themisfolders.size() == 1)
    	{
        	// The analyser still points at the last folder from the loop above; resetting it keeps
        	// this block correct if the loop changes.
        	analyser.setStatistics(themisfolders.get(0).getStatistics());
        	title = analyser.getProjectTitle();
        	boxFilename = ThemisFxFactory.createHBox(
        		ThemisFxFactory.createLabelBold("Dateiname:"),
        		ThemisFxFactory.createLabel(analyser.getProjectFilename(), "-fx-font-size: 18px; -fx-font-family: \"Calibri\"; -fx-font-weight: bold;"));
        	creationdate = "erstellt am: " + analyser.getHistoryCreationDate();
        	img = ThemisFxFactory.createImageFromBase64(analyser.getProjectImageAsBase64());
    	}
    	else
    		title = themisfolders.size() +  " Projekte";

    	StandardFxPanel panel = new StandardFxPanel()
				            .setTitle(title)
				            .addInfo("Die Projekt-Statistik zeigt alle wichtigen Kennzahlen für das Projekt. Die Statsitik kann als PDF gespeichert werden.")
				            .addNode(boxFilename)
				            .addInfo(creationdate)
				            .addNode(img)
				            .addNode(ThemisFxFactory.createSpacer(10))
				            .addNode(boxNumbers1)
				            .addNode(boxNumbers2);
    	
    	if (themisfolders.size() > 1)
    	{
			panel
				.addNode(ThemisFxFactory.createSpacer(10))
	            .addNode(ThemisFxFactory.createLabelHeading2("Projektliste"));
			
			for (ThemisFolder tf : themisfolders)
			{
				String infoOldVersion = "";
				// setStatistics returns the analyser, so the version can be read in the same
				// expression.
				int ver = analyser.setStatistics(tf.getStatistics()).getVersion();
				// Folders whose statistics version is below 3 get the suffix " (Aktualisierung
				// erforderlich)" (update required) after their title in the bullet list.
				if (ver < 3)
					infoOldVersion = " (Aktualisierung erforderlich)";
				panel.addBullet(tf.getProjectTitle() + infoOldVersion);
			}
    	}
    	
    	
    	return new ThemisFxWizardPage("Übersicht", panel);
    }    
    private ThemisFxWizardPage getNumbersPage()
    {
    	int	countEvents = 0;
    	int	countLocations = 0;
    	int	countPlans = 0;
    	int	countBuildings = 0;
    	
    	// Sums four plain counts across all folders; no dates are involved, so order of folders
    	// does not matter.
    	for (ThemisFolder tf : themisfolders)
    	{
        	analyser.setStatistics(tf.getStatistics());
        	countEvents += analyser.getCountEvents();
        	countPlans += analyser.getCountPlans();
        	countBuildings += analyser.getCountBuildings();
        	countLocations += analyser.getCountLocations();
    	}
    	
    	HBox box1 = ThemisFxFactory.createHBox(
    			new NumberBoxFxPane("Anzahl Gegenstände", Integer.toString(countLocations)), 
    			new NumberBoxFxPane("Anzahl Ereignisse", Integer.toString(countEvents)));
    	HBox box2 = ThemisFxFactory.createHBox(
    			new NumberBoxFxPane("Anzahl Gebäude", Integer.toString(countBuildings)), 
    			new NumberBoxFxPane("Anzahl Pläne", Integer.toString(countPlans)));
        
        return  new ThemisFxWizardPage(
                "Kennzahlen", 
                new StandardFxPanel().setTitle("Kennzahlen").addNode(box1).addNode(box2));
    }

    private ThemisFxWizardPage getTablePage()
    {
    	// Metric label to (year to summed value); LinkedHashMap keeps the insertion order below as
    	// the table's row order.
    	Map<String, Map<Integer, Integer>> daten = new LinkedHashMap<>();
    	
        HashMap<Integer, Integer> mapEvents = new HashMap<Integer,Integer>();
        HashMap<Integer, Integer> mapNewDefects = new HashMap<Integer,Integer>();
        HashMap<Integer, Integer> mapCountChecks = new HashMap<Integer,Integer>();
        HashMap<Integer, Integer> mapCountDefects = new HashMap<Integer,Integer>();
        HashMap<Integer, Integer> mapCountInfos = new HashMap<Integer,Integer>();
        HashMap<Integer, Integer> mapCountTasks = new HashMap<Integer,Integer>();
        
    	Calendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		// The current year is the last column; year0min starts there and moves back to the
		// earliest first year of any folder.
		int year1 = cal.get(Calendar.YEAR);
		int year0min = year1;

		for (ThemisFolder tf : themisfolders)
		{
	    	analyser.setStatistics(tf.getStatistics());
	    
	        // Gesamtanzahl Ereignisse/Begehungen (je Jahr)
	    	// Das jeweils erste Jahr, für das Daten vorliegen, wird benötigt, 
	    	// weil dadurch auch festgestellt werden kann, wie viele Jahre 
	    	// verglichen werden.
	
	        int	year0 = analyser.getAnnualFirstYear();
	        // A first year of 0 is treated as "no yearly data", so the folder then contributes
	        // only the current year.
	        if (year0 == 0)
	        	year0 = year1;
			if (year0 < year0min)
				year0min = year0;
	        // Each folder's yearly values are indexed from its own first year, so idx is an
	        // offset, not a year: with first year Y-2 and current year Y, idx runs 0, 1, 2 for
	        // years Y-2, Y-1, Y. Values from several folders for the same year are added.
	        for (int year = year0; year <= year1; year++)
	        {
	        	int idx = year - year0;
	            mapEvents.put(year, mapEvents.getOrDefault(year, 0) + analyser.getAnnualValue("events", idx));
	
	            // Gesamtanzahl neue offene Mängel je Jahr. 

	            // Diese Statistik spiegelt wieder, wie viele neue Mängel es pro Jahr gibt, und lässt somit auch eine Trendanalyse zu.
	            mapNewDefects.put(year, mapNewDefects.getOrDefault(year, 0) + analyser.getAnnualValue("newobservations.1", idx));
	
	            // Gesamtanzahl offene Mängel je Jahr. 

	            // Dabei geht es nicht um neue Mängel, die entstehen, sondern auch um Mängel, die übernommen
	            // wurden und aktuelle noch nicht behoben sind
	            mapCountDefects.put(year, mapCountDefects.getOrDefault(year, 0) + analyser.getAnnualValue("observations.1", idx));
	
	            // Gesamtanzahl der Kontrollen je Jahr
	            mapCountChecks.put(year, mapCountChecks.getOrDefault(year, 0) + analyser.getAnnualValue("observations.2", idx));
	
	            // Gesamtanzahl der Informationen je Jahr
	            mapCountInfos.put(year, mapCountInfos.getOrDefault(year, 0) + analyser.getAnnualValue("observations.3", idx));
	
	            // Gesamtanzahl der Aufgaben je Jahr
	            mapCountTasks.put(year, mapCountTasks.getOrDefault(year, 0) + analyser.getAnnualValue("observations.4", idx));
	        }
		}

        daten.put("Begehungen", mapEvents);
        daten.put("Neue Mängel", mapNewDefects);
        daten.put("Mängel", mapCountDefects);
        daten.put("Kontrollen", mapCountChecks);
        daten.put("Informationen", mapCountInfos);
        daten.put("Aufgaben", mapCountTasks);
        
        
        TableView<AttributZeile> table = new TableView<>();

        TableColumn<AttributZeile, String> attributCol = new TableColumn<>("Attribut");
        attributCol.setCellValueFactory(cellData -> cellData.getValue().attributNameProperty());
        table.getColumns().add(attributCol);

        // One column per year from the earliest first year of any folder up to the current year;
        // fYear is a separate local because the lambda needs an effectively final copy of the loop
        // variable.
        for (int year = year0min; year <= year1; year++) 
        {
            int fYear = year;
            TableColumn<AttributZeile, String> jahrCol = new TableColumn<>(String.valueOf(fYear));    		    	
            jahrCol.setCellValueFactory(cellData -> {
                Integer wert = cellData.getValue().getWert(fYear);
                // A year missing from a row's map gives null and renders as an empty cell, not
                // "0".
                return new SimpleStringProperty(wert == null ? "" : wert.toString());
            });
            jahrCol.setCellFactory(new CenteredCellFactory<>());

            table.getColumns().add(jahrCol);
        }

        ObservableList<AttributZeile> zeilen = FXCollections.observableArrayList();
        // Copies each metric map into one row object, in the order set by daten.
        for (Map.Entry<String, Map<Integer, Integer>> eintrag : daten.entrySet()) 
        {
            AttributZeile zeile = new AttributZeile(eintrag.getKey());
            for (Map.Entry<Integer, Integer> wert : eintrag.getValue().entrySet()) 
            {
                zeile.setWert(wert.getKey(), wert.getValue());
            }
            zeilen.add(zeile);
        }

        table.setItems(zeilen);
    	
        return  new ThemisFxWizardPage(
                "Jahresübersicht", 
                new StandardFxPanel().setTitle("Jahresübersicht").addNode(table));
    }
    private ThemisFxWizardPage getEventPage()
    {
    	// The boolean tells the table whether several folders are shown.
    	EventsTableView	table = new EventsTableView(themisfolders.size() > 1);
    	ArrayList<EventTableItem> events = new ArrayList<EventTableItem>();
    	
    	for (ThemisFolder tf : themisfolders)
    	{
        	analyser.setStatistics(tf.getStatistics());
        	// readData loads the per-folder event and defect data that getDataEvents returns;
        	// setStatistics alone does not cover it in this code.
        	analyser.readData(tf);
    		events.addAll(analyser.getDataEvents());
    	}
    	
    	// Events keep folder order, then the analyser's order within each folder; no sorting
    	// happens here.
    	for (EventTableItem event : events)
    		table.add(event);
    		
    	return new ThemisFxWizardPage("Ereignisse", new StandardFxPanel().setTitle("Ereignisse").addNode(table));
    }

    private ThemisFxWizardPage getDefectPage()
    {
    	DefectTableView	table = new DefectTableView(themisfolders.size() > 1);
    	ArrayList<DefectTableItem> defects = new ArrayList<DefectTableItem>();
    	
    	for (ThemisFolder tf : themisfolders)
    	{
        	analyser.setStatistics(tf.getStatistics());
        	// Same loading step as the event page; the data is read again for each folder here.
        	analyser.readData(tf);
    		defects.addAll(analyser.getDataDefects());
    	}
    	
    	for (DefectTableItem defect : defects)
    		table.add(defect);
    		
    	return new ThemisFxWizardPage("Offene Mängel", new StandardFxPanel().setTitle("Offene Mängel").addNode(table));
    }

    private ThemisFxWizardPage getListPage()
    {
        // One table per list label, merged across folders and kept in order of first appearance of
        // the label.
        Map<String, ListTableView> tables =new LinkedHashMap<>();
        
    	for (ThemisFolder tf : themisfolders)
    	{
        	analyser.setStatistics(tf.getStatistics());
        	List<String> lists = analyser.getLists();
        	
        	for (String list : lists)
        	{
        		String listLabel = analyser.getListLabel(list);
        		// The default argument builds a new table on every call, but it is used only when
        		// the label is not yet in the map.
        		ListTableView table = tables.getOrDefault(listLabel, new ListTableView(listLabel)); 
        		
        		List<Long> listIds = analyser.getListIds(list);
        		for (long listId : listIds)
        		{
        			String listTerm = analyser.getListTerm(list, listId);
        			int listCount = analyser.getListCount(list, listId);
        	        
        	        // An id already seen in another folder for the same label gets its count
        	        // added. For example, two folders with 4 and 3 entries for one id give one row
        	        // with 7. The first folder's term is the one kept.
        	        if (table.hasListItem(listId))
        	        	table.addCount(listId, listCount);
        	        else
            			table.add(new ListTableItem(listId, listTerm, listCount));
        		}
        		
        		// Stores the table whether it was new or already present, so a new one becomes
        		// visible to later folders.
        		tables.put(listLabel, table);
        	}
    	}
    	
    	StandardFxPanel panel = new StandardFxPanel().setTitle("Statistik Auswahlfelder");
    	
    	for (ListTableView tbl : tables.values())
    		panel.addNode(ThemisFxFactory.createLabelHeading2(tbl.getTitle())).addNode(tbl).addNode(ThemisFxFactory.createSpacer(10));
    	
    	return new ThemisFxWizardPage("Auswahlfelder", panel);
    }

    private void saveToPdf(File f)
    {
    	if (f == null)
    		return;
    	
    	ThemisApplication.getInstance().getDialog().showWarningDialog("Noch nicht implementiert");
    }
    @Override
    public Dimension getPanelMinimumSize()
    {
        // Minimum size in pixels, width 800 and height 640.
        return new Dimension(800, 640);
    }

    @Override
    protected void onPageChanged(ThemisFxWizardPage oldPage, ThemisFxWizardPage newPage)
    {
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg)
    {
    	// Navigation buttons are added only when the wizard says paging is shown, with spacers on
    	// both sides.
    	if (showPreviousNext())
    	{
            dlg.addButtonSpacer();
            dlg.addButton(btnPrev);
            dlg.addButton(btnNext);
            dlg.addButtonSpacer();
    	}
    	
        // The single dialog button is labelled "Schließen" (close) and runs apply with no argument
        // as its save action.
        dlg.setSaveAction(() -> apply(null));
        dlg.addSaveButton("Schließen");
    }
    
    
	/**
	 * Gives every year column a new centred, striped cell.
	 */
	class CenteredCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> 
	{
	    @Override
	    public TableCell<S, T> call(TableColumn<S, T> param) 
	    {
	        return new CenteredTableCell<>();
	    }
	}

	/**
	 * Centres year values and stripes rows by index: even rows white, odd rows light grey.
	 */
	class CenteredTableCell<S, T> extends TableCell<S, T> 
	{
	    @Override
	    protected void updateItem(T item, boolean empty) 
	    {
	        super.updateItem(item, empty);
	        
	        // Cells get reused for other rows, so empty cells must clear both text and style or an
	        // old value and colour would remain.
	        if (empty || item == null) 
	        {
	            setText(null);
	            setStyle("");
	        } 
	        else 
	        {
	            setText(item.toString());
	            // Alternate row colors
	            String baseStyle = "-fx-alignment: CENTER;";
	            // getIndex is the row position in the table, so the stripes follow visible row
	            // order.
	            int rowIndex = getIndex();
	            if (rowIndex % 2 == 0) 
	            {
	                setStyle(baseStyle + " -fx-background-color: white;");
	            } else 
	            {
	                setStyle(baseStyle + " -fx-background-color: #f2f2f2;");
	            }
	        }
	    }
	}


	/**
	 * One table row: a metric name plus its value per year.
	 */
	public static class AttributZeile 
    {
        private final SimpleStringProperty attributName;
        private final Map<Integer, Integer> werteProJahr = new HashMap<>();

        public AttributZeile(String attribut) 
        {
            this.attributName = new SimpleStringProperty(attribut);
        }

        public String getAttributName() 
        {
            return attributName.get();
        }

        public SimpleStringProperty attributNameProperty() 
        {
            return attributName;
        }

        public void setWert(int jahr, int wert) 
        {
            // A second value for the same year replaces the first; adding up across folders is
            // done before this call.
            werteProJahr.put(jahr, wert);
        }

        public Integer getWert(int jahr) 
        {
            // Returns null, not 0, for a year that was never set.
            return werteProJahr.get(jahr);
        }
    }


}
