/*
 * Calls Processor's share, mapping and result functions directly on small hand-made arrays, with
 * no GDAL and no database. The ids map goes from region to species to the set of species-map ids;
 * calculateShare removes entries from it, so each test builds a fresh one. The last test runs the
 * same inputs through the plain form and the compressed row-span form and checks that both give
 * the same pixels.
 */
package telrelor.gis.core;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class ProcessorTest {
    /**
     * Builds a new mutable nesting so that Processor may remove map ids from it.
     */
    static Map<Integer, Map<Integer, Set<Integer>>> ids(int region, int species, Integer... mapIDs) {
        Map<Integer, Map<Integer, Set<Integer>>> ids = new HashMap<>();
        return add(ids, region, species, mapIDs);
    }

    static Map<Integer, Map<Integer, Set<Integer>>> add(Map<Integer, Map<Integer, Set<Integer>>> ids, int region, int species, Integer... mapIDs) {
        // mapIDs is copied into a HashSet because Set.of is immutable; put replaces any earlier
        // set for the same region and species.
        ids.computeIfAbsent(region, r -> new HashMap<>()).put(species, new HashSet<>(Set.of(mapIDs)));
        return ids;
    }

    @Test
    void sharesAreFractionsOfTheRegionTotal() {
        // Index 4 holds the species nodata and index 5 lies outside any region (-1).
        int[] regions = {7, 7, 7, 8, 8, -1};
        float[] species = {20, 60, 0, 0, -9999, 50};
        Map<Integer, Map<Integer, Set<Integer>>> ids = add(ids(7, 1, 10), 8, 1, 10, 11);
        Map<Integer, float[]> shares = new HashMap<>();
        // Region 7's positive pixels add up to 20 + 60 = 80, giving 20 / 80 = 0.25 and 60 / 80 =
        // 0.75; region 8 holds only 0 and -9999, so it has no positive sum.
        Processor.calculateShare(regions, shares, 10, species, -9999, -1, ids);
        // region nodata gets the species nodata; pixels without a positive value get 0
        assertArrayEquals(new float[]{0.25f, 0.75f, 0, 0, 0, -9999}, shares.get(10), 1e-6f);
        // region 8 has no positive pixel for map 10, so its species no longer count map 10
        assertEquals(Set.of(10), ids.get(7).get(1));
        assertEquals(Set.of(11), ids.get(8).get(1));
    }

    @Test
    void removeMappingsKeepsMapsWithAPositiveShareInTheRegion() {
        // Map 10 is positive only in region 7, map 11 only in region 8, and region 9 has no
        // positive share in either.
        int[] regions = {7, 7, 8, 9};
        Map<Integer, float[]> shares = new HashMap<>();
        shares.put(10, new float[]{0.5f, 0.5f, 0, 0});
        shares.put(11, new float[]{0, 0, 1.0f, 0});
        Map<Integer, Map<Integer, Set<Integer>>> ids = add(add(ids(7, 1, 10, 11), 8, 1, 10, 11), 9, 1, 10);
        // Region 9 keeps no map and so drops out of the result.
        Map<Integer, Map<Integer, Set<Integer>>> kept = Processor.removeMappings(regions, shares, -9999, -1, ids);
        assertEquals(Set.of(10), kept.get(7).get(1));
        assertEquals(Set.of(11), kept.get(8).get(1));
        assertFalse(kept.containsKey(9));
        // a share equal to the species nodata value is skipped
        assertFalse(Processor.removeMappings(regions, shares, 1.0f, -1, ids).containsKey(8));
    }

    /** Region 7: species 1 on maps 10 and 11, species 2 on map 11; region 8: species 1 on 10, 2 on 11. */
    static Map<Integer, Map<Integer, Set<Integer>>> mappings() {
        return add(add(add(ids(7, 1, 10, 11), 7, 2, 11), 8, 1, 10), 8, 2, 11);
    }

    @Test
    void plainAndCompressedFormsAgree() {
        int width = 5, height = 3;
        int[] regions = {
                -1, 7, 7, -1, -1,
                7, 7, 8, 8, -1,
                -1, -1, 8, -1, -1};
        Map<Integer, float[]> species = new HashMap<>();
        // Map 10 covers pixels in both regions, while map 11 covers only pixel 5 in region 7 and
        // pixel 12 in region 8.
        species.put(10, new float[]{0, 20, 60, 0, 0, 20, 0, 10, 30, 0, 0, 0, 50, 0, 0});
        species.put(11, new float[]{0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 10, 0, 0});
        Map<Integer, Map<Integer, Float>> values = new HashMap<>();
        values.put(7, Map.of(1, 100f, 2, 50f));
        values.put(8, Map.of(1, 30f, 2, 20f));

        Map<Integer, Map<Integer, Set<Integer>>> ids = mappings();
        Map<Integer, float[]> shares = new HashMap<>();
        for (int id : species.keySet()) Processor.calculateShare(regions, shares, id, species.get(id), -9999, -1, ids);
        float[] plain = Processor.calculateResults(shares, regions, values, -1, ids);
        // region 7: 100 over maps 10 and 11, 50 on map 11; region 8: 30 on map 10, 20 on map 11
        assertEquals(150f, plain[1] + plain[2] + plain[5] + plain[6], 1e-3);
        assertEquals(50f, plain[7] + plain[8] + plain[12], 1e-3);

        // The ids are built again because the plain pass has already removed entries from the
        // first map.
        Map<Integer, Map<Integer, Set<Integer>>> compressedIDs = mappings();
        RasterCompressor.CompressedRasterInt compressedRegions = RasterCompressor.compressIntRaster(regions, width, height, -1);
        Map<Integer, RasterCompressor.CompressedRasterFloat> compressedShares = new HashMap<>();
        for (int id : species.keySet()) {
            // Each species raster is cut to the region raster's row spans, so it shares their
            // starts and lengths.
            RasterCompressor.CompressedRasterFloat compressedSpecies = RasterCompressor.compressSpeciesRaster(compressedRegions, species.get(id), width, height, 0f);
            Processor.calculateShare(compressedSpecies, compressedRegions, compressedShares, id, -9999, -1, compressedIDs);
        }
        RasterCompressor.CompressedRasterFloat compressed = Processor.calculateResults(compressedShares, compressedRegions, values, -1, compressedIDs);
        // index walks compressed.raster span by span in row order; a pixel outside its row's span
        // must be 0 in the plain result.
        int index = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The region spans here are column 1 for 2 pixels in row 0, column 0 for 4 in row
                // 1 and column 2 for 1 in row 2, so the compressed raster holds 7 values.
                boolean inSpan = col >= compressed.starts[row] && col < compressed.starts[row] + compressed.lengths[row];
                assertEquals(plain[row * width + col], inSpan ? compressed.raster[index++] : 0f, 1e-4, "pixel " + row + "," + col);
            }
        }
    }
}
