/*
 * Builds a demo project in the given folder. It creates a preparation event about a year back,
 * loads contents from the bundled example.themis resource, and then creates eleven monthly
 * inspection events. After each monthly event becomes current, the due-date filter is applied and
 * each selected observation is loaded and saved again. Days are random within a small range at the
 * start of each month.
 */
package at.grid.themis.ontology.example;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.jdom.JDOMException;

public class ExampleCreator {

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	ThemisFolder folder;
	Calendar cal = new GregorianCalendar();
	
	public ExampleCreator(ThemisFolder tf) {
		folder = tf;
	}
	
	public void createProject() throws IOException, JDOMException {
		Date today = new Date();
		cal.setTime(today);
		int month = cal.get(Calendar.MONTH);
		// Example: month index 10 gives events in months 10 and 11 of last year, then months 0
		// through 9 of this year. The last event therefore falls in the month before the current
		// one.
		int year = cal.get(Calendar.YEAR) - 1;
		
		project.createProject(folder, null);

		CmsEvent event = (CmsEvent)project.createElement("event");
		event.getDateAttribute("date").setDate(createDate(year, month, 1, 5));
		event.getAttribute("title").setValue("Vorbereitung");
		event.save();
		project.setCurrentEvent(event);
		
		File targetFile = new File(app.getApplicationDataTempFolder(), "example.themis" );
		// The resource is copied into the temp folder because loadFromFile takes a File. A missing
		// resource raises IOException and stops the build after the first event is saved.
		try (InputStream in = ExampleCreator.class.getResourceAsStream("example.themis")) {
			if (in != null) {
				Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				throw new IOException("Ressource nicht gefunden: " + "example.themis");
			}
		}
		
		ThemisFile tf = new ThemisFile().setAsContent();
		tf.loadFromFile(targetFile, false);
		
		for (int i = 0; i < 11; i++) {
			// Calendar months are zero-based, so stepping past DECEMBER (11) wraps to JANUARY (0)
			// and moves to the next year.
			if (++month > Calendar.DECEMBER) {
				month = Calendar.JANUARY;
				year++;
			}
			
			event = (CmsEvent)project.createElement("event");
			event.getDateAttribute("date").setDate(createDate(year, month, 1, 10));
			event.getAttribute("title").setValue("Begehung");
			event.save();
			project.setCurrentEvent(event);
			
			app.getFilter().setDuedateFilter();
			app.getFilter().getSelectedObservationIds(null).forEach(id -> {
				CmsElement ele = project.loadElement(id, project.getUser());
				ele.save(true, false);
			});
		}
	}
	
	/**
	 * Picks a random day from fromDay to untilDay inclusive; for example, 1 and 5 give nextInt(5)
	 * + 1, which is 1 to 5. set(year, month, day) leaves the hour and smaller fields as they
	 * already are in the shared calendar.
	 */
	public Date createDate(int year, int month, int fromDay, int untilDay) {
		
		int day = new Random().nextInt(untilDay - fromDay + 1) + fromDay;
		cal.set(year, month, day);
		return cal.getTime();
	}
}
