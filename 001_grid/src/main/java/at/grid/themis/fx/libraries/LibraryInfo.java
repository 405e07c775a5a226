/*
 * Holds one library entry as read from the XML resource: name, website, note, jar names and
 * licenses, each set once at construction. The lists are stored and returned as given, not copied,
 * so callers share them.
 */
package at.grid.themis.fx.libraries;

import java.util.List;

public class LibraryInfo {
  final String name;
  final String website;
  final String note;
  final List<String> jars;
  final List<LibraryLicenseInfo> licenses;

  public LibraryInfo(String name, String website, String note, List<String> jars, List<LibraryLicenseInfo> licenses) {
    this.name = name;
    this.website = website;
    this.note = note;
    this.jars = jars;
    this.licenses = licenses;
  }

  public String getName() {
    return name;
  }

  public String getWebsite() {
    return website;
  }

  public String getNote() {
    return note;
  }

  public List<String> getJars() {
    return jars;
  }

  public List<LibraryLicenseInfo> getLicenses() {
    return licenses;
  }

}
