package at.grid.themis.ontology.util;

import at.grid.themis.ontology.action.SimpleAction;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * store actions (add() ) to roll them back afterwards (rollback()
 *
 */
public class RollbackActions
{
    Logger logger;
    ArrayList<SimpleAction> actions = new ArrayList<>();
    /**
     * Kept parallel to actions: a comment shares its action's index.
     */
    ArrayList<String> comments = new ArrayList<>();

    public RollbackActions(Logger logger)
    {
        this.logger = logger;
    }


    /**
     * add a new (simple) action together with a comment to the rollback stack
     *
     * @param action A SimpleAction that should be rolled back
     */
    public void add(SimpleAction action, String comment)
    {
        actions.add(action);
        comments.add(comment);
    }


    /**
     * clear internal action stack
     */
    public void clear()
    {
        actions.clear();
        comments.clear();
    }


    /**
     * roll back last (added) action
     * and so on all the way back to the very first action
     */
    public void rollback(ProgressHandler ph)
    {
        // A null handler is replaced so actions always receive one.
        if (ph == null) ph = new DefaultProgressHandler();

        // Runs in reverse order of adding, so later actions are undone before the ones they depend
        // on.
        for (int ii=actions.size()-1; ii >= 0; ii--) {
            logger.info("rolling back: " + comments.get(ii));
            // The list is kept afterwards, so a second call runs every action again unless clear()
            // is called.
            actions.get(ii).execute(ph);

        }
    }
    




}
