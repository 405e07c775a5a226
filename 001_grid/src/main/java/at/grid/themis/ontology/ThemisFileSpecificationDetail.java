/*
 * Wraps one boolean switch that starts off; each setter returns the same object so calls can be
 * chained.
 */
package at.grid.themis.ontology;

public class ThemisFileSpecificationDetail {
  boolean flg = false;

  public boolean isWith() {
    return this.flg;
  }

  public ThemisFileSpecificationDetail setWith() {
    return setWith(true);
  }

  public ThemisFileSpecificationDetail setWithout() {
    return setWith(false);
  }

  public ThemisFileSpecificationDetail setWith(boolean flg) {
    this.flg = flg;
    return this;
  }

}
