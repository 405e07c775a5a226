/*
 * Writes a statistics PDF from a precomputed map of values keyed by property name. setStatistics
 * and setYears must run before createContent: they supply the map, the project list and the years,
 * and setStatistics also sets the report title. createContent writes a header block, which differs
 * for exactly one project and for any other count. A quantities block follows, then one page per
 * year whose lines use the year appended to each key.
 */
package at.grid.themis.ontology.report.pdf;

import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.compat.MapCompat;

import com.lowagie.text.DocumentException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PdfStatisticsExporter extends PdfExportBase
{
	/**
	 * Statistic values by key; a key that is missing prints as "-".
	 */
	private HashMap<String, Object> statistics = new HashMap<>();
	private ArrayList<String> years = new ArrayList<>();
	private int countProjects;
	private List<ThemisFolder> projects;

	@Override
	public void createContent(CmsUser user) throws DocumentException
	{
		int row = 1;
		// For exactly one project it shows that project's access data; otherwise it lists the
		// titles of all projects, and none when the list is empty.
		if (countProjects == 1)
		{
			addHeading(project.getResourceText("statistics.about.single") + ": " + projects.get(0).getProjectTitle(), row++, 2);
			addHeading(project.getResourceText("statistics.headerAbout"), row++, 2);
			addProjectProperty("access.first", row++);
			addProjectProperty("access.creator", row++);
			addProjectProperty("access.last", row++);
			addProjectProperty("access.last-user", row++);
			addProjectProperty("last.event", row++);
		}
		else
		{
			addHeading(project.getResourceText("statistics.headerProjects"), row++, 2);
			for(int i=0; i < projects.size(); i++)
				addProjectTitle(projects.get(i));
		}

		
		addHeading(project.getResourceText("statistics.headerQuantity"), row++, 2);
		addProjectProperty("count.events", row++);
		addProjectProperty("count.buildings", row++);
		addProjectProperty("count.plans", row++);
		addProjectProperty("count.locations", row++);
		addProjectProperty("count.opentasks", row++);

		// Years are written in list order, each starting on a new page.
		for(String year : years)
		{
			document.newPage();
			
			addHeading(project.getResourceText("statistics.headerYear") + " - " + year, row++, 1);
	
			addHeading(project.getResourceText("statistics.headerOverview"), row++, 2);
			addProjectProperty("yearcount.events." + year, row++);
			addProjectProperty("yearcount.checks." + year, row++);
	
			addHeading(project.getResourceText("statistics.headerNewObs"), row++, 2);
			addProjectProperty("yearcount.newobservations." + year, row++);
			addProjectProperty("yearcount.newobservations.type1." + year, row++);
			addProjectProperty("yearcount.newobservations.type2." + year, row++);
			addProjectProperty("yearcount.newobservations.type3." + year, row++);
			addProjectProperty("yearcount.newobservations.type4." + year, row++);
	
			addHeading(project.getResourceText("statistics.headerTotalObs"), row++, 2);
			addProjectProperty("yearcount.observations." + year, row++);
			addProjectProperty("yearcount.observations.type1." + year, row++);
			addProjectProperty("yearcount.observations.type2." + year, row++);
			addProjectProperty("yearcount.observations.type3." + year, row++);
			addProjectProperty("yearcount.observations.type4." + year, row++);
		}
	}
	
	private void addProjectTitle(ThemisFolder f)
	{
		// Null projects and empty titles are skipped.
		if (f != null)
		{
			String title = f.getProjectTitle();
			if (title != null && !title.isEmpty())
				addToDocument(createParagraph(title, formatText));
		}
		
	}
	
	private void addHeading(String text, int row, int level)
	{
		addToDocument(createParagraph(text, level == 1 ? formatHeading1 : formatHeading2));
	}
	
	private void addProjectProperty(String key, int row)
	{
		String labelkey = key;
		// yearcount-Einträge
		if (key.startsWith("yearcount."))
		{
			// "year" am Anfang und Jahreszahl am Ende entfernen
			labelkey = key.substring(4, key.length() - 5);
		}
		String lbl = project.getResourceText("projectstat." + labelkey);
		String val = MapCompat.getOrDefault(statistics, key, "-").toString();

		addToDocument(createParagraph(lbl + "\t" + val, formatText));
	}

	public void setStatistics(HashMap<String, Object> statistics, List<ThemisFolder> projects)
	{
		this.statistics = statistics;
		this.projects = projects;
		// A null list becomes empty, so countProjects is 0 and the plural title is used.
		if (this.projects == null)
			this.projects = new ArrayList<>();
		
		countProjects = this.projects.size();
		projectElement = null;
		// The single-project title uses the first project's title; any other count formats the
		// plural text with the count.
		rep.protTitel = countProjects == 1 ? (MessageFormat.format(project.getResourceText("statistics.about.single"), countProjects) + ": " +  projects.get(0).getProjectTitle()) :  MessageFormat.format(project.getResourceText("statistics.about.plural"), countProjects);
	}

	public void setYears(ArrayList<String> years)
	{
		this.years = years;
	}
	
}
