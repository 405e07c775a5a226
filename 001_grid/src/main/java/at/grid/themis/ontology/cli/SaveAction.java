/*
 * Implements the command-line "save" command, which exports a plan of the open project to a file.
 * validate demands three arguments: type, plan id and target path. execute checks that the id
 * parses and belongs to a plan, loads it, and writes JPG by default or, with format=pdf, a
 * one-page PDF holding the plan image. IO failures and missing arguments are logged, not returned.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.element.CmsPlan;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class SaveAction extends ThemisAbstractAction {

	public SaveAction(CLIApplication app) {
		super(app);

	}

	@Override
	protected String execute(Command cmd) {
		
		String error = null;

		try {
			
			String type        = cmd.getArgument(0);
			String spec        = cmd.getArgument(1);
			String file        = cmd.getArgument(2);
			
			File f = new File(file);
			
			String format = null;
			
			long planId;

			switch (type.toLowerCase()) {
			case "plan":  
				// Any negative result, including the -1 fallback, is rejected before the datastore
				// lookup.
				planId = Util.parseLong(spec, -1L);
				if (planId < 0) return "Keine gültige Plan-ID, muss eine Zahl sein";
				
				// check if id
				String elementtype = project.getDatastorage().getElementtypeById(planId);
				// The element type is checked before loading, so the cast to CmsPlan below runs
				// only for ids that belong to plans.
				if(elementtype == null) return "Kein Eintrag mit der ID " + planId + " gefunden";
				if(! "plan".equals(elementtype)) return "Die ID gehört nicht zu einem Plan (" + elementtype + ")";
				
				CmsPlan plan = (CmsPlan) project.loadElement(planId, project.getUser());
				
				format = cmd.getOption("format", "jpg");
				
				if ("pdf".equalsIgnoreCase(format)) {
					// The plan image is written as JPG first and then placed on one page of its size.
					File jpg = project.getTempfile("jpg");
					plan.exportAsJpg(jpg);
					try (PDDocument doc = new PDDocument()) {
						PDImageXObject image = PDImageXObject.createFromFileByExtension(jpg, doc);
						// The page takes the image's pixel width and height as PDF points, so the
						// image drawn at the origin fills the page exactly.
						PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
						doc.addPage(page);
						try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
							content.drawImage(image, 0, 0);
						}
						doc.save(f);
					} finally {
						// The temporary JPG is deleted in finally, so it is removed whether the
						// PDF is saved or writing it fails.
						jpg.delete();
					}
				} else {
					plan.exportAsJpg(f);
				}
				
				display("Plan '" + plan.getTitle() + "' erfolgreich exportiert nach: " + f.getPath());
				
				break;
			// Any type other than plan does nothing and returns null.
			default: break;
			}

		} catch (IOException | ArrayIndexOutOfBoundsException ex) {
			project.getLogger().severe(ex.getMessage());
			if (themis.isDebugMode())
				ex.printStackTrace();
		}

		return error;
	}

	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);

		if (cmd.countArgs() < 3)
			return "Syntax prüfen, es müssen mindestens 3 Argumente übergeben werden";

		return result;
	}

	
	@Override
	protected boolean isOpenProjectRequired() {
		return true;
	}
	
	@Override
	protected String getUsage() {
		return "SAVE plan <plan-id> [format={jpg | pdf}] <datei>";
	}

	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();

		s.append("Speichert Daten aus einem Projekt in spezifischen Formaten");

		return s.toString();
	}

	@Override
	protected String getCommand() {
		return "save";
	}

}
