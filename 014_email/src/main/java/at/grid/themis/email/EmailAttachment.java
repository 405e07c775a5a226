/*
 * Holds an attachment's name, path and size as public fields; its string form is the name alone.
 */
package at.grid.themis.email;

public class EmailAttachment {

    public String name;
    public String path;
    public int size;

    @Override
    public String toString() {
        return name;
    }
}
