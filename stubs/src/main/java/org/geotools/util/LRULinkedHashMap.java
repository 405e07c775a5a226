// Stand-in for org.geotools.util.LRULinkedHashMap (geotools gt-metadata 2.7.5, not served by any registry).
package org.geotools.util;

import java.util.LinkedHashMap;

/**
 * A LinkedHashMap in insertion order. Built with the no-argument constructor, as the callers do,
 * it has no size limit and evicts nothing.
 */
public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public LRULinkedHashMap() {
		super();
	}
}
