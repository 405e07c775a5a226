/*
 * Immutable holder whose name, address and text are set once in the constructor and only read
 * through the getters.
 */
package at.grid.themis.fx.libraries;

/**
 * One licence of a third-party library: its name, web address and full text.
 */
public class LibraryLicenseInfo {
  final String name;
  final String url;
  final String text;

  public LibraryLicenseInfo(String name, String url, String text) {
    this.name = name;
    this.url = url;
    this.text = text;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public String getText() {
    return text;
  }

}
