/*
 * Reads and writes rasters through GDAL on one shared grid with 1000 m cells in a single projected
 * coordinate system, so that region, species and share rasters line up cell for cell. init must
 * run first to set the projection and the species-map extent. readRegionRaster then reprojects a
 * region raster, resamples it to 1000 m cells when needed, and records its origin and size.
 * readSpeciesRaster uses those values to cut the matching window out of a species raster. The
 * writers stamp the shared projection, geotransform and xsize/ysize on their output, while the
 * share readers reset xsize/ysize from the bands they load; compressed rasters are expanded row by
 * row into full grids before writing.
 */
package telrelor.gis.io;

import telrelor.gis.core.RasterCompressor;
import telrelor.gis.core.RasterCompressor.CompressedRasterFloat;
import telrelor.gis.core.RasterCompressor.CompressedRasterInt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;

public class RasterIO {
    
    /**
     * Holds two corner points. speciesmapCoords uses all four fields as map corners in metres,
     * while speciesmapDimensions uses only bottomRightX and bottomRightY, as the column and row
     * counts.
     */
    static class Rectangle {
        double topLeftX;
        double topLeftY;
        double bottomRightX;
        double bottomRightY;
    };

    Rectangle speciesmapCoords;
    Rectangle speciesmapDimensions;
    /**
     * GDAL geotransform: [0] and [3] are the top-left x and y, and [1] and [5] are the pixel width
     * and the negative pixel height. init fills it, readRegionRaster overwrites it with the
     * region's transform, and every writer copies it into its output.
     */
    double[] transform;
    int type;
    /**
     * Top-left corner of the region raster in projected metres, set by readRegionRaster;
     * readSpeciesRaster uses it to locate the matching species window.
     */
    private double xposition;
    private double yposition;
    /**
     * Grid width and height in cells. readRegionRaster sets them, both share readers reset them
     * per band, and the writers size new datasets from them.
     */
    private int xsize;
    private int ysize;
    private String coordinateSystem;
    private Driver driver;
    /**
     * Stays 0 until a region raster that defines a nodata value is read; it is also the fallback
     * for speciesNodata.
     */
    private float regionNodata;
    /**
     * Nodata of the last species raster read, 0 before any; both compressed share readers pass it
     * to the compressor.
     */
    private float speciesNodata;
    
    public RasterIO() {
        this.transform = new double[6];
        this.speciesmapCoords = new Rectangle();
        this.speciesmapDimensions = new Rectangle();
        this.regionNodata = 0;
    }

    /**
     * Needs readRegionRaster to have run, because the window origin and size come from xposition,
     * yposition, xsize and ysize. Returns null if the file cannot be opened; otherwise the values
     * are read as float whatever the band's type.
     */
    public float[] readSpeciesRaster(String filename) {
        Dataset dataset = gdal.Open(filename, gdalconst.GA_ReadOnly);
        if (dataset == null) {
            System.err.println("could not load raster " + filename);
            return null;
        }
        Band rasterband = dataset.GetRasterBand(1);
        driver = dataset.GetDriver();
        // find correct position to read raster
        double[] trns = dataset.GetGeoTransform();
        double[] trnsInv = new double[6];
        // The inverse transform maps projected coordinates to pixel column and row of this species
        // raster.
        gdal.InvGeoTransform(trns, trnsInv);

        // Only the offset and scale terms are used, and the casts truncate. With the init grid
        // (origin 2635000, 1000 m), the inverse has [0] = -2635 and [1] = 0.001, so a region
        // origin x of 2700000 gives column -2635 + 2700 = 65.
        int posx = (int)(trnsInv[0] + xposition * trnsInv[1]);
        int posy = (int)(trnsInv[3] + yposition * trnsInv[5]);

        float[] data = new float[xsize * ysize];
        // Reads an xsize by ysize window starting at that pixel, so the returned array lines up
        // cell for cell with the region array.
        rasterband.ReadRaster(posx, posy, xsize, ysize, gdalconst.GDT_Float32, data);

        // speciesNodata is the band's own nodata, or the region raster's when the band has none.
        Double[] r = new Double[1];
        rasterband.GetNoDataValue(r);
        this.type = rasterband.GetRasterDataType();
        this.speciesNodata = r[0] != null ? r[0].floatValue() : regionNodata;

        // Sum of all non-nodata cells; it is only logged, as a quick consistency check between
        // runs.
        double checksum = 0.0;
        for (int jj = 0; jj < xsize * ysize; jj++) {
            if (data[jj] != speciesNodata) {
                checksum += data[jj];
            }
        }
        System.out.println("speciesraster read " + filename + " checksum " + checksum + " NoData " + speciesNodata);
        dataset.delete();
        return data;
    }

