/*
 * Runs each job of the command-line tool end to end on the example data against the running
 * database servers. It asserts exit codes, printed messages and the pixel values of the rasters
 * written. One @BeforeAll run writes the plain result raster and the plain and compressed share
 * rasters into a shared temporary directory. Later tests compare their own outputs with those
 * files, so every test depends on that setup passing. The expected pixels are worked out by hand
 * from the shares and database values given in the comments.
 */
package telrelor.gis;

import org.gdal.gdal.Dataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static telrelor.gis.Cli.*;

/**
 * One test a job, each run as users start the program, on the example (6 x 4 pixels, so pixel
 * (row, col) is at row * 6 + col). A pixel's result is the sum over its region's species of the
 * summed shares times the value divided by the number of maps.
 */
public class JobsTest {
    @TempDir
    static Path dir;
    static float[] result;
    static String shares;
    static String compressedShares;

    @BeforeAll
    static void runExampleJobs() throws Exception {
        // A zero exit code is not enough on its own, so the success message is checked as well and
        // the output is shown if either check fails.
        Cli run = runExample(SPECIES, "out=r:" + dir.resolve("result.tif"));
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("raster written"), run.output);
        result = readRaster(dir.resolve("result.tif").toString());
        // Both forms of the share raster are written once here, and the share tests and the
        // shares-to-result tests reuse them.
        shares = dir.resolve("shares.tif").toString();
        assertEquals(0, runExample(SPECIES, "out=s:" + shares).exitCode);
        compressedShares = dir.resolve("sharesc.tif").toString();
        assertEquals(0, runExample(SPECIES, "out=s:" + compressedShares, "-compress").exitCode);
    }

    /** Sums a result raster per region code of the example's region raster. */
    static Map<Integer, Float> regionTotals(float[] raster) {
        // The region raster has the same 6 x 4 grid, so index i of regions and of raster is the
        // same pixel; the cast turns each float code into an int key.
        float[] regions = readRaster(EXAMPLE + "/regions.asc");
        Map<Integer, Float> totals = new HashMap<>();
        // merge puts the first value for a region and adds the later ones; pixels outside any
        // region add up under the region nodata code, which no test reads.
        for (int i = 0; i < raster.length; i++) totals.merge((int) regions[i], raster[i], Float::sum);
        return totals;
    }

    @Test
    void rastersToResultRaster() {
        // region 40001: conifers 1000 over pine and spruce, broadleaves 1100 in one pixel
        assertEquals(150f, result[0], 1e-3);            // (0.1 + 0.2) * 1000 / 2
        assertEquals(1500f, result[7], 1e-3);           // (0.2 + 0.6) * 1000 / 2 + 1.0 * 1100
        // region 40002: conifers 800, broadleaves 300
        assertEquals(480f, result[9], 1e-3);            // (0.2 + 1.0) * 800 / 2
        assertEquals(225f, result[3], 1e-3);            // 0.75 * 300
        // region 56001: conifers 500, broadleaves 200
        assertEquals(418.75f, result[17], 1e-3);        // (0.125 + 0.75) * 500 / 2 + 1.0 * 200
        assertEquals(0f, result[15]);                   // region nodata, though pine holds 70 %
        Map<Integer, Float> totals = regionTotals(result);
        // Each region's total is the sum of its database values, 1000 + 1100 = 2100, 800 + 300 =
        // 1100 and 500 + 200 = 700, because per map the shares in a region add up to 1.
        assertEquals(2100f, totals.get(40001), 1e-2);
        assertEquals(1100f, totals.get(40002), 1e-2);
        assertEquals(700f, totals.get(56001), 1e-2);
    }

    @Test
    void compressedRastersToResultRaster() throws Exception {
        String out = dir.resolve("compressed.tif").toString();
        assertEquals(0, runExample(SPECIES, "out=r:" + out, "-compress").exitCode);
        // Compressing must change no pixel beyond 1e-3 once GDAL expands the file back to the full
        // grid.
        assertArrayEquals(result, readRaster(out), 1e-3f);
    }

    @Test
    void rastersToShares() {
        Dataset dataset = open(shares);
        // One band per species map; tests look bands up by their ID metadata item, not by band
        // position.
        assertEquals(3, dataset.GetRasterCount());
        Map<String, float[]> bands = new HashMap<>();
        for (int band = 1; band <= 3; band++) {
            bands.put(dataset.GetRasterBand(band).GetMetadataItem("ID"), readBand(dataset, band));
        }
        dataset.delete();
        assertEquals(0.3f, bands.get("1")[1], 1e-6);      // pine 30 % of 100 % in region 40001
        assertEquals(1.0f, bands.get("2")[9], 1e-6);      // spruce's only pixel in region 40002
        assertEquals(0.75f, bands.get("3")[3], 1e-6);     // broadleaf 30 % of 40 % in 40002
        assertEquals(1.0f, bands.get("3")[7], 1e-6);      // broadleaf's only pixel in 40001
        assertEquals(-9999f, bands.get("1")[18]);         // region nodata
    }

    @Test
    void compressedRastersToShares() {
        Dataset plain = open(shares);
        Dataset compressed = open(compressedShares);
        assertEquals(plain.GetRasterCount(), compressed.GetRasterCount());
        // Band counts and IDs must match position by position before the pixels are compared.
        for (int band = 1; band <= plain.GetRasterCount(); band++) {
            assertEquals(plain.GetRasterBand(band).GetMetadataItem("ID"), compressed.GetRasterBand(band).GetMetadataItem("ID"));
            float[] expected = readBand(plain, band);
            float[] actual = readBand(compressed, band);
            for (int i = 0; i < expected.length; i++) {
                // the compressed form writes 0 where the plain one writes the region nodata
                assertEquals(expected[i] == -9999f ? 0f : expected[i], actual[i], 1e-6, "band " + band + " pixel " + i);
            }
        }
        plain.delete();
        compressed.delete();
    }

    @Test
    void sharesToResultRaster() throws Exception {
        // scenario 1 and shares of exactly 1.0 in every region
        String out = dir.resolve("fromshares.tif").toString();
        // The shares file already holds each map's split, so no species directory is passed, and
        // the result must equal the one from the species rasters.
        assertEquals(0, runExample("in=s:" + shares, "out=r:" + out).exitCode);
        assertArrayEquals(result, readRaster(out), 1e-3f);
    }

    @Test
    void compressedSharesToResultRaster() throws Exception {
        String out = dir.resolve("fromsharesc.tif").toString();
        assertEquals(0, runExample("in=s:" + compressedShares, "out=r:" + out, "-compress").exitCode);
        assertArrayEquals(result, readRaster(out), 1e-3f);
    }

    @Test
    void debugChecksSharesAndComparesWithDatabase() throws Exception {
        // -debug prints each region's total beside the database value; the figures are the region
        // totals asserted in rastersToResultRaster.
        Cli run = runExample("in=s:" + shares, "out=r:" + dir.resolve("debug.tif"), "-debug");
        assertTrue(run.output.contains("Shares OK"), run.output);
        assertTrue(run.output.contains("id : 40001 total : 2100.0 database : 2100.0"), run.output);
        assertTrue(run.output.contains("id : 40002 total : 1100.0 database : 1100.0"), run.output);
        assertTrue(run.output.contains("id : 56001 total : 700.0 database : 700.0"), run.output);
        // 3900 = 2100 + 1100 + 700, printed without decimals on this line.
        assertTrue(run.output.contains("total for all regions : 3900 database : 3900"), run.output);
    }

    @Test
    void meminfo() throws Exception {
        Cli run = runExample(SPECIES, "out=r:" + dir.resolve("meminfo.tif"), "-compress", "-meminfo");
        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains("Species raster loaded and compressed : "), run.output);
        // The newline ties the free-memory report to the line directly after the compressed
        // results.
        assertTrue(run.output.contains("Compressed results calculated\nfree memory "), run.output);
    }

    @Test
    void projectPicksItsSimulations() throws Exception {
        String out = dir.resolve("project2.tif").toString();
        // project=2 picks a different set of simulations: pixel 7 goes from 1500 to 3000 and
        // region 40001 from 2100 to 4200.
        assertEquals(0, runExample(SPECIES, "out=r:" + out, "project=2").exitCode);
        float[] raster = readRaster(out);
        assertEquals(3000f, raster[7], 1e-3);           // project 2 holds twice project 1's values
        assertEquals(4200f, regionTotals(raster).get(40001), 1e-2);
    }

    @Test
    void errors() throws Exception {
        // Each call runs its own JVM and checks one failure: no db argument, no config argument, a
        // config path that does not exist, and shares given as both input and output.
        assertTrue(run(CONFIG, REGIONS, SPECIES, "out=r:x.tif").output.contains("Database not initialized"));
        assertTrue(run(POSTGRESQL, "user=gis", "pass=gis", REGIONS).output.contains("Configuration file not provided"));
        assertTrue(runExample("config=" + dir.resolve("missing.txt")).output.contains("configuration file does not exist"));
        assertTrue(runExample("in=s:" + shares, "out=s:x.tif").output.contains("cannot have shares as input and output"));
        Path config = dir.resolve("malformed.txt");
        Files.writeString(config, "# mapping id, scenario id, step\n1, 1\n");
        Cli run = runExample("config=" + config, SPECIES, "out=r:x.tif");
        assertTrue(run.output.contains("Something wrong with line 2 at " + config), run.output);
        assertTrue(run.output.contains("Configuration file not provided"), run.output);
        // x.tif is relative to the child's working directory, which it inherits from the test JVM;
        // no file may appear there.
        assertFalse(new File("x.tif").exists());
    }

    @Test
    void regionRasterAt500MetresIsResampled() throws Exception {
        String out = dir.resolve("from500.tif").toString();
        // The 500 m region raster must be resampled so that the values and the geotransform match
        // the plain run made with the regular region raster.
        assertEquals(0, runExample(SPECIES, "out=r:" + out, "regionraster=" + EXAMPLE + "/regions500.asc").exitCode);
        assertArrayEquals(result, readRaster(out), 1e-3f);
        Dataset resampled = open(out);
        Dataset plain = open(dir.resolve("result.tif").toString());
        assertArrayEquals(plain.GetGeoTransform(), resampled.GetGeoTransform(), 1e-6);
        resampled.delete();
        plain.delete();
    }

    @Test
    void speciesNodataIsTheSpeciesRastersOwn() throws Exception {
        // pine with nodata 255 where the example's pine holds 0
        Path species = Files.createDirectories(dir.resolve("nodata255"));
        // Copies the three species rasters and changes only pine: the nodata header becomes 255,
        // and so does the 0 that is fourth in the first data row.
        for (String name : new String[]{"pine.asc", "spruce.asc", "broadleaf.asc"}) {
            String text = Files.readString(Path.of(EXAMPLE, "species", name));
            if (name.equals("pine.asc")) text = text.replace("-9999\n10 30 20 0 ", "255\n10 30 20 255 ");
            Files.writeString(species.resolve(name), text);
        }
        String out = dir.resolve("nodata255.tif").toString();
        Cli run = runExample("in=r:" + species, "out=r:" + out);
        // The tool logs each species file with a checksum and the nodata value it read, which
        // shows that the header value of 255 was picked up.
        assertTrue(run.output.contains("nodata255/pine.asc checksum -29527.0 NoData 255.0"), run.output);
        // A nodata pixel must count as no pine, just as the 0 did, in both the plain and the
        // compressed runs.
        assertArrayEquals(result, readRaster(out), 1e-3f);
        assertEquals(0, runExample("in=r:" + species, "out=r:" + out, "-compress").exitCode);
        assertArrayEquals(result, readRaster(out), 1e-3f);
    }

    @Test
    void postgresqlAddressWithoutPort() throws Exception {
        String out = dir.resolve("noport.tif").toString();
        // The PostgreSQL address has no port here; the run must still succeed and match the result
        // from the setup run.
        Cli run = run("db=postgresql:localhost/gisdb", "user=gis", "pass=gis", CONFIG, REGIONS, SPECIES, "out=r:" + out);
        assertEquals(0, run.exitCode, run.output);
        assertArrayEquals(result, readRaster(out), 1e-3f);
    }

    @Test
    void valueRowWithoutMatrixIsLeftOut() throws Exception {
        Path config = dir.resolve("step15.txt");
        // Step 15 instead of the example's step: only conifers contribute, so pixel 7 loses the
        // 1100 broadleaf term and region 40001 totals 1000.
        Files.writeString(config, "1, 1, 15\ngrowingstock, volume\nregion_id\n");
        String out = dir.resolve("step15.tif").toString();
        Cli run = runExample("config=" + config, SPECIES, "out=r:" + out);
        assertEquals(0, run.exitCode, run.output);
        float[] raster = readRaster(out);
        assertEquals(400f, raster[7], 1e-3);            // (0.2 + 0.6) * 1000 / 2, no broadleaves
        assertEquals(1000f, regionTotals(raster).get(40001), 1e-2);
    }

    @Test
    void mysqlRouteOnMariaDb() throws Exception {
        String out = dir.resolve("mariadb.tif").toString();
        // Takes the mysql route to the second server; -debug lets the region total be checked
        // against the database as well as the raster.
        Cli run = run(MYSQL, "user=gis", "pass=gis", CONFIG, REGIONS, SPECIES, "out=r:" + out, "-debug");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("id : 40001 total : 2100.0 database : 2100.0"), run.output);
        assertArrayEquals(result, readRaster(out), 1e-3f);
    }

    @Test
    void refusedLoginWritesNothing() throws Exception {
        Path out = dir.resolve("refused.tif");
        // The wrong password must fail when connecting, before any raster is written; the
        // exception's class name shows up in the merged output.
        Cli run = run(MYSQL, "user=gis", "pass=wrong", CONFIG, REGIONS, SPECIES, "out=r:" + out);
        assertTrue(run.output.contains("efi.efiscen.database.DatabaseComponentsException"), run.output);
        assertTrue(run.output.contains("Access denied"), run.output);
        assertFalse(Files.exists(out));
    }
}
