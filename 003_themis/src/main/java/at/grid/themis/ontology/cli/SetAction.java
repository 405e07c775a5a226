package at.grid.themis.ontology.cli;

import at.grid.cms.OntologyFileAccessImpl;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.util.HashMap;

public class SetAction extends ThemisAbstractAction
{
	public SetAction(CLIApplication app)
	{
		super(app);
	}
	
	@Override
	protected String execute(Command cmd)
	{
		String error = null;
		try
		{
			String action = cmd.getArgument(0);
			// Only the subcommand is lowercased; the option names checked below must match in
			// exact case.
			switch(action.toLowerCase())
			{
				case "project":
					return exeSetProject(cmd);
					
				case "system":
					return exeSetSystem(cmd);
					
				case "attribute":
					return "noch nicht implementiert";
			}
		}
		catch (Exception e)
		{
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) e.printStackTrace();
		}
		return error;
	}
	
	private String exeSetProject(Command cmd)
	{
		HashMap<String, String> options = cmd.getOptions();
		for (String param : options.keySet())
		{
			switch(param)
			{
				case "uuid":
					// "uuid" is the only project option recognized, and its value is stored on the
					// project element as given.
					project.getProjectElement().setUUID(options.get(param));
					break;
			}
		}
		return null;
	}
	
	private String exeSetSystem(Command cmd)
	{
		HashMap<String, String> options = cmd.getOptions();
		for (String param : options.keySet())
		{
			switch(param)
			{
				case "debug":
					// The debug value is passed as text, so the interpretation of that text is
					// left to the application.
					themis.setDebug(options.getOrDefault(param, ""));
					break;
				case "keeplocal":
					// Util.isStringTrue turns the text value into a boolean before it is stored.
					themis.setKeepLocalData(Util.isStringTrue(options.get(param)));
					break;
					
				case "appdata":
					// This changes a static setting of the file access class, so it applies beyond
					// the current project.
					OntologyFileAccessImpl.setAppData(options.get(param));
					break;
			}
		}
		
		return null;
	}

	
	@Override
	protected String validate(Command cmd)
	{
		String result = super.validate(cmd);
		if (result != null) return result;
		
		
		return result;
	}
	
	@Override
	protected String getUsage()
	{
		return "SET PROJECT <param>=<value> \n"
				+ "  ... definiert Projekteigenschaften \n"
				+ "SET ATTRIBUTE <param>=<value> \n"
				+ "  ... definiert Attribute";
	}
	
	@Override
	protected String getDescription()
	{
		StringBuffer s = new StringBuffer();
		s.append("Setzt einen Wert oder Parameter");
		
		return s.toString();
	}
	
	@Override
	protected String getCommand()
	{
		return "set";
	}
}