    public float getRegionNodata() {
        return this.regionNodata;
    }

    public float getSpeciesNodata() {
        return this.speciesNodata;
    }

    /**
     * Requires init first, for the target projection and the species-map extent. Returns null when
     * the file cannot be opened or reprojected; otherwise returns the cell codes row by row and
     * adds each code divided by 1000 to outISOs.
     */
    public int[] readRegionRaster(String filename, Set<Integer> outISOs) {
        Dataset source = gdal.Open(filename, gdalconst.GA_ReadOnly);
        if (source == null) {
            System.err.println("could not load raster " + filename);
            return null;
        }
        
        // Builds a virtual dataset reprojected into coordinateSystem with nearest-neighbour
        // sampling, so integer region codes are copied rather than blended.
        Dataset ds = gdal.AutoCreateWarpedVRT(source, null, this.coordinateSystem, gdalconst.GRA_NearestNeighbour);
        if (ds == null) {
            System.err.println("could not convert coordinate system for " + filename);
            source.delete();
            return null;
        }
        
        Band rasterband = ds.GetRasterBand(1);        
        driver = ds.GetDriver();
        // Replaces the transform set by init with the reprojected raster's own, so its origin
        // becomes the origin of every later output.
        ds.GetGeoTransform(transform);
        
        this.xposition = transform[0];
        this.yposition = transform[3];

        int xsizet = rasterband.GetXSize();
        int ysizet = rasterband.GetYSize();
        int[] data = null;

        // check resolution of raster
        if ((int)transform[1] == 1000 && (int)transform[5] == -1000) {
            // Taken when the cells are already 1000 m. The casts truncate, so a pixel width of
            // 1000.4 also counts as 1000 and is read without resampling.
            this.xsize = xsizet;
            this.ysize = ysizet;
            data = new int[xsizet * ysizet];
            rasterband.ReadRaster(0, 0, xsizet, ysizet, gdalconst.GDT_Int32, data);
        } else {
            // Projected bottom-right corner of the reprojected region.
            double bottomRightX = transform[0] + xsizet*transform[1];
            double bottomRightY = transform[3] + ysizet*transform[5];

            // ratio of original extent to speciesmap extent
            double xExtentRatio = (bottomRightX - xposition) / (speciesmapCoords.bottomRightX - speciesmapCoords.topLeftX);
            double yExtentRatio = (bottomRightY - yposition) / (speciesmapCoords.bottomRightY - speciesmapCoords.topLeftY);
            // ratio of original raster size to speciesmap size
            double xSizeRatio = xsizet / speciesmapDimensions.bottomRightX;
            double ySizeRatio = ysizet / speciesmapDimensions.bottomRightY;
            // new raster size with output resolution
            this.xsize = (int)(xsizet * (1 /xSizeRatio / (1 / xExtentRatio)));
            this.ysize = (int)(ysizet * (1 / ySizeRatio / (1 / yExtentRatio)));
            // The size formula above reduces to the extent ratio times the species-map cell count,
            // which is the region extent divided by 1000 m, truncated. For example, a region
            // 125000 m wide gives 125000 / 3847000 * 3847 = 125 columns, whatever its input cell
            // size.
            data = new int[xsize * ysize];
            // This overload has GDAL resample the full xsizet by ysizet raster into the xsize by
            // ysize buffer.
            rasterband.ReadRaster(0, 0, xsizet, ysizet, xsize, ysize, gdalconst.GDT_Int32, data);
            
            // The resampled window covers the same extent, so the origin stays.
            transform[1] = 1000;
            transform[5] = -1000;
        }

        // handle no data value
        Double[] r = new Double[1];
        // When the band defines no nodata value, the previous regionNodata is kept (0 initially)
        // and the file name is only logged.
        rasterband.GetNoDataValue(r);
        if (r[0] != null) {
            this.regionNodata = r[0].floatValue();
        } else {
            System.err.println("no value null " + filename);
        }

        // The reprojected view is closed before the source dataset it reads from.
        ds.delete();
        source.delete();
        System.out.println("regionraster read " + filename);
        
        // Every cell, nodata cells included, contributes its code divided by 1000 using integer
        // division. For example, 276012 gives 276, and repeated values collapse in the set.
        for (int i : data) {
            outISOs.add(i / 1000);
        }
        return data;
    }

