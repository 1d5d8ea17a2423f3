/*
 * Tests the row-span compression, in which each row keeps only the run from its first to its last
 * valid pixel. Each row gets a start and a length, and the kept values are packed end to end. The
 * first test checks this layout on a small int raster and shows that a species raster is cut with
 * the region's spans. The second writes compressed regions and shares through RasterIO and reads
 * them back, so it needs the GDAL natives and the example region raster.
 */
package telrelor.gis.core;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import telrelor.gis.Cli;
import telrelor.gis.io.RasterIO;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class RasterCompressorTest {
    @Test
    void rowsKeepTheSpanFromTheFirstToTheLastValidPixel() {
        int[] raster = {
                -1, 5, -1, 7, -1, -1,
                -1, -1, -1, -1, -1, -1,
                3, 3, 3, 3, 3, 4};
        // Row 0 has valid pixels at columns 1 and 3, so it starts at 1 with length 3 and keeps the
        // -1 between them; row 2 is valid throughout, so it starts at 0 with length 6.
        RasterCompressor.CompressedRasterInt compressed = RasterCompressor.compressIntRaster(raster, 6, 3, -1);
        assertArrayEquals(new int[]{1, 0, 0}, compressed.starts);
        // a row with no valid pixel keeps its first pixel
        assertArrayEquals(new int[]{3, 1, 6}, compressed.lengths);
        assertArrayEquals(new int[]{5, -1, 7, -1, 3, 3, 3, 3, 3, 4}, compressed.raster);

        float[] species = new float[18];
        // Each species value equals its index, so the compressed raster shows which pixels were
        // kept: 1 to 3, 6, and 12 to 17.
        for (int i = 0; i < species.length; i++) species[i] = i;
        RasterCompressor.CompressedRasterFloat compressedSpecies = RasterCompressor.compressSpeciesRaster(compressed, species, 6, 3, 0f);
        assertArrayEquals(new float[]{1, 2, 3, 6, 12, 13, 14, 15, 16, 17}, compressedSpecies.raster);
        assertArrayEquals(compressed.starts, compressedSpecies.starts);
        assertArrayEquals(compressed.lengths, compressedSpecies.lengths);
    }

    @Test
    void roundTripThroughRasterIO(@TempDir Path dir) {
        gdal.AllRegister();
        RasterIO rasterIO = new RasterIO();
        rasterIO.init();
        int[] regions = rasterIO.readRegionRaster(Cli.EXAMPLE + "/regions.asc", new HashSet<>());
        // 6 x 4 is the size of the example grid.
        RasterCompressor.CompressedRasterInt compressedRegions = RasterCompressor.compressIntRaster(regions, 6, 4, rasterIO.getRegionNodata());

        String regionFile = dir.resolve("regions.tif").toString();
        rasterIO.writeCompressedRasterInt(regionFile, compressedRegions);
        // GDAL reads the file back on the full grid, with 0 outside the spans.
        float[] written = Cli.readRaster(regionFile);
        for (int i = 0; i < regions.length; i++) {
            // the span of row 3 runs from column 1 to 4, so only (3, 0) and (3, 5) fall outside
            assertEquals(i == 18 || i == 23 ? 0 : regions[i], written[i], "pixel " + i);
        }

        Map<Integer, RasterCompressor.CompressedRasterFloat> shares = new HashMap<>();
        for (int id = 1; id <= 2; id++) {
            float[] share = new float[regions.length];
            // id * 100 + i makes every pixel of every band distinct, so pixel 19 of share 2 is
            // 219.
            for (int i = 0; i < share.length; i++) share[i] = id * 100 + i;
            float[] data = RasterCompressor.compressSpeciesRaster(compressedRegions, share, 6, 4, 0f).raster;
            // laid out like the region, as Processor.calculateShare lays out the shares
            shares.put(id, new RasterCompressor.CompressedRasterFloat(data, compressedRegions.starts, compressedRegions.lengths, 6, 4));
        }
        String sharesFile = dir.resolve("shares.tif").toString();
        rasterIO.writeCompressedRasterMultiBand(sharesFile, shares);
        Map<Integer, RasterCompressor.CompressedRasterFloat> read = new HashMap<>();
        // Reading needs the region spans to place each band's values; it must return true and fill
        // read under the same ids as the bands written.
        assertTrue(rasterIO.readCompressedSharesMultiBand(sharesFile, compressedRegions, read));
        assertEquals(shares.keySet(), read.keySet());
        for (int id : shares.keySet()) assertArrayEquals(shares.get(id).raster, read.get(id).raster);

        String resultFile = dir.resolve("result.tif").toString();
        // A single compressed band expands to the full 6-column width: pixel 18, row 3 column 0,
        // lies outside the span and reads 0, while pixel 19 keeps 219.
        rasterIO.writeCompressedRasterFloat(resultFile, shares.get(2));
        Dataset dataset = Cli.open(resultFile);
        assertEquals(6, dataset.getRasterXSize());
        float[] result = Cli.readBand(dataset, 1);
        dataset.delete();
        assertEquals(0f, result[18]);
        assertEquals(219f, result[19]);
    }
}
