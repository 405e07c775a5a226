/*
 * Splits a trimmed command line into words in one pass, keeping quoted stretches inside a single
 * word, and classifies each word as it ends. The first word becomes the lower-case command name;
 * later ones become flags, key=value options or positional arguments. Option and flag keys are
 * stored lower case while values keep their case, and a later duplicate key overwrites an earlier
 * one. Output for the command goes to its source terminal, or to standard output when none was
 * given.
 */
package at.grid.util.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * One parsed command line: the command name, its plain arguments, key=value options and
 * /flag or -flag switches (a single name: /sub, -archive; /a/b.txt is an argument). Double
 * quotes group words; a word starting with a quote is always a plain argument.
 */
public class Command {

	/**
	 * An option key starts with a letter and continues with word characters or dots, and DOTALL
	 * lets the value hold any character, e.g. max.size=10 gives key max.size and value 10.
	 */
	private static final Pattern OPTION = Pattern.compile("[A-Za-z][\\w.]*=.*", Pattern.DOTALL);
	/**
	 * A flag is a slash or dash followed by one identifier, so -v and /sub match while -1 and
	 * /a/b.txt stay arguments.
	 */
	private static final Pattern FLAG = Pattern.compile("[/-][A-Za-z]\\w*");

	/** Output for commands without a terminal: the standard output. */
	private static final Terminal STDOUT = new Terminal() {
		@Override
		public void display(String text) {
			System.out.println(text);
		}

		@Override
		public String getIdentification() {
			return "stdout";
		}
	};

	private final Terminal source;
	private final String line;
	private final boolean batch;
	private String command = null;
	private final ArrayList<String> args = new ArrayList<>();
	private final HashMap<String, String> options = new HashMap<>();

	public Command(Terminal source, String line) {
		this(source, line, false);
	}

	/**
	 * @param batch true when the command is the only one of its run: the application exits
	 *              (CLIApplication.exit) after it.
	 */
	public Command(Terminal source, String line, boolean batch) {
		this.source = source == null ? STDOUT : source;
		this.line = line == null ? "" : line.trim();
		this.batch = batch;
		parse();
		// A line with no words leaves command unset by parse; it becomes "" so callers can compare
		// it without a null check.
		if (command == null) command = "";
	}

	private void parse() {
		StringBuilder word = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false;
		boolean hasWord = false;
		// Running one index past the end with a synthetic space flushes the final word through the
		// same whitespace branch.
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ' ';
			if (c == '"') {
				// A word that starts with a quote is a plain argument; key="a b" stays an option.
				if (!hasWord) quoted = true;
				// Quotes toggle grouping and are never added to the word, so a"b c"d becomes the
				// single word ab cd, and a bare "" still yields an empty argument.
				inQuotes = !inQuotes;
				hasWord = true;
			} else if (Character.isWhitespace(c) && !inQuotes) {
				if (hasWord) addWord(word.toString(), quoted);
				word.setLength(0);
				quoted = false;
				hasWord = false;
			} else {
				word.append(c);
				hasWord = true;
			}
		}
	}

	private void addWord(String w, boolean quoted) {
		if (command == null) {
			// The first word is always the command, even if it is quoted or shaped like an option.
			command = w.toLowerCase();
		} else if (!quoted && FLAG.matcher(w).matches()) {
			// The leading / or - is dropped, so /Sub and -sub both set key sub to "true".
			options.put(w.substring(1).toLowerCase(), "true");
		} else if (!quoted && OPTION.matcher(w).matches()) {
			int p = w.indexOf('=');
			// Splitting at the first = keeps later ones in the value, e.g. url=a=b gives key url
			// and value a=b.
			options.put(w.substring(0, p).toLowerCase(), w.substring(p + 1));
		} else {
			args.add(w);
		}
	}

	/** The command name in lower case, "" for an empty line. */
	public String getCommand() {
		return command;
	}

	public String getLine() {
		return line;
	}

	/** The terminal the command came from; its output goes there. */
	public Terminal getSource() {
		return source;
	}

	public boolean isBatch() {
		return batch;
	}

	public int countArgs() {
		return args.size();
	}

	/** The plain argument at index i (0 = first after the command name), or null. */
	public String getArgument(int i) {
		return getArgument(i, null);
	}

	public String getArgument(int i, String def) {
		return i >= 0 && i < args.size() ? args.get(i) : def;
	}

	/** The value of key=value (key in any case); a /flag has the value "true". */
	public String getOption(String key) {
		return getOption(key, null);
	}

	public String getOption(String key, String def) {
		// key must not be null; lookups ignore case because keys were lower-cased during parsing.
		String v = options.get(key.toLowerCase());
		return v == null ? def : v;
	}

	public boolean hasOption(String key) {
		return options.containsKey(key.toLowerCase());
	}

	/** All options and flags, keys in lower case. */
	public HashMap<String, String> getOptions() {
		// The live map is returned, so changes by the caller alter this command's options.
		return options;
	}

	public void display(String text) {
		source.display(text);
	}

	@Override
	public String toString() {
		return line;
	}
}
