/*
 * Runs one SQL update statement on the master project's datastorage as a synchronisation task;
 * ReplaceElementWithMasterElement queues it as a cleanup task.
 */
package at.grid.themis.ontology.sync;

import at.grid.themis.ontology.ThemisProject;

public class SqlTask extends SynchronisationTask {

    private String sql = null;
    private ThemisProject master = null;

    public SqlTask(ThemisProject master, String sql) {
        super(master.getUser().getCurrentLanguage());

        this.master = master;
        this.sql = sql;
    }

    @Override
    public void execute() {
        master.getDatastorage().executeUpdate(sql, true);
    }

    @Override
    public int getCategory() {
        // Category 3 keeps SQL tasks apart from element tasks (2) and keytable terms (1).
        return 3;
    }

    @Override
    public String getCode() {
        return "";
    }

    @Override
    public String getTitle() {
        // The statement itself is the title, so listings show the SQL that will run.
        return sql;
    }

    @Override
    public long getIdWork() {
        return -1;
    }

    @Override
    public long getIdMaster() {
        return -1;
    }

    @Override
    public String getAction() {
        return "SQL ausführen";
    }
}
