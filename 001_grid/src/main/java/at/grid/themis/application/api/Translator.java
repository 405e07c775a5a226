/*
 * Looks up translated text for a key in the current project's resources, using the locale of the
 * application instance that is fetched once when the class loads.
 */
package at.grid.themis.application.api;

import at.grid.themis.ontology.ThemisApplication;

public class Translator {

	private static ThemisApplication app = ThemisApplication.getInstance();

	public static String translate(String key) {
		return app.getProject().getResourceText(key, app.getLocale());
	}
}
