/*
 * Parses key=value command-line arguments, opens a database connection, reads a configuration
 * file, species mappings, a region raster and database values, then runs one of three pipelines.
 * With species rasters in and a raster out, per-species shares are computed and combined with the
 * database values into one float result raster. With species rasters in and shares out, only the
 * shares are computed and written as a multi-band file. With shares in and a raster out, a share
 * file is read back, efiscenIDs is filtered by removeMappings, and results are computed. Each
 * pipeline has a compressed variant chosen by -compress, and the private helpers read fields that
 * run() must fill first.
 */
package telrelor.gis.core;

import efi.efiscen.database.DatabaseComponentsException;
import efi.efiscen.database.DriverType;

import telrelor.gis.io.ConfigurationReader;
import telrelor.gis.io.DatabaseReader;
import telrelor.gis.io.RasterIO;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * run() prints each failure and returns without exiting the JVM, while a finished pipeline ends
 * with System.exit(0), so a caller never sees run() return after success.
 */
public class Application {
	/**
	 * holds command line reference to various parameters
	 */
    private final Map<String, String> args;
	/**
	 * reference to database connection
	 */
	private DatabaseReader reader = null;
	/**
	 * species mappings per region: region -> mapped id -> set of ids
	 */
	private Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs;
	/**
	 * debug flag
	 */
	private boolean debug = false;
	/**
	 * print memory info flag
	 */
	private boolean meminfo = false;
	/**
	 * reference to raster input output processes
	 */
	private RasterIO rasterIO;
	/**
	 * the base regionraster
	 */
	private int[] regionRaster;
	/**
	 * map of ids to names of species rasters
	 */
	private Map<Integer, String> speciesRasterNames;
	/**
	 * efiscen values read from the database per region
	 */
	private Map<Integer, Map<Integer, Float>> efiscenValues;

	/**
	 * Splits each argument at '=' and lower-cases only the key: DB=mysql:host gives key db with
	 * value mysql:host, and a bare -debug gives key -debug with an empty value.
	 */
	public Application(String[] cli_args) {
		args = new HashMap<>();
		for (int i = 0; i < cli_args.length; i++) {
			// "in=" also yields one part, because split drops trailing empty strings, so it is
			// stored with an empty value. An argument with two or more '=' gives three or more
			// parts and is skipped, and a repeated key overwrites the earlier one.
			String[] tmp = cli_args[i].split("=");
			if (tmp.length == 1) {
				tmp[0] = tmp[0].toLowerCase();
				args.put(tmp[0], "");
			} else if (tmp.length == 2) {
				tmp[0] = tmp[0].toLowerCase();
				args.put(tmp[0], tmp[1]);
			}
		}
	}

