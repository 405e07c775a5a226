package at.grid.themis.ontology.license;

/**
 * Handler object that ThemisLicense passes to the floating licence validation
 * (LicenseValidator.validateFloatingLicenseText). The library keeps it with the floating seat;
 * ThemisLicense itself re-validates the seat every five minutes.
 */
public class FloatingLicenseHandler {
}