    /**
     * Must run before readRegionRaster. It sets the target projection as WKT, a top-left origin
     * with 1000 m cells, and a species-map size of 3847 by 4032 cells.
     */
    public void init() {
        this.coordinateSystem = "PROJCS[\"ETRS_1989_LAEA\",GEOGCS[\"GCS_ETRS_1989\",DATUM["
                + "\"European_Terrestrial_Reference_System_1989\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],"
                + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Lambert_Azimuthal_Equal_Area\"],"
                + "PARAMETER[\"False_Easting\",4321000.0],PARAMETER[\"False_Northing\",3210000.0],PARAMETER[\"longitude_of_center\","
                + "10.0],PARAMETER[\"latitude_of_center\",52.0],UNIT[\"Meter\",1.0]]";

        // outsize of speciesraster
        double sizex = 3847;
        double sizey = 4032;
        
        this.transform[0] = 2635000; // topleft x
        this.transform[3] = 5417000; // topleft y
        this.transform[1] = 1000;    // pixel width
        this.transform[5] = -1000;   // pixel height

        this.speciesmapDimensions.bottomRightX = sizex;
        this.speciesmapDimensions.bottomRightY = sizey;

        this.speciesmapCoords.topLeftX = transform[0];
        this.speciesmapCoords.topLeftY = transform[3];
        // Bottom-right corner derived from cell count and pixel size: 2635000 + 3847 * 1000 =
        // 6482000, and 5417000 + 4032 * -1000 = 1385000.
        this.speciesmapCoords.bottomRightX = transform[0] + (sizex * transform[1]);
        this.speciesmapCoords.bottomRightY = transform[3] + (sizey * transform[5]);
    }

    /**
     * Writes one Float32 band of xsize by ysize cells with the shared projection and transform, so
     * raster must hold at least xsize * ysize values row by row. A name with no dot anywhere in
     * the path gets .tif appended. Only a failed create returns early; later failures are just
     * logged.
     */
    public void writeRaster(String filename, float[] raster) {
        String format = "GTiff";
        this.driver = gdal.GetDriverByName(format);
        if (!filename.contains(".")) filename += ".tif";
        Dataset ds = this.driver.Create(filename, this.xsize, this.ysize, 1, gdalconst.GDT_Float32);
        if (ds == null) {
            System.err.println("cannot create file " + filename);
            return;
        }

        int result = ds.SetProjection(this.coordinateSystem);
        if (result != gdalconst.CE_None) System.err.println("set projection failed " + filename);
        result = ds.SetGeoTransform(this.transform);
        if (result != gdalconst.CE_None) System.err.println("set geotransform failed " + filename);
        
        Band band = ds.GetRasterBand(1);
        // Cells equal to 0 are marked as nodata in the written file.
        band.SetNoDataValue(0.0);                        
        result = band.WriteRaster(0, 0, xsize, ysize, gdalconst.GDT_Float32, raster);
        if (result != gdalconst.CE_None) 
            System.err.println("write failed " + filename);
        else
            System.out.println("raster written " + filename);
        
        if (result != gdalconst.CE_None) System.err.println("compute statistics failed " + filename);
        
        ds.delete();
        if (gdal.GetLastErrorMsg() != null) System.err.println(gdal.GetLastErrorMsg());
    }

