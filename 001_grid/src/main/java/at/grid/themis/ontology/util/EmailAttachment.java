/*
 * Plain holder of an attachment's name, path and size; toString gives the name.
 */
package at.grid.themis.ontology.util;

public class EmailAttachment
{
    public String name;
    public String path;
    public int size;


    @Override
    public String toString()
    {
        return name;
    }
}