	/**
	 * Keys are visited in HashMap order, which is unspecified, so each key only sets its own local
	 * variables. Checks that involve several keys run after the loop; the raster and share flags
	 * default to true and projectID defaults to 1.
	 */
	public void run() {
        Configuration configuration = null;
        rasterIO = new RasterIO();
        boolean outputRasters = true;
        boolean inputRasters = true;
        String inputFile = "";
        String outputFile = "";
        String speciesRasterLocation = "";
        String regionRasterLocation = "";
        boolean useCompression = false;
        int projectID = 1;
        for (String command : this.args.keySet()) {
            if (command.equals("db")) {
                String databaseAddress = this.args.get(command);
                String username = this.args.get("user");
                String password = this.args.get("pass");
                DriverType type = DriverType.Odbc;
                // The value is split at every colon: mysql:host gives MySql with address host, and
                // odbc:dsn falls to the default branch, keeps Odbc and uses dsn.
                String[] temp = databaseAddress.split(":");
                if (temp.length > 1) {
                    switch (temp[0].toLowerCase()) {
                        case "mysql":
                            type = DriverType.MySql;
                            break;
                        case "postgresql":
                            type = DriverType.PostgreSQL;
                            // A port after a second colon is kept: "postgresql:host:5432" becomes
                            // "host:5432".
                            if (temp.length > 2) temp[1] = temp[1] + ":" + temp[2];
                            break;
                        default:
                            break;
                    }
                    // Only temp[1] is passed on, so the prefix is not part of the address; a
                    // connection failure prints the exception and ends run().
                    try {
                        this.reader = new DatabaseReader(temp[1], username, password, type);
                    } catch (DatabaseComponentsException ex) {
                        System.err.println(ex);
                        return;
                    }
                } else {
                    try {
                        this.reader = new DatabaseReader(databaseAddress, username, password, type);
                    } catch (DatabaseComponentsException ex) {
                        System.err.println(ex);
                        return;
                    }
                }
            }
			if(command.equals("project")){
				// A non-numeric project value throws NumberFormatException out of run().
				projectID = Integer.parseInt(this.args.get(command));
			}
            if (command.equals("config")) {
                String filename = this.args.get(command);
                File conf = new File(filename);
                // A missing file ends run() at once, so keys not yet reached in the loop are never
                // processed.
                if (!conf.exists()) {
                    System.err.println("configuration file does not exist " + conf);
                    return;
                }
                ConfigurationReader configReader = new ConfigurationReader();
                configuration = configReader.readConfiguration(conf);
            }
            if (command.equals("in")) {
                String tmp = this.args.get(command);
                // A prefix before the first colon picks the input kind: r:/data/sp gives species
                // rasters from /data/sp, and any other prefix, such as s:shares.tif, gives the
                // share file shares.tif. Without a prefix, or with the colon first, the value
                // becomes inputFile but inputRasters keeps its default of true.
                int indexOf = tmp.indexOf(":");
                if (indexOf > 0) {
                    String itype = tmp.substring(0, indexOf);
                    if (itype.equals("r")) {
                        inputRasters = true;
                        speciesRasterLocation = tmp.substring(indexOf + 1, tmp.length());
                    } else {
                        inputRasters = false;
                        inputFile = tmp.substring(indexOf + 1, tmp.length());
                    }

                } else {
                    inputFile = tmp;
                }
            }
            if (command.equals("regionraster")) {
                regionRasterLocation = this.args.get(command);
            }
            if (command.equals("out")) {
                // Quotes are removed before parsing. r:out.tif writes a result raster, any other
                // prefix writes shares, and a value without a prefix keeps the raster default.
                String tmp = this.args.get(command).replace("\"", "");
                int indexOf = tmp.indexOf(":");
                if (indexOf > 0) {
                    String itype = tmp.substring(0, indexOf);
                    if (itype.equals("r")) {
                        outputRasters = true;
                    } else {
                        outputRasters = false;
                    }
                    outputFile = tmp.substring(indexOf + 1, tmp.length());
                } else {
                    outputFile = tmp;
                }
            }
            if (command.equals("-debug")) {
                this.debug = true;
            }
			if(command.equals("-compress")){
				useCompression = true;
			}
			if(command.equals("-meminfo")){
				meminfo = true;
			}
        }
        // The database is checked before the configuration, so a run that lacks both reports only
        // the database.
        if (this.reader == null) {
            System.err.println("Database not initialized");
            return;
        }
        if (configuration == null) {
            System.err.println("Configuration file not provided");
            return;
        }
        // shares cannot be both input and output
        if (!inputRasters && !outputRasters) {
            System.err.println("cannot have shares as input and output");
            return;
        }
        // Runs only after every argument check has passed and before any raster is read.
        this.rasterIO.init();

		// read species mappings
		this.speciesRasterNames = new HashMap<>();
        this.efiscenIDs = new HashMap<>();
		int mappingID = configuration.getMappingID();
        // Fills efiscenIDs and speciesRasterNames in place. speciesRasterLocation is still empty
        // unless in=r:... was given, and a false return ends run().
        if (!this.reader.getSpeciesMappings(this.efiscenIDs, mappingID, this.speciesRasterNames, speciesRasterLocation)) return;

		// Filled by readRegionRaster and then passed to getEfiscenVariables, so the region raster
		// has to be read before the database values.
		Set<Integer> isos = new HashSet<>();

        // read region raster
        this.regionRaster = this.rasterIO.readRegionRaster(regionRasterLocation, isos);
        if (this.regionRaster == null) return;

		// read efiscen parameters
		int sid = configuration.getSid();
		int step = configuration.getStep();
        String table = configuration.getTable();
        String valueColumn = configuration.getValueColumn();
        String dividerColumn = configuration.getDividerColumn();

		// A null result ends run() before any output file is written.
		this.efiscenValues = this.reader.getEfiscenVariables(projectID, sid, isos, step, table, valueColumn, dividerColumn);
		if(efiscenValues == null) return;

        System.out.println("Use compression: " + useCompression);
		// These three branches cover every allowed combination, because the case with both flags
		// false was rejected above.
		if (inputRasters && outputRasters) {
			if(useCompression) {
				RasterCompressor.CompressedRasterFloat compressedResult = runCompressedRasters(configuration, projectID);
				this.rasterIO.writeCompressedRasterFloat(outputFile, compressedResult);
			} else {
				float[] result = runUncompressedRasters(configuration, projectID);
				this.rasterIO.writeRaster(outputFile, result);
			}
		} else if(inputRasters && !outputRasters){
			if(useCompression) {
				Map<Integer, RasterCompressor.CompressedRasterFloat> shares = generateCompressedShares();
				this.rasterIO.writeCompressedRasterMultiBand(outputFile, shares);
			} else {
				Map<Integer, float[]> shares = generateUncompressedShares();
				this.rasterIO.writeRasterMultiBand(outputFile,shares);
			}
		} else if(outputRasters && !inputRasters){
			if(useCompression){
				// The region raster is compressed here so the share file can be read against the
				// same compressed cells; a failed read ends run().
				RasterCompressor.CompressedRasterInt compressedRegionRaster = RasterCompressor.compressIntRaster(this.regionRaster, this.rasterIO.getXsize(), this.rasterIO.getYsize(), this.rasterIO.getRegionNodata());
				Map<Integer, RasterCompressor.CompressedRasterFloat> shares = new HashMap<>();
				if(!rasterIO.readCompressedSharesMultiBand(inputFile, compressedRegionRaster, shares)) return;
				// The filtered mapping replaces the field, so the debug check and
				// runFromCompressedShares below use it; this assignment has to stay before them.
				this.efiscenIDs = Processor.removeMappings(compressedRegionRaster, shares, this.rasterIO.getSpeciesNodata(), this.rasterIO.getRegionNodata(), this.efiscenIDs);
				if(debug){
					Debugger.checkShares(shares, compressedRegionRaster);
				}
				RasterCompressor.CompressedRasterFloat result = runFromCompressedShares(compressedRegionRaster, shares ,configuration, projectID);
				this.rasterIO.writeCompressedRasterFloat(outputFile, result);
			} else {
				Map<Integer, float[]> shares = new HashMap<>();
				// Fills shares in place, and removeMappings then filters efiscenIDs against it
				// before any result is computed.
				rasterIO.readSharesMultiBand(inputFile, shares);
				this.efiscenIDs = Processor.removeMappings(this.regionRaster, shares, this.rasterIO.getSpeciesNodata(), this.rasterIO.getRegionNodata(), this.efiscenIDs);
				if(debug){
					Debugger.checkShares(shares, this.regionRaster);
				}
				float[] result = runFromUncompressedShares(shares, configuration, projectID);
				this.rasterIO.writeRaster(outputFile, result);
			}
		}
        // Reached only when a pipeline has finished and its output has been written.
        System.exit(0);
	}

