/*
 * Turns per-pixel species values into within-region shares and combines them with per-region,
 * per-species values into a result raster, in two forms: full-size arrays and the row-trimmed
 * rasters from RasterCompressor. Each calculateShare call handles one map ID, filling
 * shares[mapID] and removing that map ID from efiscenIDs for regions where it has no positive
 * pixel. removeMappings builds a new efiscenIDs that keeps only map IDs seen with a positive share
 * in a region. calculateResults then reads shares and efiscenIDs together, so every map ID left in
 * efiscenIDs needs an entry in shares. efiscenIDs is nested as region to species ID to set of map
 * IDs.
 */
package telrelor.gis.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Processor {
  /**
   * Works on full-size arrays where index i is the same pixel in regionraster and speciesraster.
   * It fills shares[mapID] in two passes: first scaled values and per-region totals, then division
   * by those totals so that the positive shares of one region add up to 1. It also changes the
   * caller's efiscenIDs in place.
   */
  public static void calculateShare(
          int[] regionraster,
          Map<Integer, float[]> shares,
          Integer mapID,
          float[] speciesraster,
          float speciesNodata,
          float regionNodata,
          Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs
  ) {
    
    // Sum of scaled species values per region ID; a region gets a key only if at least one of its
    // pixels had a valid, positive value.
    Map<Integer, Float> totals = new HashMap<Integer, Float>();

    for(int i=0; i<regionraster.length; i++) {
      int region = regionraster[i];
      // The array is created on the first pixel; if the map ID already has one, it is reused and
      // its old values are overwritten.
      if (shares.get(mapID) == null)
        shares.put(mapID, new float[regionraster.length]);
      
      // The int region ID is widened to float for this test. Nodata region pixels take
      // speciesNodata rather than 0 and add nothing to any total.
      if (region == regionNodata) {
        shares.get(mapID)[i] = speciesNodata;
      } else {
        if (speciesraster[i] != speciesNodata && speciesraster[i] > 0) {
          // Example: values 40 and 60 in region 5 become 0.4 and 0.6, so totals holds 1.0 for
          // region 5.
          float px = speciesraster[i] * 0.01f;
          shares.get(mapID)[i] = px;
          Float existing = totals.get(region);
          if (existing == null)
            totals.put(region, px);
          else {
            totals.put(region, existing + px);
          }
        } else {
          shares.get(mapID)[i] = 0.0f;
        }
      }
    }
    
    float[] share = shares.get(mapID);
    for(int i=0; i<share.length; i++) {
      Float total = totals.get(regionraster[i]);
      if (total != null && share[i] > 0) {
        // Continuing the example, 0.4/1.0 and 0.6/1.0 stay 0.4 and 0.6; with values 20 and 20 the
        // total is 0.4 and each pixel becomes 0.5.
        share[i] /= total;
      }
      else if (total == null) {
        // Remove all efiscen mapping IDs for this species mapping
        Map<Integer, Set<Integer>> eID = efiscenIDs.get(regionraster[i]);
        // A missing total means no pixel of this region had a positive value for this map, so the
        // map ID is dropped from every species set of the region; this runs for each pixel of such
        // a region, and removals after the first change nothing.
        if (eID != null) {
          for (int speciesID : eID.keySet()) {
            Set<Integer> relations = eID.get(speciesID);
            if (relations != null)
              relations.remove(mapID);
          }
        }
      }
    }
  }
  
  /**
   * speciesraster must come from compressSpeciesRaster with this same regionraster, so index i
   * means the same pixel in both. Region-nodata pixels and species-nodata or non-positive species
   * values all get 0.
   */
  public static void calculateShare(
            RasterCompressor.CompressedRasterFloat speciesraster,
            RasterCompressor.CompressedRasterInt regionraster,
            Map<Integer,RasterCompressor.CompressedRasterFloat> shares,
            Integer mapID,
          float speciesNodata,
          float regionNodata,
          Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs
  ) {
    
        // A new entry borrows regionraster's starts, lengths, width and height arrays, so the
        // shares raster lines up with the region raster index for index.
        if (shares.get(mapID) == null) {
            float[] rasterData = new float[regionraster.raster.length];
            shares.put(mapID, new RasterCompressor.CompressedRasterFloat(rasterData, regionraster.starts, regionraster.lengths, regionraster.width, regionraster.height));
        }

        
    Map<Integer, Float> totals = new HashMap<Integer, Float>();
    for(int i=0; i<regionraster.raster.length; i++) {
      int region = regionraster.raster[i];
      if (speciesraster.raster[i] != speciesNodata && speciesraster.raster[i] > 0 && region != regionNodata) {
        float px = speciesraster.raster[i] * 0.01f;
        shares.get(mapID).raster[i] = px;
        Float existing = totals.get(region);
        if (existing == null)
          totals.put(region, px);
        else {
          totals.put(region, existing + px);
        }
      } else {
          shares.get(mapID).raster[i] = 0.0f;
      }
    }
    
    // Same normalisation and pruning as the array version, over the compressed index range.
    float[] share = shares.get(mapID).raster;
    for(int i=0; i<share.length; i++) {
      Float total = totals.get(regionraster.raster[i]);
      if (total != null && share[i] > 0) {
        share[i] /= total;
      }
      else if (total == null) {
        // Remove all efiscen mapping IDs for this species mapping
        Map<Integer, Set<Integer>> eID = efiscenIDs.get(regionraster.raster[i]);
        if (eID != null) {
          for (int speciesID : eID.keySet()) {
            Set<Integer> relations = eID.get(speciesID);
            if (relations != null)
              relations.remove(mapID);
          }
        }
      }
    }
  }
    
    /**
     * Each result pixel sums, over every species mapped in its region, the species' combined share
     * at that pixel times the region's value for that species, divided by the number of map IDs
     * for that species.
     */
    public static RasterCompressor.CompressedRasterFloat calculateResults(
            Map<Integer, RasterCompressor.CompressedRasterFloat> shares,
            RasterCompressor.CompressedRasterInt regions,
            Map<Integer, Map<Integer, Float>> efiscenValues,
          float nodata,
          Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs
    ){
    float[] results = new float[regions.raster.length];

    // The raster is split into one contiguous block per available processor; workers write
    // disjoint ranges of results, so they need no locking.
    int processors = Runtime.getRuntime().availableProcessors();
    ExecutorService executor = Executors.newFixedThreadPool(processors);
    final AtomicInteger counter = new AtomicInteger(0);
    for (int i = 0; i < processors; i++) {
        // Example: 10 pixels on 4 processors give size 2 and blocks [0,2), [2,4), [4,6) and
        // [6,10); with fewer pixels than processors size is 0 and only the last block has pixels.
        final int size = regions.raster.length / processors;
        final int start = i * size;
        // The last worker also takes the pixels left over by the division
        final int end = (i == processors - 1) ? regions.raster.length : start + size;
        Thread thread = new Thread() {
            @Override
            public void run() {
                setDaemon(true);
                for (int i = start; i < end; i++) {
                    int region = regions.raster[i];
                    if (region == nodata) {
                        results[i] = 0.0f;
                    }
                    else {
                        // efiscenIDs has [Region => [EfiscenSpeciesID => [MapID]]]
                        Map<Integer, Set<Integer>> eID = efiscenIDs.get(region);
                        if (eID != null) {
                            for (int efiscenSpeciesID : eID.keySet()) {

                                // Get all the Map IDs for this efiscenSpeciesID
                                Set<Integer> relations = eID.get(efiscenSpeciesID);
                                float share = 0.0f;
                                // Example: species 7 maps to IDs 1 and 2 with shares 0.3 and 0.1
                                // at this pixel, so share is 0.4; with value 100 the pixel gains
                                // 0.4*100/2 = 20.
                                for (int mapID : relations) {

                                    // Add all the Maps for this one species
                                    float s = shares.get(mapID).raster[i];
                                    if (share == 0.0f)
                                        share = s;
                                    else
                                        share += s;
                                }

                                Map<Integer, Float> values = efiscenValues.get(region);
                                if (values != null) {
                                    Float value = values.get(efiscenSpeciesID);
                                    // An empty set, which removeMappings can produce, or a missing
                                    // or non-positive value adds nothing, and the size test keeps
                                    // the division from dividing by zero.
                                    if (value != null && value > 0 && relations.size() > 0)
                                        results[i] += share * value / relations.size();
                                }
                            }
                        }
                    }
                }
                // Each worker counts itself once its block is done; the main thread polls once a
                // second and goes on only after all workers have counted, which also makes their
                // writes to results visible to it.
                counter.incrementAndGet();
            }
        };
        executor.submit(thread);
    }

    while (counter.get() != processors) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
				System.err.println("something bad happened");
			}
		}
		executor.shutdown();
		// The result reuses the region raster's row layout, so it lines up pixel for pixel with
		// regions.
		return new RasterCompressor.CompressedRasterFloat(results, regions.starts, regions.lengths, regions.width, regions.height);
    }
    
  /**
   * Single-threaded version of the same calculation over full-size arrays.
   */
  public static float[] calculateResults(
    Map<Integer, float[]> shares,
    int[] regions,
    Map<Integer, Map<Integer, Float>> efiscenValues,
    float nodata,
    Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs
  ) {
    float[] results = new float[regions.length];
    
    for (int i=0; i<regions.length; i++) {
      int region = regions[i];
      if (region == nodata) {
        results[i] = 0.0f;
      }
      else {
        // efiscenIDs has [Region => [EfiscenSpeciesID => [MapID]]]
        Map<Integer, Set<Integer>> eID = efiscenIDs.get(region);
        if (eID != null) {
          for (int efiscenSpeciesID : eID.keySet()) {

            // Get all the Map IDs for this efiscenSpeciesID
            Set<Integer> relations = eID.get(efiscenSpeciesID);
            float share = 0.0f;
            for (int mapID : relations) {
              
              // Add all the Maps for this one species
              float s = shares.get(mapID)[i];
              if (share == 0.0f)
                share = s;
              else
                share += s;
            }
            
            Map<Integer, Float> values = efiscenValues.get(region);
            if (values != null) {
              Float value = values.get(efiscenSpeciesID);
              if (value != null && value > 0 && relations.size() > 0)
                results[i] += share * value / relations.size();
            }
          }
        }
      }
    }
    return results;
  }
  
  /**
   * Builds a new region to species to map-ID structure instead of changing efiscenIDs: a species
   * keeps a map ID in a region only if it already listed it and some pixel of that region has a
   * valid, positive share for it. Every species of a region with any such pixel gets an entry,
   * possibly an empty set, and regions with none are absent.
   */
  public static Map<Integer, Map<Integer, Set<Integer>>> removeMappings(
    RasterCompressor.CompressedRasterInt regionraster,
    Map<Integer, RasterCompressor.CompressedRasterFloat> shares,
    float speciesNodata,
    float regionNodata,
    Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs
  ) {
    System.out.print("Removing extra mappings... ");
    Map<Integer, Map<Integer, Set<Integer>>> newIDs = new HashMap<Integer, Map<Integer, Set<Integer>>>();
    
    for (int i=0; i<regionraster.raster.length; i++) {
      for (int mapID : shares.keySet()) {
        float num = shares.get(mapID).raster[i];
        if (num != speciesNodata && num > 0) {
          int region = regionraster.raster[i];
          Map<Integer, Set<Integer>> eID = efiscenIDs.get(region);
          if (eID != null) {
            Map<Integer, Set<Integer>> neID = newIDs.get(region);
            if (neID == null)
              neID = new HashMap<Integer,Set<Integer>>();
            
            // Example: region 3 lists species 7 with {1,2}; if only map 1 is positive anywhere in
            // region 3, the new entry for species 7 is {1}.
            for(int speciesID : eID.keySet()) {
              Set<Integer> relations = eID.get(speciesID);
              if (relations != null) {
                Set<Integer> nrelations = neID.get(speciesID);
                if (nrelations == null)
                  nrelations = new HashSet<Integer>();
                
                if (relations.contains(mapID))
                  nrelations.add(mapID);
                
                neID.put(speciesID, nrelations);
              }
            }
            newIDs.put(region, neID);
          }
        }
      }
    }
    System.out.println("done");
    
    return newIDs;
  }
  
  /**
   * Same pruning over full-size arrays.
   */
  public static Map<Integer, Map<Integer, Set<Integer>>> removeMappings(
    int[] regionraster,
    Map<Integer, float[]> shares,
    float speciesNodata,
    float regionNodata,
    Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs
  ) {
    System.out.print("Removing extra mappings... ");
    Map<Integer, Map<Integer, Set<Integer>>> newIDs = new HashMap<Integer, Map<Integer, Set<Integer>>>();
    
    for (int i=0; i<regionraster.length; i++) {
      for (int mapID : shares.keySet()) {
        float num = shares.get(mapID)[i];
        if (num != speciesNodata && num > 0) {
          int region = regionraster[i];
          Map<Integer, Set<Integer>> eID = efiscenIDs.get(region);
          if (eID != null) {
            Map<Integer, Set<Integer>> neID = newIDs.get(region);
            if (neID == null)
              neID = new HashMap<Integer,Set<Integer>>();
            
            for(int speciesID : eID.keySet()) {
              Set<Integer> relations = eID.get(speciesID);
              if (relations != null) {
                Set<Integer> nrelations = neID.get(speciesID);
                if (nrelations == null)
                  nrelations = new HashSet<Integer>();
                
                if (relations.contains(mapID))
                  nrelations.add(mapID);
                
                neID.put(speciesID, nrelations);
              }
            }
            newIDs.put(region, neID);
          }
        }
      }
    }
    System.out.println("done");
    
    return newIDs;
  }
}
