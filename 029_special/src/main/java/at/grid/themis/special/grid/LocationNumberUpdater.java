/*
 * Renumbers every non-deleted location as 1, 2, 3, … in the order of its current number, as a
 * background task that reports progress. One query reads id/number pairs sorted by number, then
 * the loop loads and saves only the elements whose stored number differs from their position, and
 * finally returns an empty string.
 */
package at.grid.themis.special.grid;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.util.List;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;

public class LocationNumberUpdater implements ProgressRunnable<String> {
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    public String run(ProgressHandle ph) {
        List<DataRecord> recs = project.getDatastorage().executeQuery(
                "SELECT l.idelement AS idelement, l.number AS number " +
                "FROM tdtaEleLocation AS l " +
                "INNER JOIN tdtaElement AS e ON (e.idelement=l.idelement) " +
                "WHERE NOT e.deleted ORDER BY l.number",true).getResult();
        long count = 1;
        ph.switchToDeterminate(recs.size());
        for(DataRecord rec : recs) {
            // count is the position the record should have, so only mismatches are saved; for
            // stored numbers 1, 2, 5, 9 only the last two are rewritten, as 3 and 4, and
            // duplicates 2, 2 become 2, 3.
            if(rec.getLong("number") != count) {
                CmsElement loc = project.loadElement(rec.getLong("idelement"), project.getUser());
                loc.getLongAttribute("number").setValue(count);
                loc.save();
            }
            // Progress units run from 0 to size-1, matching the unit count given to
            // switchToDeterminate.
            ph.progress((int)count-1);
            count++;
        }
        return "";
    }
}
