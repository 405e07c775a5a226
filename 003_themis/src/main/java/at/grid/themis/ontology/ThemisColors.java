/*
 * Maps observation state flags to a color level: 0 by default, 1 when due, 2 when overdue.
 */
package at.grid.themis.ontology;

public class ThemisColors {
    
    public static int getObservationColorLevel(int type, boolean isControlled, boolean isDone, boolean isDue, boolean isOverdue) {
        // Controlled, done or type 3 gives 0 whatever the due flags say; overdue outranks due.
        if (isControlled || type == 3 || isDone ) {
            return 0;
        }else if (isOverdue) {
            return 2;
        }else if (isDue) {
            return 1;
        }
        return 0;
    }

}
