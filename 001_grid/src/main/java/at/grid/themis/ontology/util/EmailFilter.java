package at.grid.themis.ontology.util;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface EmailFilter
{
    /**
     * return true to take the email
     * @param email With Header
     * @return true if should be used
     */
    boolean accept(Email email);

}
