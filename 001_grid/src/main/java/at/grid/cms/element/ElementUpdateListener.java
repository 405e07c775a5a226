/*
 * Declares a callback that receives an element an edit form updated.
 */
package at.grid.cms.element;

/** Notified when an element was updated from an edit form. */
public interface ElementUpdateListener {

    void elementUpdated(CmsElement element);
}
