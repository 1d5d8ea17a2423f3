/*
 * Starts the EfiscenToolsCLI main class in a fresh JVM and returns its exit code with its stdout
 * and stderr merged into one string. The child JVM uses the test JVM's own java binary and class
 * path, and the gdal.lib property as its native library path. runExample puts the PostgreSQL
 * connection, the credentials, the example configuration and the region raster in front of the
 * caller's arguments, then hands everything to run. The GDAL helpers read bands back as float
 * arrays, so tests can compare written files pixel by pixel.
 */
package telrelor.gis;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs EfiscenToolsCLI in a child JVM, as users start it, and reads rasters back with GDAL.
 * The servers are the ones scripts/servers.sh starts.
 */
public class Cli {
    /**
     * Can be overridden with -Dexample.dir; every path constant below is built from this value
     * once, when the class loads.
     */
    public static final String EXAMPLE = System.getProperty("example.dir", "example");
    public static final String POSTGRESQL = "db=postgresql:localhost:5432/gisdb";
    public static final String MYSQL = "db=mysql:localhost/gisdb";
    public static final String CONFIG = "config=" + EXAMPLE + "/config.txt";
    public static final String REGIONS = "regionraster=" + EXAMPLE + "/regions.asc";
    public static final String SPECIES = "in=r:" + EXAMPLE + "/species";

    public final int exitCode;
    public final String output;

    private Cli(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static Cli run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("gdal.lib"),
                "-cp", System.getProperty("java.class.path"),
                "telrelor.gis.core.EfiscenToolsCLI"));
        command.addAll(Arrays.asList(args));
        // redirectErrorStream merges stderr into stdout, so error messages and stack traces appear
        // in output as well.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor; a child that fills its pipe therefore
        // cannot block while the test waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes());
        return new Cli(process.waitFor(), output);
    }

    /** The example's database, on PostgreSQL, with the example configuration and regions. */
    public static Cli runExample(String... args) throws Exception {
        // The caller's arguments come after these defaults; tests pass config= or regionraster=
        // here and expect their value to replace the default one.
        List<String> all = new ArrayList<>(List.of(POSTGRESQL, "user=gis", "pass=gis", CONFIG, REGIONS));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    public static Dataset open(String filename) {
        // Registers the drivers on every call; the caller owns the returned dataset and must call
        // delete on it.
        gdal.AllRegister();
        return gdal.Open(filename);
    }

    public static float[] readBand(Dataset dataset, int band) {
        Band rasterBand = dataset.GetRasterBand(band);
        // Width times height cells in row-major order, so a 6 x 4 band gives 24 floats; ReadRaster
        // delivers them as float whatever the band's type.
        float[] data = new float[rasterBand.GetXSize() * rasterBand.GetYSize()];
        rasterBand.ReadRaster(0, 0, rasterBand.GetXSize(), rasterBand.GetYSize(), data);
        return data;
    }

    public static float[] readRaster(String filename) {
        Dataset dataset = open(filename);
        // Only band 1 is read, and the dataset is deleted before returning so the file is
        // released.
        float[] data = readBand(dataset, 1);
        dataset.delete();
        return data;
    }
}
