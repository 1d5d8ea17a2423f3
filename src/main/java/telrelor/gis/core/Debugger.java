/*
 * Produces debug-only consistency reports for the pipelines in Application and prints them to
 * standard output and error. checkShares comes in an uncompressed and a compressed form; both sum
 * each species' positive shares per region code and flag totals outside 0.99 to 1.01.
 * compareResultsDB adds up the calculated results per region code. For each region it then asks
 * the database for every mapped species' value, so the two totals are printed side by side. All
 * methods return nothing and only print.
 */
package telrelor.gis.core;

import telrelor.gis.io.DatabaseReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Debugger {

    /**
     * Checks shares in structure
     *
     * @param shares     shares per species
     * @param regionraster regionraster
     */
    public static void checkShares(Map<Integer, float[]> shares, int[] regionraster) {
        System.out.println("Checking shares");
        boolean somethingwrong = false;
        Map<Integer, Map<Integer, Float>> totals = new HashMap<>();

        // The pixel count comes from the first species' array, so an empty shares map makes the
        // iterator throw NoSuchElementException. Every share array and the region raster are
        // indexed by the same i.
        for (int i = 0; i < shares.get(shares.keySet().iterator().next()).length; i++) {
            for (Integer id : shares.keySet()) {
                float share = shares.get(id)[i];
                // Only positive shares are summed, so a region where a species has no share never
                // enters totals and is never checked.
                if (share > 0) {
                    if (totals.get(id) == null) {
                        // start new total for this species
                        Map<Integer, Float> region = new HashMap<>();
                        region.put(regionraster[i], share);
                        totals.put(id, region);
                    } else {
                        // add to species total
                        Map<Integer, Float> region = totals.get(id);
                        if (region.get(regionraster[i]) == null) {
                            region.put(regionraster[i], share);
                        } else {
                            float total = region.get(regionraster[i]);
                            total += share;
                            region.put(regionraster[i], total);
                        }
                    }
                    if (share == Float.NEGATIVE_INFINITY) {
                        System.err.println("Something wrong with shares (negative infinity)");
                        somethingwrong = true;
                    } else if (share < 0) {
                        System.err.println("Something wrong with shares (number < 0)");
                        somethingwrong = true;
                    }
                }
            }
        }

        for (int id : totals.keySet()) {
            Map<Integer, Float> region = totals.get(id);
            for (int regionId : region.keySet()) {
                float sum = region.get(regionId);
                // One species' shares over all pixels of one region must add up to about one.
                // Shares 0.25 and 0.75 in region 56012 give 1.0 and pass, while a lone 0.5 is
                // printed; the 0.01 margin allows for float rounding.
                if (sum < .99 || sum > 1.01) {
                    System.out.println("Shares: Total id " + id + ", region " + regionId + ": " + region.get(regionId));
                    somethingwrong = true;
                }
            }
        }
        if (!somethingwrong) {
            System.out.println("Shares OK");
        }
    }

    /**
     * Runs the same checks on compressed rasters. rr is indexed alongside the share arrays, so
     * they must use one compressed layout and be at least as long as the first share array.
     */
    public static void checkShares(Map<Integer, RasterCompressor.CompressedRasterFloat> shares, RasterCompressor.CompressedRasterInt compressedRegionRaster) {
        System.out.println("Checking shares");
        int[] rr = compressedRegionRaster.raster;
        boolean somethingwrong = false;
        Map<Integer, Map<Integer, Float>> totals = new HashMap<>();

        for (int i = 0; i < shares.get(shares.keySet().iterator().next()).raster.length; i++) {
            for (Integer id : shares.keySet()) {
                float share = shares.get(id).raster[i];
                if (share > 0) {
                    if (totals.get(id) == null) {
                        // start new total for this species
                        Map<Integer, Float> region = new HashMap<>();
                        region.put(rr[i], share);
                        totals.put(id, region);
                    } else {
                        // add to species total
                        Map<Integer, Float> region = totals.get(id);
                        if (region.get(rr[i]) == null) {
                            region.put(rr[i], share);
                        } else {
                            float total = region.get(rr[i]);
                            total += share;
                            region.put(rr[i], total);
                        }
                    }
                    if (share == Float.NEGATIVE_INFINITY) {
                        System.err.println("Something wrong with shares (negative infinity)");
                        somethingwrong = true;
                    } else if (share < 0) {
                        System.err.println("Something wrong with shares (number < 0)");
                        somethingwrong = true;
                    }
                }
            }
        }

        for (int id : totals.keySet()) {
            Map<Integer, Float> region = totals.get(id);
            for (int regionId : region.keySet()) {
                float sum = region.get(regionId);
                if (sum < .99 || sum > 1.01) {
                    System.out.println("Shares: Total id " + id + ", region " + regionId + ": " + region.get(regionId));
                    somethingwrong = true;
                }
            }
        }
        if (!somethingwrong) {
            System.out.println("Shares OK");
        }
    }

    /**
     * Prints calculation results per mapped coordinate and checks values in the database
     *
     * @param regions  array of regions
     * @param results calculated results
     */
    public static void compareResultsDB(int[] regions, float[] results, float nodata, DatabaseReader reader, Configuration config, Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs, int projectID) {
        // Cycle through pixels and sum values
        Map<Integer, Float> res = new HashMap<>();
        for (int i = 0; i < results.length; i++) {
            // Pixels whose region code equals nodata are skipped; the int code is widened to float
            // for the comparison.
            if (regions[i] != nodata) {
                Float total = res.get(regions[i]);
                float px = results[i];
                if (total == null) {
                    res.put(regions[i], px);
                } else {
                    res.put(regions[i], total + px);
                }
            }
        }
        System.out.println("results : ");
        Float total = 0.0F;
        Float dbtotal = 0.0F;
        // Regions come in HashMap order, so the order of the printed lines is unspecified.
        for (Integer region : res.keySet()) {
            float tot = 0;
            float px = res.get(region);
            total = total + px;
            // A region code holds two numbers as id*1000 + reg: 56012 gives id 56 and reg 12,
            // which go to getEfiscenVariable separately.
            int id = region / 1000;
            int reg = region - id * 1000;
            // efiscenIDs is looked up by the full region code, so a region without mappings prints
            // a database total of 0.
            Map<Integer, Set<Integer>> species = efiscenIDs.get(region);
            if(species != null) {
                for (int spid : species.keySet()) {
                    Float value = reader.getEfiscenVariable(id, config.getSid(), config.getStep(), config.getTable(), config.getValueColumn(), config.getDividerColumn(), reg, spid, projectID);
                    if(value != null) {
                        tot += value;
                    } else {
                        // One missing database value ends the whole report, so later regions and
                        // the final totals are never printed.
                        return;
                    }
                }
            }
            System.out.print("id : " + region + " total : " + res.get(region));
            System.out.println(" database : " + tot);
            dbtotal = dbtotal + tot;
        }
        // intValue drops the fraction of both grand totals, so 1234.9 prints as 1234.
        System.out.print("total for all regions : " + total.intValue());
        System.out.println(" database : " + dbtotal.intValue());
    }
}
