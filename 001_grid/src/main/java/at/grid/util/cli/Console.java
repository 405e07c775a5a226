/*
 * Runs a blocking read loop on standard input, prompting with the title and handing each line to
 * CLIApplication.execute with itself as the terminal. The loop ends on EXIT, QUIT, end of input or
 * a read error. The constructor then calls app.exit once and, if asked, ends the process.
 */
package at.grid.util.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Interactive console on standard input and output: reads command lines and runs them through the
 * application until EXIT, QUIT or end of input. The constructor returns when the console closes.
 */
public class Console implements Terminal {

	private final CLIApplication app;
	private final String title;

	/**
	 * @param exitOnClose true to end the Java process (System.exit) after the console closes
	 */
	public Console(CLIApplication app, String title, boolean exitOnClose) {
		this.app = app;
		this.title = title;
		run();
		app.exit();
		if (exitOnClose) System.exit(0);
	}

	private void run() {
		display(title);
		display("HELP zeigt alle Befehle, EXIT beendet die Konsole");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			// print plus flush keeps the cursor on the prompt line, since the prompt has no line
			// break.
			System.out.print(getIdentification() + "> ");
			System.out.flush();
			String line;
			try {
				line = in.readLine();
			} catch (IOException e) {
				display("FEHLER: " + e.getMessage());
				return;
			}
			if (line == null) return;
			Command cmd = new Command(this, line);
			// EXIT and QUIT, in any case, are checked before dispatch, so no registered action can
			// take these names.
			if ("exit".equals(cmd.getCommand()) || "quit".equals(cmd.getCommand())) return;
			try {
				app.execute(cmd);
			} catch (RuntimeException e) {
				display("FEHLER: " + e);
			}
		}
	}

	@Override
	public void display(String text) {
		System.out.println(text);
	}

	@Override
	public String getIdentification() {
		return title;
	}
}
