/*
 * Plain entry of a keytable whose term is also its display text.
 */
package at.grid.cms.content;

/** One entry of a keytable: id, term in one language, sort position and display colour. */
public class KeytableRecord {

    public long id;
    public String term;
    public int sort;
    /**
     * null when no colour is given.
     */
    public Integer color = null;

    public KeytableRecord(long id, String term, int sort) {
        this.id = id;
        this.term = term;
        this.sort = sort;
    }

    /** The term is what lists and combo boxes show. */
    @Override
    public String toString() {
        return term;
    }
}