	/**
	 * Turns shares that were read back into a compressed result using efiscenValues and the
	 * already filtered efiscenIDs. Debugger.compareResultsDB walks the region and result arrays
	 * index by index, so both must share one index space.
	 */
	private RasterCompressor.CompressedRasterFloat runFromCompressedShares(RasterCompressor.CompressedRasterInt compressedRegionRaster,
														Map<Integer, RasterCompressor.CompressedRasterFloat> compressedShares,
														Configuration configuration, int projectID){
		RasterCompressor.CompressedRasterFloat compressedResult = Processor.calculateResults(compressedShares, compressedRegionRaster,
				this.efiscenValues, this.rasterIO.getRegionNodata(), this.efiscenIDs);
		if(meminfo) printMemInfo("Compressed results calculated");
		if(debug) Debugger.compareResultsDB(compressedRegionRaster.raster, compressedResult.raster, this.rasterIO.getRegionNodata(), this.reader, configuration, this.efiscenIDs, projectID);
		return  compressedResult;
	}

	/**
	 * Compresses the region raster first because each species raster is compressed against it.
	 * calculateShare adds every species' shares to compressedShares under its id.
	 */
	private Map<Integer, RasterCompressor.CompressedRasterFloat> generateCompressedShares() {
		// compress region raster
		RasterCompressor.CompressedRasterInt compressedRegionRaster = RasterCompressor.compressIntRaster(this.regionRaster, this.rasterIO.getXsize(), this.rasterIO.getYsize(), this.rasterIO.getRegionNodata());
		// This object no longer holds the full-size array, so any later uncompressed step on this
		// instance would throw NullPointerException.
		this.regionRaster = null;

		// calculate shares by species
		Map<Integer, RasterCompressor.CompressedRasterFloat> compressedShares = new HashMap<>();
		for (Integer id : this.speciesRasterNames.keySet()) {
			String filename = this.speciesRasterNames.get(id);
			float[] raster = this.rasterIO.readSpeciesRaster(filename);
			// compress species raster (use compress speciesraster function as it returns a compressed raster)
			RasterCompressor.CompressedRasterFloat compressedSpeciesRaster = RasterCompressor.compressSpeciesRaster(compressedRegionRaster, raster, this.rasterIO.getXsize(), this.rasterIO.getYsize(), 0f);
			Processor.calculateShare(compressedSpeciesRaster, compressedRegionRaster, compressedShares, id, this.rasterIO.getSpeciesNodata(), this.rasterIO.getRegionNodata(), this.efiscenIDs);
			if(meminfo) printMemInfo("Species raster loaded and compressed : " + filename);
		}
		if(debug) Debugger.checkShares(compressedShares, compressedRegionRaster);
		return compressedShares;
	}

