/*
 * Registers all GDAL drivers, then builds and runs Application with the raw arguments.
 */
package telrelor.gis.core;

import org.gdal.gdal.gdal;

public class EfiscenToolsCLI {
    public static void main(String[] args) {
        gdal.AllRegister();
        Application app = new Application(args);
        app.run();
    }
}
