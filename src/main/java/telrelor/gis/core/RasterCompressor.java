package telrelor.gis.core;

/**
 * Shrinks rasters row by row to the span between the first and last valid pixel, storing the spans
 * back to back.
 */
public class RasterCompressor {
    /**
     * raster holds the kept spans; starts[p] is the first kept column of row p and lengths[p] its
     * count. width and height describe the full grid. Arrays are stored by reference. Pixel (p, c)
     * sits at the sum of lengths before row p plus c - starts[p].
     */
    public static class CompressedRasterInt {
        public final int[] raster; 
        public final int[] starts; 
        public final int[] lengths;
        public final int width;
        public final int height;

        public CompressedRasterInt(int[] raster, int[] starts, int[] lengths, int width, int height) {
            this.raster = raster;
            this.starts = starts;
            this.lengths = lengths;
            this.width = width;
            this.height = height;
        }
    }

    public static class CompressedRasterFloat {
        public final float[] raster; 
        public final int[] starts; 
        public final int[] lengths;
        public final int width;
        public final int height;
        
        public CompressedRasterFloat(float[] raster, int[] starts, int[] lengths, int width, int height) {
            this.raster = raster;
            this.starts = starts;
            this.lengths = lengths;
            this.width = width;
            this.height = height;
        }
    }
    
    public static CompressedRasterInt compressIntRaster(int[] raster, int width, int height, float nodata){
        int[] startingPoints = new int[height];
        int[] lineLengths = new int[height];
        
        // This loop finds the starting point on each line that has valid data and the length of the line of valid data
        for(int p = 0;p<height;p++){
            boolean started = false; // if the line has started
            int lastLocation = 0; // will be used to find the length of the valid line of data
            
            for(int i = 0;i<width;i++){
                // Nodata pixels between the first and last valid ones stay in the span. Example:
                // width 6, row [nd,5,nd,7,nd,nd] gives start 1, length 3 and keeps 5, nd, 7. A row
                // with no valid pixel gets start 0 and length 1.
                if(!started && raster[p*width+i] != nodata){ // If we have not started the line and find a valid data point, update the initial values
                    startingPoints[p] = i; 
                    started = true; // we have started the line
                }
                
                if(raster[p*width+i] != nodata){ // If we find another valid value, save it to last location
                    lastLocation = i;
                }
            }
            lineLengths[p] = (lastLocation-startingPoints[p])+1; // find the length of the full line of valid values
        }
        
        // Count the total elements of valid data in the raster
        int total = 0;
        for(int i = 0;i<height;i++){
            total = total+lineLengths[i];
        }
        
        int[] newdata = new int[total]; // new int array that will just hold valid data
        int index = 0; // position counter
        
        for(int p = 0;p<height;p++){ // loop over all rows
            int start = startingPoints[p]; // starting location for valid data
            int end = startingPoints[p] + lineLengths[p]; // ending location for valid data
            for(int i = start;i<end;i++){ // loop from the starting to ending point
                newdata[index] = raster[p*width+i]; // copy the data over to the new int array
                index++; // update index
            }
        }
        return new CompressedRasterInt(newdata, startingPoints, lineLengths, width, height); //return new int raster
    }
    
    /**
     * Cuts the species raster along the region's spans, so index i here matches region.raster[i];
     * width and height must be the region's.
     */
    public static CompressedRasterFloat compressSpeciesRaster(CompressedRasterInt region, float[] raster, int width, int height, float nodata){
        int[] startingPoints = region.starts;
        int[] lineLengths = region.lengths;
        
        
        float[] data = new float[region.raster.length]; // new float array that will just hold valid data
        int index = 0; // position counter
        
        for(int p = 0;p<height;p++){ // loop over all rows
            for(int i = region.starts[p];i<region.starts[p]+region.lengths[p];i++){ // loop from the starting to ending point
                data[index] = raster[p*width+i]; // copy the data over to the new float array
                index++; // update index
            }
        }
        return new CompressedRasterFloat(data, startingPoints, lineLengths, width, height); //return new float raster
    }
}
