/*
 * Collects error messages and reports them as one text: add appends a message, hasError and
 * getErrors expose the list, clear empties it, and toString renders zero, one or several messages
 * differently.
 */
package at.grid.themis.ontology;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler {
  List<ErrorDetails> errors = new ArrayList<ErrorDetails>();

  public void add(String ex) {
    errors.add(new ErrorDetails(ex));
  }

  public boolean hasError() {
    return !errors.isEmpty();
  }

  public List<ErrorDetails> getErrors() {
    return errors;
  }

  public void clear() {
    errors.clear();
  }

  @Override
  public String toString() {
    // With no errors a fixed message is returned, and with exactly one only its text; two or more
    // fall through to a summary line followed by one dash-prefixed line per message.
    switch (errors.size()) {
      case 0:
        return "Keine Fehler";
      case 1:
        return errors.get(0).toString();
    }
    StringBuilder sb = new StringBuilder();
    sb.append("Es sind mehrere Fehler aufgetreten:");
    errors.forEach(err -> {
      sb.append("\n- ").append(err.toString());
    });
    return sb.toString();
  }


  class ErrorDetails {
    String msg;
    Exception ex;

    public ErrorDetails(String msg) {
      this(msg, null);
    }

    public ErrorDetails(String msg, Exception ex) {
      this.msg = msg;
      this.ex = ex;
    }

    @Override
    public String toString() {
      return this.msg;
    }

  }
}
