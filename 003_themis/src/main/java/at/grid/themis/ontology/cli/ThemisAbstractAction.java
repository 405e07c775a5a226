/*
 * Base class for Themis CLI actions that gives them the application singleton and its project,
 * along with default validation. By default a fully licensed installation is required and an open
 * project is not, and subclasses change these through the two hook methods.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.cli.Action;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public abstract class ThemisAbstractAction extends Action
{
	ThemisApplication themis = ThemisApplication.getInstance();
	ThemisProject project = themis.getProject();
	
	public ThemisAbstractAction(CLIApplication app)
	{
		super(app);
	}

	@Override
	protected String validate(Command cmd)
	{
		// The license is checked before the project, so a missing license is reported first.
		if (isLicenseRequired())
		{
			if (!themis.getLicense().hasLicense()) return "Die Lizenz ist nicht aktiviert";
			if (!themis.getLicense().hasLicenseFull()) return "Bei der Lizenz handelt es sich nicht um eine Vollversion";
		}
		
		if (isOpenProjectRequired())
		{
			if (!themis.getProject().isOpen()) return "Es ist kein Projekt geladen";
		}
		
		return null;
	}
	
	protected boolean isLicenseRequired()
	{
		return true;
	}
	
	protected boolean isOpenProjectRequired()
	{
		return false;
	}
	
	/**
	 * Tries the name as given and then relative to the current directory; for example, a missing
	 * "a.txt" yields the current directory plus "a.txt", even if that file does not exist either.
	 */
	protected File getFile(String fn)
	{
		File f = new File(fn);
		if (f.exists()) return f;
		f = new File(app.getCurrentDir(), fn);
		return f;
	}
}
