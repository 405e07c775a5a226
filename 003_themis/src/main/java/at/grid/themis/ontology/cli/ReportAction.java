/*
 * Builds a report from the elements selected by the current filter and writes it to a file, or to
 * files meant for e-mail addresses. The template whose title matches the "template" option is
 * loaded; if none matches, a default report with all images is used. The content is always taken
 * from the current filter. With mailto=contact or kontakt, the filter is narrowed to one company
 * at a time, a separate file is exported for each contact that has an e-mail address and matching
 * elements, and the filter is then restored. Each address is then displayed with the file meant
 * for it.
 */
package at.grid.themis.ontology.cli;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.report.Exporter;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.LoggerProgressHandler;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ReportAction extends ThemisAbstractAction
{
	public ReportAction(CLIApplication app)
	{
		super(app);
	}
	
	@Override
	protected String validate(Command cmd)
	{
		String result = super.validate(cmd);
		
		return result;
	}
	
	@Override
	protected boolean isOpenProjectRequired()
	{
		// An open project is required, so the inherited validation rejects the command when no
		// project is loaded.
		return true;
	}

	@Override
	protected String execute(Command cmd)
	{
		String error = null;
		
		try
		{
			// "template" and "mailto" default to an empty string, while "file" stays null when it
			// is not given, and the checks below depend on that difference.
			String templatename = cmd.getOption("template", "");
			String emailAddress = cmd.getOption("mailto", "");
			String filename = cmd.getOption("file");
			
			// At least one destination is required: an output file, an e-mail address, or the
			// contact keyword.
			if (filename == null && "".equals(emailAddress))
				return "Weder Datei noch E-Mail-Adresse ist gesetzt.";
			
			display("Das Protokoll wird erstellt...");
			
			CmsReport rep = null;
			ArrayList<CmsBasicElement> templates = project.getReportTemplates();
			for (CmsBasicElement template : templates)
			{
				// Titles are compared without regard to case, and the first template that matches
				// is used.
				if (templatename.equalsIgnoreCase(template.getTitle()))
				{
					rep = (CmsReport)project.loadElement(template.getId(), project.getUser());
					break;
				}
			}
			
			// Without a matching template, a new report is built that includes all images and uses
			// a plan icon size of 30.
			if (rep == null)
			{
				rep = new CmsReport();
				rep.exportImages = CmsReport.ImageIntegration.ALL;
				rep.planIconSize = 30;
			}
			
			// This overrides whatever content source the loaded template defines, so the report
			// always reflects the filter that is active now.
			rep.contentType = CmsReport.Content.FILTER;
			rep.filter = themis.getFilter();
			
			String ext = "pdf";
			// Any format other than Excel or Word keeps the "pdf" extension.
			if (rep.exportFormat == CmsReport.ReportFormat.EXCEL) ext = "xlsx";
			if (rep.exportFormat == CmsReport.ReportFormat.WORD) ext = "docx";
			
			if (filename == null)
			{
				// temporary filename for email attachment
				File f = project.getTempfile(ext);
				rep.exportFolder = f.getParentFile();
				rep.exportFilename = f.getName();
			}
			else
			{
				// filename is given by user: we have one file name for all
				rep.exportFolder = app.getCurrentDir();
				// For example, file=report in Word format becomes "report.docx" in the current
				// directory, while "Report.DOCX" is kept unchanged because the check ignores case.
				if (!filename.toLowerCase().endsWith("." + ext)) filename += "." + ext;
				rep.exportFilename = filename;
			}
			
			// The given name is the file itself, not a subfolder of the report output folder.
			rep.exportCreateSubfolder = false;
			// Maps each e-mail address to the exported file, so a repeated address keeps only the
			// last file stored for it.
			HashMap<String, File> emails = new HashMap<String, File>();
			
			// The value is lowercased, so "Contact" also selects the per-contact branch.
			switch (emailAddress.toLowerCase())
			{
				case "kontakt":
				case "contact":
				{
					// Create a report for each company
					ArrayList<CmsBasicElement> contacts = project.getContacts();
					
					// The base name is kept so that each contact's prefix is added to the original
					// name and prefixes do not pile up across iterations.
					String fnBase = rep.exportFilename; 
					// The filter is narrowed per contact below and set back to this state afterwards.
					ThemisFilter filterBefore = themis.getFilter().getCopy();
					for (CmsBasicElement contact : contacts)
					{
						CmsCompany c = (CmsCompany)project.loadElement(contact.getId(), project.getUser());
						
						// only for contacts with valid email address:
						if (c.hasAttributeValue("email"))
						{
							// set filter and check if any items
							themis.getFilter().getCompanyId().setItem(contact.getId(), this);
							
							// Contacts whose company filter leaves no elements get no report and
							// no entry.
							if (!themis.getFilter().getFilteredElementIds().isEmpty())
							{
								// distinguish attachment names
								rep.exportFilename = contact.getId()+"_"+fnBase;	
								Exporter export = new Exporter(project, rep);
								export.run(new LoggerProgressHandler(project.getLogger(), "Bericht"));
								
								emails.put(c.getAttributeValue("email"), 
										new File(rep.exportFolder, rep.exportFilename));
							}
						}
					}
					// Restores the filter saved before the loop, undoing the company restriction
					// set for the last contact.
					themis.getFilter().setFilter(filterBefore);
					break;
				}
				
				default:
				{
					// A single export is made; when mailto is empty, the file is written only and
					// no address is recorded.
					Exporter export = new Exporter(project, rep);
					export.run(new LoggerProgressHandler(project.getLogger(), "Bericht"));
					
					// add email address to list
					if (!"".equals(emailAddress))
					{
						emails.put(emailAddress, 
								new File(rep.exportFolder, rep.exportFilename));
					}
					break;
				}
			}
			
			display("Protokoll ist gespeichert");
			
			for (String email : emails.keySet())
			{
				display("Seinding e-Mail to '" + email + "', using file: " + emails.get(email).getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			// The exception is logged, and its stack trace is printed only in debug mode.
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) e.printStackTrace();
		}
		
		return error;
	}

	@Override
	protected String getUsage()
	{
		return "REPORT [template=<template-name>] {mailto=<E-Mail-adresse> | file=<datei>}\n"
			+ "  ... gibt Bericht aus, ggf. mit der Protokollvorlage\n"
			+ "  - 'mailto' versendet den Bericht per E-Mail."
			+ "  - 'file' speichert den Bericht in eine Datei."
			+ "   - 'mailto=contact' gruppiert die Ausgabe nach Kontakt und "
				+ "    verschickt pro Kontakt mit E-Mail-Adresse einen Bericht.";
	}
	
	@Override
	protected String getDescription()
	{
		return "Es wird ein Standardbericht erstellt und als Datei gespeichert oder per E-Mail verschickt";
	}
	
	@Override
	protected String getCommand()
	{
		return "report";
	}
}
