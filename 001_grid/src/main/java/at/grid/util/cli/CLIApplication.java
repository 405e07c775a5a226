/*
 * Keeps an ordered list of registered actions and a current directory, and routes each Command to
 * the first action whose name or alias matches. Registered actions are checked before the built-in
 * HELP and CD, so an action named help or cd hides them. Errors are both displayed on the
 * command's terminal, prefixed by FEHLER, and returned to the caller. After a batch command, exit
 * and with it preExit runs whatever the outcome.
 */
package at.grid.util.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of a command-line program: holds the registered actions and the current directory, and
 * dispatches each Command to the action of its name. Built in are HELP [command] and CD [folder].
 */
public class CLIApplication {

	private final ArrayList<Action> actions = new ArrayList<>();

	private File currentDir = new File(System.getProperty("user.dir")).getAbsoluteFile();

	/**
	 * Makes an action available. With two actions of the same name or alias the first one wins.
	 */
	public void registerAction(Action action) {
		actions.add(action);
	}

	public List<Action> getActions() {
		// Returns a copy, so callers cannot add or remove actions except through registerAction.
		return new ArrayList<>(actions);
	}

	/** The action for a command name or alias, or null. */
	public Action getAction(String name) {
		for (Action a : actions) {
			if (a.isCommand(name)) return a;
		}
		return null;
	}

	/** Folder against which relative file and folder names are resolved. */
	public File getCurrentDir() {
		return currentDir;
	}

	public void setCurrentDir(File dir) {
		currentDir = dir.getAbsoluteFile();
	}

	/**
	 * Runs the command and shows an error on its terminal. A batch command ends the application
	 * afterwards (see exit). Returns null on success, else the error message.
	 */
	public String execute(Command cmd) {
		try {
			String name = cmd.getCommand();
			// An empty line does nothing, but a batch command still reaches exit through finally.
			if (name.isEmpty()) return null;
			String error;
			Action action = getAction(name);
			if (action != null) {
				error = action.run(cmd);
				if (error != null) {
					cmd.display("FEHLER: " + error);
					// After a failed action its usage line is shown as well, both on the command's
					// own terminal.
					cmd.display("Aufruf: " + action.getUsage());
				}
			} else if ("help".equals(name) || "?".equals(name)) {
				error = help(cmd);
			} else if ("cd".equals(name)) {
				error = changeDir(cmd);
			} else {
				error = "Unbekannter Befehl '" + name + "' (HELP zeigt alle Befehle)";
				cmd.display("FEHLER: " + error);
			}
			return error;
		} finally {
			// Runs even when an action throws, so a batch run reaches preExit before the exception
			// propagates.
			if (cmd.isBatch()) exit();
		}
	}

	private String help(Command cmd) {
		// HELP with an argument looks the name up the same way as dispatch, aliases included, and
		// shows that action's usage and description.
		if (cmd.countArgs() > 0) {
			Action a = getAction(cmd.getArgument(0));
			if (a == null) {
				String error = "Unbekannter Befehl '" + cmd.getArgument(0) + "'";
				cmd.display("FEHLER: " + error);
				return error;
			}
			cmd.display(a.getUsage());
			cmd.display("  " + a.getDescription());
			return null;
		}
		cmd.display("Befehle:");
		for (Action a : actions) {
			String alt = a.getCommandAlt();
			// Names are shown upper case with the alias after a bar, e.g. an action cp with alias
			// c prints "  CP | c - " followed by its description.
			cmd.display("  " + a.getCommand().toUpperCase() + (alt == null ? "" : " | " + alt)
					+ " - " + a.getDescription());
		}
		cmd.display("  HELP [befehl] - Zeigt die Befehle oder den Aufruf eines Befehls");
		cmd.display("  CD [ordner] - Zeigt oder wechselt das aktuelle Verzeichnis");
		return null;
	}

	private String changeDir(Command cmd) {
		// The rest of the line is the folder, so that /tmp is not read as a flag.
		String name = cmd.getLine().substring(2).trim().replace("\"", "");
		if (!name.isEmpty()) {
			File f = new File(name);
			// Relative names are resolved against currentDir rather than the process working
			// directory, e.g. .. from /home/u gives /home/u/.., which canonicalisation below turns
			// into /home.
			if (!f.isAbsolute()) f = new File(currentDir, name);
			if (!f.isDirectory()) {
				String error = "Das Verzeichnis '" + f.getPath() + "' existiert nicht";
				cmd.display("FEHLER: " + error);
				return error;
			}
			try {
				// Canonicalising removes . and .. segments; if that throws, the absolute but
				// uncanonicalised path is kept.
				setCurrentDir(f.getCanonicalFile());
			} catch (java.io.IOException e) {
				setCurrentDir(f);
			}
		}
		// CD without a folder only prints the current directory.
		cmd.display(currentDir.getPath());
		return null;
	}

	/**
	 * Output of the application itself (outside a command): the standard output.
	 */
	public void display(String text) {
		System.out.println(text);
	}

	/**
	 * Ends the application: runs preExit, the hook for closing what the commands left open.
	 */
	public void exit() {
		preExit();
	}

	/**
	 * Called once before the application ends (after a batch command or when the console
	 * closes).
	 */
	protected void preExit() {
	}
}
