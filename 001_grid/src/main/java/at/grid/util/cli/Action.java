/*
 * Base for a single command handled by CLIApplication: subclasses supply name, alias, usage and
 * description and implement execute, optionally validate. run wraps both so that display during
 * validate or execute writes to the issuing command's terminal. The running command is kept in a
 * field and restored afterwards, so nested runs keep their own output target.
 */
package at.grid.util.cli;

/**
 * One command of a CLIApplication. The application finds the action by its command name or short
 * alias, calls validate and, if that returns no message, execute. Both return null on success or
 * an error message.
 */
public abstract class Action {

	protected CLIApplication app;

	/** The command being run, so that display reaches its terminal. */
	private Command current = null;

	public Action(CLIApplication app) {
		this.app = app;
	}

	/**
	 * Checks the command before it runs. Returns null if it may run, else the reason.
	 */
	protected String validate(Command cmd) {
		return null;
	}

	protected abstract String execute(Command cmd);

	/** Call syntax shown by HELP and after a rejected command. */
	protected abstract String getUsage();

	protected abstract String getDescription();

	/** The command name, matched case-insensitively. */
	protected abstract String getCommand();

	/** Optional short alias, null if there is none. */
	protected String getCommandAlt() {
		return null;
	}

	/**
	 * True if the name is this action's command or alias.
	 */
	public boolean isCommand(String name) {
		return name != null && (name.equalsIgnoreCase(getCommand())
				|| (getCommandAlt() != null && name.equalsIgnoreCase(getCommandAlt())));
	}

	/**
	 * Shows text on the terminal of the command being run, else on the application's output.
	 */
	protected void display(String text) {
		// Outside run, current is null and text goes to the application's standard output.
		if (current != null) current.display(text);
		else app.display(text);
	}

	/**
	 * Validates and executes the command. Returns null on success or the error message.
	 */
	String run(Command cmd) {
		// Saving the previous command and restoring it in finally keeps the outer terminal when
		// the action is run again from within execute, and resets current even when execute
		// throws.
		Command previous = current;
		current = cmd;
		try {
			String error = validate(cmd);
			// A validate message skips execute entirely.
			if (error != null) return error;
			return execute(cmd);
		} finally {
			current = previous;
		}
	}
}
