/*
 * A Terminal that sends every displayed text to the application logger at info level instead of a
 * screen.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.cli.Terminal;

public class LoggerTerminal implements Terminal {

  @Override
  public void display(String text) {
    ThemisApplication.getLogger().info(text);
    
  }

  @Override
  public String getIdentification() {
    return "THEMIS-Logger";
  }

}
