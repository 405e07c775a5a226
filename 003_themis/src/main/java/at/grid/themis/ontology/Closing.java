package at.grid.themis.ontology;

public class Closing {

	public boolean withTrigger= true;
	public boolean waitForTrigger= true;

	public boolean withExport= true;
	public boolean withSave= true;
	public boolean askUser= true;
	public boolean dontClose= false;

	public Closing() {
		//do nothing
	}

	/** avoid final notification and autosave - prepare immediate close*/
	public Closing setQuiet() {
		return withoutAsking().withoutExport().withoutSave().withoutTrigger();
	}

	/**
	 * Without a trigger there is nothing to wait for, so waiting is cleared as well.
	 */
	public Closing withoutTrigger() {
		withTrigger= false;
		waitForTrigger= false;
		return this;
	}

	/** issue trigger, but do not wait (wait forever!) for trigger raising the signal that closing can proceed
	 * Attention: this must be issued only, if we are sure, that there is an event listener for the trigger,
	 * else we will freese the GUI for the waiting duration!
	 */
	public Closing withoutWaiting() {
		waitForTrigger= false;
		return this;
	}


	public Closing withoutAsking() {
		askUser= false;
		return this;
	}

	public Closing withoutExport() {
		withExport= false;
		return this;
	}

	public Closing withoutSave() {
		withSave= false;
		return this;
	}

	public Closing dontClose() {
		dontClose= true;
		return this;
	}


	/**
	 * One shared instance: the setters change this object itself, so calling them on QUIET affects
	 * every later user of it.
	 */
	public static Closing QUIET= new Closing().setQuiet();
}
