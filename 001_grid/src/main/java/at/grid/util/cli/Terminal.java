package at.grid.util.cli;

/**
 * Output side of the command line: a command writes its messages to the terminal it came from.
 */
public interface Terminal {

	/**
	 * Shows one line (or block) of text.
	 */
	public void display(String text);

	/**
	 * Short name of the terminal, e.g. for the console prompt.
	 */
	public String getIdentification();
}
