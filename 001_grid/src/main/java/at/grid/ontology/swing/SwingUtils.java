/*
 * Searches depth first through nested containers, reading a named property through reflection to
 * pick the match.
 */
package at.grid.ontology.swing;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;

/**
 * Helpers to find components inside a Swing component tree.
 */
public class SwingUtils {

	private SwingUtils() {
	}

	/**
	 * First component below container (depth first) that is an instance of clazz and whose bean
	 * property (read by its getter "get"/"is" + property) equals value; null if there is none.
	 */
	public static <T extends Component> T getDescendantOfClass(Class<T> clazz, Container container,
			String property, Object value) {
		for (Component c : container.getComponents()) {
			// value must not be null, as equals is called on it; the && means the getter is only
			// invoked on instances of clazz.
			if (clazz.isInstance(c) && value.equals(readProperty(c, property))) {
				return clazz.cast(c);
			}
			if (c instanceof Container) {
				T found = getDescendantOfClass(clazz, (Container) c, property, value);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Object readProperty(Component c, String property) {
		// property must not be empty; "name" is looked up as getName, then as isName.
		String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				// Only public getters are found; a missing or throwing one leads to the next form,
				// then to null.
				Method m = c.getClass().getMethod(prefix + name);
				return m.invoke(c);
			} catch (ReflectiveOperationException ex) {
				// try the next getter form
			}
		}
		return null;
	}
}
