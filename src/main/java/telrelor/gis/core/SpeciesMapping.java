/*
 * Immutable pair of a species ID and a species map ID, compared by both values in equals.
 */
package telrelor.gis.core;

public class SpeciesMapping {
  private final int efiscenSpeciesID;
  private final int speciesMapID;
  
  public SpeciesMapping(int efiscenSpeciesID, int speciesMapID) {
    this.efiscenSpeciesID = efiscenSpeciesID;
    this.speciesMapID = speciesMapID;
  }
  
  public int getEfiscenSpeciesID() {
    return efiscenSpeciesID;
  }
  
  public int getSpeciesMapID() {
    return speciesMapID;
  }
  
  /**
   * Only another SpeciesMapping with both IDs equal matches; null is rejected because instanceof
   * is false for null.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SpeciesMapping))
      return false;
    
    SpeciesMapping tmp = (SpeciesMapping) obj;
    if (efiscenSpeciesID != tmp.efiscenSpeciesID)
      return false;
    if (speciesMapID != tmp.speciesMapID)
      return false;
    
    return true;
  }
}