	/**
	 * Runs the same loop on the full-size region raster, which stays in place for the caller. Each
	 * call of calculateShare adds one species' shares to the shared map under its id.
	 */
	private Map<Integer, float[]> generateUncompressedShares() {
		// calculate shares by species
		Map<Integer, float[]> shares = new HashMap<>();
		for (Integer id : this.speciesRasterNames.keySet()) {
			String filename = this.speciesRasterNames.get(id);
			float[] raster = this.rasterIO.readSpeciesRaster(filename);
			Processor.calculateShare(this.regionRaster, shares, id, raster, this.rasterIO.getSpeciesNodata(), this.rasterIO.getRegionNodata(), this.efiscenIDs);
			if(meminfo) printMemInfo("Species raster loaded : " + filename);
		}
		if(debug) Debugger.checkShares(shares, this.regionRaster);
		return shares;
	}

	/**
	 * Builds shares exactly as generateCompressedShares does and then computes results from them,
	 * so regionRaster is null once this returns.
	 */
	private RasterCompressor.CompressedRasterFloat runCompressedRasters(Configuration configuration, int projectID) {
		// compress region raster
		RasterCompressor.CompressedRasterInt compressedRegionRaster = RasterCompressor.compressIntRaster(this.regionRaster, this.rasterIO.getXsize(), this.rasterIO.getYsize(), this.rasterIO.getRegionNodata());
		this.regionRaster = null;

		// calculate shares by species
		Map<Integer, RasterCompressor.CompressedRasterFloat> compressedShares = new HashMap<>();
		for (Integer id : this.speciesRasterNames.keySet()) {
			String filename = this.speciesRasterNames.get(id);
			float[] raster = this.rasterIO.readSpeciesRaster(filename);
			// compress species raster (use compress speciesraster function as it returns a compressed raster)
			RasterCompressor.CompressedRasterFloat compressedSpeciesRaster = RasterCompressor.compressSpeciesRaster(compressedRegionRaster, raster, this.rasterIO.getXsize(), this.rasterIO.getYsize(), 0f);
			Processor.calculateShare(compressedSpeciesRaster, compressedRegionRaster, compressedShares, id, this.rasterIO.getSpeciesNodata(), this.rasterIO.getRegionNodata(), this.efiscenIDs);
			if(meminfo) printMemInfo("Species raster loaded and compressed : " + filename);
		}
		if(debug) Debugger.checkShares(compressedShares, compressedRegionRaster);
		RasterCompressor.CompressedRasterFloat compressedResult = Processor.calculateResults(compressedShares, compressedRegionRaster,
				this.efiscenValues, this.rasterIO.getRegionNodata(), this.efiscenIDs);
		if(meminfo) printMemInfo("Compressed results calculated");
		if(debug) Debugger.compareResultsDB(compressedRegionRaster.raster, compressedResult.raster, this.rasterIO.getRegionNodata(), this.reader, configuration, this.efiscenIDs, projectID);
		return compressedResult;
	}