    /** 
     * Writes shares multiband raster
    */
    public void writeRasterMultiBand(String filename, Map<Integer, float[]> shares) {
        // Writes one Float32 band per map entry, in the map's key iteration order. Each band's ID
        // metadata holds its key, so readers recover keys from the metadata, not from band
        // position. Each array must hold at least xsize * ysize values.
        String format = "GTiff";
        this.driver = gdal.GetDriverByName(format);
        if (!filename.contains(".")) filename += ".tif";
        
        // create multiband raster
        int nbands = shares.size();
        Dataset ds = this.driver.Create(filename, this.xsize, this.ysize, nbands, gdalconst.GDT_Float32);
        if (ds == null) {
            System.err.println("could not create file " + filename);
            return;
        }

        int result = ds.SetProjection(this.coordinateSystem);
        if (result != gdalconst.CE_None) System.err.println("set projection failed");
        
        result = ds.SetGeoTransform(this.transform);
        if (result != gdalconst.CE_None) System.err.println("set geotransform failed");
        
        // write shares (one species) into bands
        int bandno = 1;      
        for (Integer shareno : shares.keySet()) {
            Band band = ds.GetRasterBand(bandno);
            // Nodata here is the region's value, unlike the 0 used by the other writers.
            band.SetNoDataValue(this.regionNodata);
            band.SetMetadataItem("ID", shareno.toString());                                                       
            result = band.WriteRaster(0, 0, this.xsize, this.ysize, shares.get(shareno));
            if (result != gdalconst.CE_None) System.err.println("write failed share id " + shareno);
            // Approximate statistics are computed and kept with the band; the four output arrays
            // are discarded.
            band.ComputeStatistics(true, new double[1], new double[1], new double[1], new double[1]);     
            bandno++;            
        }

        System.out.println("shares written " + filename);                        
        ds.delete();
        if (gdal.GetLastErrorMsg() != null) System.err.println(gdal.GetLastErrorMsg());
    }

    /** 
     * Reads shares multiband raster
    */
    public void readSharesMultiBand(String filename, Map<Integer, float[]> out) {
        // Fills out with one float array per band, keyed by the band's integer ID metadata. Bands
        // without an ID are skipped with a message, a non-numeric ID makes parseInt throw
        // NumberFormatException, and a repeated ID replaces the earlier band. A file that cannot
        // be opened leaves out unchanged.
        Dataset dataset = gdal.Open(filename, gdalconst.GA_ReadOnly);
        if (dataset == null) {
            System.err.println("could not load raster " + filename);
            return;
        }

        for (int i = 1; i <= dataset.GetRasterCount(); i++) {
            Band rasterband = dataset.GetRasterBand(i);
            String metadata = rasterband.GetMetadataItem("ID");            
            if (metadata == null) {
                System.err.println("band " + i + ": could not load metadata " + filename);
                continue;
            }
        
            int id = Integer.parseInt(metadata);            
            // Resets xsize and ysize to this band's size, so later writers use the dimensions of
            // the last band read.
            this.xsize = rasterband.GetXSize();
            this.ysize = rasterband.GetYSize();
            float[] shares = new float[xsize * ysize];

            // read raster band as float
            rasterband.ReadRaster(0, 0, this.xsize, this.ysize, shares);
            out.put(id, shares);                                         
        }
                
        System.out.println("shares read " + filename);
        dataset.delete();
    }

    /** 
     * Read compressed shares
    */
    public boolean readCompressedSharesMultiBand(String filename, CompressedRasterInt region, Map<Integer, CompressedRasterFloat> out) {
        // Works like readSharesMultiBand but compresses each band against the region mask as soon
        // as it is read, so only one full band is held at a time. Returns false only when the file
        // cannot be opened.
        Dataset dataset = gdal.Open(filename, gdalconst.GA_ReadOnly);
        if (dataset == null) {
            System.err.println("could not load raster " + filename);
            return false;
        }
                
        for (int i = 1; i <= dataset.GetRasterCount(); i++) {
            Band rasterband = dataset.GetRasterBand(i);
            String metadata = rasterband.GetMetadataItem("ID");            
            if (metadata == null) {
                System.err.println("band " + i + ": could not load metadata " + filename);
                continue;
            }
        
            int id = Integer.parseInt(metadata);            
            this.xsize = rasterband.GetXSize();
            this.ysize = rasterband.GetYSize();
            float[] shares = new float[xsize * ysize];

            // read raster band as float; compressed with the region raster's width and height
            rasterband.ReadRaster(0, 0, this.xsize, this.ysize, shares);
            
            // speciesNodata comes from the last readSpeciesRaster call, or is 0 if there was none.
            CompressedRasterFloat compressedshares = RasterCompressor.compressSpeciesRaster(region, shares, region.width, region.height, speciesNodata);
            out.put(id, compressedshares);                               
        }
        
        System.out.println("shares read " + filename);
        dataset.delete();
        return true;
    }

