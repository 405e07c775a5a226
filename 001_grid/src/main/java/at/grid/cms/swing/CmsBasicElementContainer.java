package at.grid.cms.swing;

import java.util.ArrayList;

/** The light-weight elements found by a basic search, in result order. */
public class CmsBasicElementContainer extends ArrayList<CmsBasicElement> {
}