	/**
	 * Shares and results both use the full region raster, and memory is reported after each
	 * species raster and after the results.
	 */
	private float[] runUncompressedRasters(Configuration configuration, int projectID) {
		// calculate shares by species
		Map<Integer, float[]> shares = new HashMap<>();
		for (Integer id : this.speciesRasterNames.keySet()) {
			String filename = this.speciesRasterNames.get(id);
			float[] raster = this.rasterIO.readSpeciesRaster(filename);
			Processor.calculateShare(this.regionRaster, shares, id, raster, this.rasterIO.getSpeciesNodata(), this.rasterIO.getRegionNodata(), this.efiscenIDs);
			if(meminfo) printMemInfo("Species raster loaded : " + filename);
		}

		float[] results = Processor.calculateResults(shares, this.regionRaster, this.efiscenValues,
				this.rasterIO.getRegionNodata(), this.efiscenIDs);
		if(meminfo) printMemInfo("Results calculated");
		if(debug) Debugger.compareResultsDB(this.regionRaster, results, this.rasterIO.getRegionNodata(), this.reader, configuration, this.efiscenIDs, projectID);
		return results;
	}

	private float[] runFromUncompressedShares(Map<Integer, float[]> shares ,Configuration configuration, int projectID) {
		float[] result = Processor.calculateResults(shares, this.regionRaster, this.efiscenValues,
				this.rasterIO.getRegionNodata(), this.efiscenIDs);
		if(meminfo) printMemInfo("Results calculated");
		if(debug) Debugger.compareResultsDB(this.regionRaster, result, this.rasterIO.getRegionNodata(), this.reader, configuration, this.efiscenIDs, projectID);
		return result;
	}

	/**
	 * Figures are decimal megabytes with the remainder dropped: 268435456 bytes of free memory
	 * prints as 268.
	 */
	private void printMemInfo(String message){
		System.out.println(message);
		Runtime runtime = Runtime.getRuntime();
		long freeMemory = runtime.freeMemory() / 1000000;
		System.out.println("free memory " + freeMemory);
		long maxMemory = runtime.maxMemory() / 1000000;
		System.out.println("max memory " + maxMemory);
		long totalMemory = runtime.totalMemory() / 1000000;
		System.out.println("total memory " + totalMemory);
	}
}