    /** 
     * Read compressed multi band raster
    */
    public void readCompressedMultiBand(String filename, CompressedRasterInt region, Map<Integer, CompressedRasterFloat> shares) {
        // Reads every band uncompressed first and then compresses each one, so all full bands sit
        // in memory together. A file that cannot be opened leaves shares unchanged; entries keep
        // their band ID keys.
        Map<Integer, float[]> out = new HashMap<Integer, float[]>();
        readSharesMultiBand(filename, out);

        for (Integer key : out.keySet()) {
            float[] raster = out.get(key);           
            CompressedRasterFloat share = RasterCompressor.compressSpeciesRaster(region, raster, region.width, region.height, speciesNodata);
            shares.put(key, share);
        }
    }

    public int getXsize() {
        // Changed by readRegionRaster and by both share readers, so the value depends on which was
        // called last.
        return this.xsize;
    }

    public int getYsize() {
        return this.ysize;
    }

    /**
     * Writes shares multiband raster
     */
    public void writeCompressedRasterMultiBand(String filename, Map<Integer, CompressedRasterFloat> shares) {
        // Expands each compressed share to a full grid and writes it as one band with its ID in
        // metadata. The dataset is xsize by ysize, but each band is written at the compressed
        // raster's own width and height, so those must fit within it.
        String format = "GTiff";
        this.driver = gdal.GetDriverByName(format);
        if (!filename.contains(".")) filename += ".tif";
        
        int nbands = shares.size();
        Dataset ds = this.driver.Create(filename, this.xsize, this.ysize, nbands, gdalconst.GDT_Float32);
        if (ds == null) {
            System.err.println("could not create file " + filename);
            return;
        }

        int result = ds.SetProjection(this.coordinateSystem);
        if (result != gdalconst.CE_None) System.err.println("set projection failed");
        
        result = ds.SetGeoTransform(this.transform);
        if (result != gdalconst.CE_None) System.err.println("set geotransform failed");
        
        int bandno = 1;      
        for (Integer shareno : shares.keySet()) {
            Band band = ds.GetRasterBand(bandno);
            // Cells outside the stored runs are filled with 0 below, which this setting marks as
            // nodata.
            band.SetNoDataValue(0.0);
            band.SetMetadataItem("ID", shareno.toString());                                                       

            CompressedRasterFloat compressedRaster = shares.get(shareno);
            float[] uncompressedData = new float[compressedRaster.width*compressedRaster.height];
            
            // Each row keeps one run of valid columns, starting at starts[row] and lengths[row]
            // cells long, and raster packs the runs of all rows back to back, so index advances
            // only inside a run. For example, with width 4, row 0 start 1 length 2 and row 1 start
            // 0 length 1, raster[0] and raster[1] fill cells 1 and 2, and raster[2] fills cell 4.
            int index = 0;
            for (int row = 0; row < compressedRaster.height; row++) {
                for (int col = 0; col < compressedRaster.width; col++) {
                    int ind = row * compressedRaster.width + col;
                    
                    if (col >= compressedRaster.starts[row] && col < compressedRaster.starts[row] + compressedRaster.lengths[row]) {
                        float val = compressedRaster.raster[index];
                        uncompressedData[ind] = val;                        
                        index++; // next value
                    } else {
                        // no data value
                        uncompressedData[ind] = 0;
                    }                    
                }
            }

            result = band.WriteRaster(0, 0, compressedRaster.width, compressedRaster.height, uncompressedData);
            if (result != gdalconst.CE_None) System.err.println("write failed share id " + shareno);
            band.ComputeStatistics(true, new double[1], new double[1], new double[1], new double[1]);     
            bandno++;            
        }

        System.out.println("shares written " + filename);                        
        ds.delete();
        if (gdal.GetLastErrorMsg() != null) System.err.println(gdal.GetLastErrorMsg());
    }

