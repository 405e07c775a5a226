package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.server.ThemisDatabaseServer;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class ServerAction extends ThemisAbstractAction
{
	/**
	 * One server instance is shared by all uses of this action, so its state stays the same from
	 * one command to the next.
	 */
	ThemisDatabaseServer server = ThemisDatabaseServer.getInstance();
	
	public ServerAction(CLIApplication app)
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
			// Without options, the server is started on localhost with port 8082.
			String port = cmd.getOption("port", "8082");
			String host = cmd.getOption("host", "localhost");
			
			switch(action.toLowerCase())
			{
				case "start":
				{
					String result = server.startServer(host, port);
					// startServer returns null on success; otherwise its message is shown as it
					// is.
					if (result == null)
					{
						cmd.display("Der Server ist mit Port " + port + " gestartet!");
					}
					else
					{
						cmd.display(result);
					}
					return error;
				}
				
				case "stop":
					server.stopServer();
					cmd.display("Der Server mit Port " + port + " wurde beendet");
					return error;
					
				case "status":
					if (server.isRunning())
					{
						// The status reports the port the server is actually using, not the "port"
						// option of this command.
						cmd.display("Der Server l\u00e4uft \u00fcber den Port " + server.getPort());
					}
					else
					{
						cmd.display("Der Server l\u00e4uft nicht");
					}
					break;
					
					
				case "test":
					return error;
					
				case "add":
					// The second argument is the path of the project folder.
					if (cmd.countArgs() < 2) return "Es muss der Pfad zum Projekt angegeben werden";
					String fld = cmd.getArgument(1);
					File f = new File(fld);
					// A path that does not exist as given is tried relative to the current
					// directory; for example, "proj" becomes the current directory plus "proj".
					if (!f.exists()) f = new File(app.getCurrentDir(), fld);
					if (!f.exists()) return "Keinen Ordner mit dem angegebenen Namen '" + fld + "' gefunden";
					if (!ThemisProject.isProjectFolder(f)) return "Der angegebene Ordner '" + fld + "' ist kein THEMIS Projektordner";
					ThemisFolder tf = new ThemisFolder(f);
					// A locked project is in use and is not added.
					if (tf.hasProjectLock()) return "Das Projekt ist gerade in Verwendung";
					
					server.addProject(tf);
					cmd.display("Das Projekt '" + fld + "' wurde f\u00fcr den Server-Zugriff konfiguriert");
					return null;
					
				case "remove":
					if (cmd.countArgs() < 2) return "Es muss der Pfad zum Projekt angegeben werden";
					// These variables were declared in the "add" case, and they are visible here
					// because all cases share the scope of the switch.
					fld = cmd.getArgument(1);
					f = new File(fld);
					if (!f.exists()) f = new File(app.getCurrentDir(), fld);
					if (!f.exists()) return "Keinen Ordner mit dem angegebenen Namen '" + fld + "' gefunden";
					if (!ThemisProject.isProjectFolder(f)) return "Der angegebene Ordner '" + fld + "' ist kein THEMIS Projektordner";
					tf = new ThemisFolder(f);
					
					if (tf.hasProjectLock()) return "Das Projekt ist gerade in Verwendung";
					
					server.removeProject(tf);
					cmd.display("Der Server-Zugriff auf das Projekt '" + fld + "' wurde entfernt");
					return null;
					
				case "list":
					cmd.display("Folgende Projekte sind f\u00fcr den Server-Zugriff konfiguriert:");
					// Numbering starts at 1, and Util.expandString formats each number with width
					// 5 before the path is printed.
					int count = 1;
					for (ThemisFolder p : server.getServerProjects())
					{
						cmd.display(Util.expandString(Integer.toString(count++), " ", 5, true) + "   " + p.getProjectFolder().getAbsolutePath());
					}
					return null;
			}
		}
		catch (Exception e)
		{
			project.getLogger().severe(e.getMessage());
			// Unlike many other actions, this one returns the exception message to the caller as
			// the error.
			error = e.getMessage();
			if (themis.isDebugMode()) e.printStackTrace();
		}
		return error;
	}
	
	@Override
	protected String validate(Command cmd)
	{
		String result = super.validate(cmd);
		// With no arguments this message is returned even when the inherited validation also
		// reports a problem; otherwise the inherited result is returned.
		if (cmd.countArgs() == 0) return "Es ist keine Aktion definiert";
		
		return result;
	}
	
	@Override
	protected String getUsage()
	{
		return "SERVER start [host=<host-ip/name>] [/port=<port>]\n"
				+ "SERVER stop\n"
				+ "SERVER status\n"
				+ "SERVER list\n"
				+ "SERVER add <path-to-project>\n"
				+ "SERVER remove <path-to-project>";
	}
	
	@Override
	protected String getDescription()
	{
		StringBuffer s = new StringBuffer();
		s.append("Verwaltung des Datenbank-Servers");
		return s.toString();
	}
	
	@Override
	protected String getCommand()
	{
		return "server";
	}
	
	@Override
	protected String getCommandAlt()
	{
		return "s";
	}
}
