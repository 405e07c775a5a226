/*
 * Holds one static method that calls System.getProperties() without using the returned properties.
 */
package at.grid.themis.ontology.util;

public class ShowSystemSettings
{
    public static void printSystemSettings()
    {
        System.getProperties();
    }


}