    /**
     * Writes compressed float raster
     */
    public void writeCompressedRasterFloat(String filename, CompressedRasterFloat compressedRaster) {
        // Expands one compressed float raster into a single band. The buffer is width * height
        // long but the write covers xsize by ysize, so the two sizes must agree.
        String format = "GTiff";
        this.driver = gdal.GetDriverByName(format);
        if (!filename.contains(".")) filename += ".tif";
        Dataset ds = this.driver.Create(filename, this.xsize, this.ysize, 1, gdalconst.GDT_Float32);
        if (ds == null) {
            System.err.println("cannot create file " + filename);
            return;
        }

        int result = ds.SetProjection(this.coordinateSystem);
        if (result != gdalconst.CE_None) System.err.println("set projection failed " + filename);
        result = ds.SetGeoTransform(this.transform);
        if (result != gdalconst.CE_None) System.err.println("set geotransform failed " + filename);
        
        Band band = ds.GetRasterBand(1);
        band.SetNoDataValue(0.0);
        
        float[] uncompressedData = new float[compressedRaster.width*compressedRaster.height];
            
        // Same run expansion as in writeCompressedRasterMultiBand: index walks raster only through
        // in-run cells, and every other cell stays 0, the band's nodata.
        int index = 0;
        for (int row = 0; row < compressedRaster.height; row++) {
            for (int col = 0; col < compressedRaster.width; col++) {
                int ind = row * compressedRaster.width + col;
                
                if (col >= compressedRaster.starts[row] && col < compressedRaster.starts[row] + compressedRaster.lengths[row]) {
                    float val = compressedRaster.raster[index];
                    uncompressedData[ind] = val;                        
                    index++; // next value
                } else {
                    // no data value
                    uncompressedData[ind] = 0;
                }                    
            }
        }

        result = band.WriteRaster(0, 0, this.xsize, this.ysize, gdalconst.GDT_Float32, uncompressedData);
        if (result != gdalconst.CE_None) 
            System.err.println("write failed " + filename);
        else
            System.out.println("raster written " + filename);
        
        if (result != gdalconst.CE_None) System.err.println("compute statistics failed " + filename);
        
        ds.delete();
        if (gdal.GetLastErrorMsg() != null) System.err.println(gdal.GetLastErrorMsg());
    }

    /**
     * Writes compressed integer raster
     */
    public void writeCompressedRasterInt(String filename, CompressedRasterInt compressedRaster) {
        // Integer counterpart of writeCompressedRasterFloat, writing an Int32 band. The compressed
        // width and height must equal xsize and ysize for the same reason.
        String format = "GTiff";
        this.driver = gdal.GetDriverByName(format);
        if (!filename.contains(".")) filename += ".tif";
        Dataset ds = this.driver.Create(filename, this.xsize, this.ysize, 1, gdalconst.GDT_Int32);
        if (ds == null) {
            System.err.println("cannot create file " + filename);
            return;
        }

        int result = ds.SetProjection(this.coordinateSystem);
        if (result != gdalconst.CE_None) System.err.println("set projection failed " + filename);
        result = ds.SetGeoTransform(this.transform);
        if (result != gdalconst.CE_None) System.err.println("set geotransform failed " + filename);
        
        Band band = ds.GetRasterBand(1);
        band.SetNoDataValue(0.0);
        
        int[] uncompressedData = new int[compressedRaster.width*compressedRaster.height];
            
        // Same row-run expansion, copying int values; cells outside each row's run become 0.
        int index = 0;
        for (int row = 0; row < compressedRaster.height; row++) {
            for (int col = 0; col < compressedRaster.width; col++) {
                int ind = row * compressedRaster.width + col;
                
                if (col >= compressedRaster.starts[row] && col < compressedRaster.starts[row] + compressedRaster.lengths[row]) {
                    int val = compressedRaster.raster[index];
                    uncompressedData[ind] = val;                        
                    index++; // next value
                } else {
                    // no data value
                    uncompressedData[ind] = 0;
                }                    
            }
        }

        result = band.WriteRaster(0, 0, this.xsize, this.ysize, gdalconst.GDT_Int32, uncompressedData);
        if (result != gdalconst.CE_None) 
            System.err.println("write failed " + filename);
        else
            System.out.println("raster written " + filename);
        
        if (result != gdalconst.CE_None) System.err.println("compute statistics failed " + filename);
        
        ds.delete();
        if (gdal.GetLastErrorMsg() != null) System.err.println(gdal.GetLastErrorMsg());
    }

}
