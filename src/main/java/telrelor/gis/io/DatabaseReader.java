/*
 * Queries the database through a single Reader created in the constructor and used by every
 * method. getSpeciesMappings reads table gismapping and then gisspeciesmap to fill two
 * caller-supplied maps: one from region code to species id to species map ids, and one from
 * species map id to raster file path. getEfiscenVariables resolves one simulation per country from
 * table simulation, reads a value table for one step, and looks up each row's matrix to sum values
 * by country-divider key and species. getEfiscenVariable sums one value across the matrices
 * matching a single country, species and divider. Query failures are printed to stderr and turned
 * into false, null or -1 rather than thrown.
 */
package telrelor.gis.io;

import efi.efiscen.database.DatabaseComponentsException;
import efi.efiscen.database.DriverType;
import efi.efiscen.database.Reader;

import telrelor.gis.core.SpeciesMapping;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseReader  {
    Reader reader;
    
    public DatabaseReader(String addr, String usr, String pass, 
            DriverType driverType) throws DatabaseComponentsException{
            
            reader = new Reader(addr,usr,pass,driverType);
    }
    
    /**
     * Both maps are output parameters filled in place. efiscenIDs is only written after all
     * queries succeed and at least one raster name was found. outSpeciesRasters may already hold
     * entries when a later gisspeciesmap query fails and false is returned.
     */
    public boolean getSpeciesMappings(Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs, 
            int mappingID, Map<Integer, String>  outSpeciesRasters, String folder) {
        Map<Integer, List<SpeciesMapping>> mappings = new HashMap<>();
        List<Integer> speciesMapIDs = new LinkedList<>();
        Set<String> columns = new HashSet<>();
        columns.add("efiscenspecies_id");
        columns.add("divider");
        columns.add("speciesmap_id");
        Map<String,String> where = new HashMap<>();
        where.put("mapping_id", ""+mappingID);
        Set<Map<String,String>> results;
        try{
            results = reader.getVariables("gismapping", columns, where);
        } catch(SQLException ex) {
            System.err.println("Species mapping retrieval failed");
            return false;
        }
        int isoreg=0;
        for(Map<String,String> row:results) {
            int efiscenSpeciesID = Integer.parseInt(row.get("efiscenspecies_id"));
            int speciesMapID = Integer.parseInt(row.get("speciesmap_id"));
            // The divider column of gismapping holds the region code, country*1000+region.
            isoreg = Integer.parseInt(row.get("divider"));
            
            // This is a list, not a set, so a species map id that appears in several gismapping
            // rows is queried once per row; the repeated put into outSpeciesRasters just
            // overwrites the same key.
            speciesMapIDs.add(speciesMapID);
            SpeciesMapping mapping = new SpeciesMapping(efiscenSpeciesID, speciesMapID);
            List<SpeciesMapping> list = mappings.get(isoreg);
            if(list==null) {
                list = new LinkedList<>();
                mappings.put(isoreg, list);
            }
            list.add(mapping);
        }
        System.out.println("Querying table gisspeciesmap");
        for(Integer smid : speciesMapIDs) {
            Set<String> cols = new HashSet<>();
            cols.add("raster_filename");
            Map<String,String> wh = new HashMap<>();
            wh.put("id", ""+smid);
            Set<Map<String,String>> res;
            try{
                res = reader.getVariables("gisspeciesmap", cols, wh);
            } catch(SQLException ex) {
                System.err.println("Species mappings retrieval failed");
                return false;
            }
            for(Map<String,String> row:res) {
                int id = Integer.parseInt(row.get("id"));
                String filename = row.get("raster_filename");
                // The path joins folder and file name with the platform separator, e.g. folder
                // "maps" and "oak.tif" give "maps/oak.tif" on Unix.
                outSpeciesRasters.put(id, folder+File.separator+filename);
            }
        }
        if(outSpeciesRasters.isEmpty()) {
            System.err.println("No species map names found from table gisspeciesmap");
            return false;
        } 
        processMappings(mappings, efiscenIDs);
        return true;
    }
    
    /**
     * Replaces each region's entry in efiscenIDs with a fresh map, so entries from earlier calls
     * for the same region are overwritten, not merged. Rows (5001, species 2, map 7) and (5001,
     * species 2, map 9) give {5001: {2: {7, 9}}}.
     */
    private void processMappings(Map<Integer, List<SpeciesMapping>> mappings, 
            Map<Integer, Map<Integer, Set<Integer>>> efiscenIDs) {
        for(Integer isoreg : mappings.keySet()) {
            List<SpeciesMapping> list = mappings.get(isoreg);
            Map<Integer, Set<Integer>> eID = new HashMap<>();
            efiscenIDs.put(isoreg, eID);
            for(SpeciesMapping mapping : list) {
                int mapid = mapping.getSpeciesMapID();
                Set<Integer> efs = eID.get(mapping.getEfiscenSpeciesID());
                if(efs==null) efs=new HashSet<>();
                efs.add(mapid);
                eID.put(mapping.getEfiscenSpeciesID(),efs);
            }
        }
    }
    
    /**
     * Sums valueColumn per species for one step, keyed by country and divider. Countries without a
     * matching simulation, and rows whose matrix is missing, are left out. Returns null if any
     * query fails.
     */
    public Map<Integer, Map<Integer,Float>> getEfiscenVariables(
        int projectID, int scenarioID, 
        Set<Integer> cisos, int step,
         String table, String valueColumn, 
        String dividerColumn) {

        Map<Integer, Map<Integer,Float>> values = new HashMap<>();
        
        // get corresponding simulation IDs
        Map<Integer,Integer> simulationIDs = getSimulations(cisos, scenarioID, projectID);
        // Null from getSimulations means a simulation query failed. Countries without a simulation
        // are simply missing from the map and are skipped by the loop.
        if(simulationIDs==null) return null;
        for(int ciso : simulationIDs.keySet()) {
            int simulationID = simulationIDs.get(ciso);
            Set<String> cols = new HashSet<>();
            cols.add(valueColumn);
            cols.add("matrix_id");
            
            Map<String,String> where = new HashMap<>();
            where.put("simulation_id", simulationID+"");
            where.put("step", step+"");
            Set<Map<String,String>> results;
            try{
                results = reader.getVariables(table, cols, where);
            } catch(SQLException ex) {
                System.err.println("Efiscen variable retrieval failed");
                return null;
            }
            for(Map<String,String> row : results) {
                Integer matrixID = Integer.parseInt(row.get("matrix_id"));
                // One matrix query runs per result row; null means that query failed, and
                // everything summed so far is discarded.
                Map<String, Integer> matrixData = getSpecies(matrixID, dividerColumn);
                if(matrixData==null) return null;
                // A row whose matrix is missing cannot be placed, so it is left out.
                if(matrixData.isEmpty()) continue;
                Integer specID = matrixData.get("sp");
                Integer divID = matrixData.get(dividerColumn);
                Float vol = Float.parseFloat(row.get(valueColumn));
                // key combines country and divider value
                int id=ciso*1000+divID;
                // Country 12 with divider value 3 gives key 12003; keys stay distinct per pair
                // only while divider values are between 0 and 999.
                Map<Integer,Float> vols = values.get(id);
                if(vols==null) {
                    vols = new HashMap<>();
                    values.put(id, vols);
                }
                // Rows with the same key and species are added together, e.g. 1.5 and 2.0 become
                // 3.5.
                Float existing = vols.get(specID);
                if(existing==null) {
                    vols.put(specID, vol);
                } else {
                    vols.put(specID, existing+vol);
                }
            }
        }
        return values;
    } 
    
    
    /**
     * Returns the species and divider value of one matrix row under the keys "sp" and
     * dividerColumn. It returns an empty map when no row matches and null when the query fails; a
     * non-empty result always holds both keys. If several rows match, the last one iterated wins.
     */
    private Map<String, Integer> getSpecies(Integer matrixID, String dividerColumn) {
        Map<String, Integer> result = new HashMap<>();
        Set<String> cols = new HashSet<>();
        cols.add("species_id");
        cols.add(dividerColumn);
        Map<String,String> where = new HashMap<>();
        where.put("id", matrixID+"");
        Set<Map<String,String>> results;
        try{
            results = reader.getVariables("matrix", cols, where);
        } catch(SQLException ex) {
            System.err.println("Efiscen variable retrieval failed");
            return null;
        }
        for(Map<String,String> row : results) {
            result.put("sp", Integer.parseInt(row.get("species_id")));
            result.put(dividerColumn, Integer.parseInt(row.get(dividerColumn)));
        }
        return result;
    }

    /**
     * Runs one query per country. A country with no matching simulation gets no entry, and if
     * several rows match, the last one iterated is kept. Any failed query returns null, even if
     * earlier countries succeeded.
     */
    private Map<Integer, Integer> getSimulations(Set<Integer> cisos
            , int scenarioID, int projectID) {
        Map<Integer,Integer> simulationIDs = new HashMap<>();
        for(int ciso : cisos) {
            Set<String> cols = new HashSet<>();
            cols.add("id");
            Map<String,String> where = new HashMap<>();
            where.put("country_id", ciso+"");
            where.put("project_id", projectID+"");
            where.put("scenario_id", scenarioID+"");
            Set<Map<String,String>> results = null;
            try {
                results = reader.getVariables("simulation", cols, where);
            } catch (SQLException ex) {
                System.err.println("Retrieving simulations failed");
                return null;
            }
            for(Map<String,String> row:results) {
                simulationIDs.put(ciso, Integer.parseInt(row.get("id")));
            }
        }
        return simulationIDs;
    }

    private int getSimulation(int ciso
            , int scenarioID, int projectID) {
        // Stays -1 when no simulation matches or the query fails.
        int simulationID=-1;
            Set<String> cols = new HashSet<>();
            cols.add("id");
            Map<String,String> where = new HashMap<>();
            where.put("country_id", ciso+"");
            where.put("project_id", projectID+"");
            where.put("scenario_id", scenarioID+"");
            Set<Map<String,String>> results = null;
            try {
                results = reader.getVariables("simulation", cols, where);
            } catch (SQLException ex) {
                System.err.println("Retrieving simulations failed");
                return simulationID;
            }
            for(Map<String,String> row:results) {
                simulationID = Integer.parseInt(row.get("id"));
            }
        return simulationID;
    }
    
    public Float getEfiscenVariable(int ciso, int sid, int step,
        String table, String valueColumn, 
        String dividerColumn, int divider, int species, int projectID) {
        // The sid argument is passed as the scenario id. A simulation id of -1 is still used in
        // the value queries below.
        int simulationID = getSimulation(ciso, sid, projectID);
        // getMatrix returns null both on failure and when no matrix matches, so both cases yield 0
        // rather than null.
        Set<Map<String,String>> matrices = getMatrix(ciso, species,dividerColumn,divider);
        Float result = 0f;
        if(matrices!=null) {
        for(Map<String,String> map : matrices) {
            Map<String,String> where = new HashMap<>();
            int matrixID = Integer.parseInt(map.get("id"));
            where.put("simulation_id", simulationID+"");
            where.put("step", step+"");
            where.put("matrix_id", matrixID+"");
            try{
                // Values of every matching matrix are summed. Null is returned only when one of
                // these value queries fails, which drops the partial sum.
                result += reader.getVariableFloat(table, valueColumn, where);
            } catch(SQLException ex) {
                System.err.println("efiscen variable retrieval failed");
                return null;
            }
        }
            return result;
        } else return 0f;
    }
    /**
     * Finds the ids of matrices matching country, species and the value of the given divider
     * column; an empty result is turned into null, so callers cannot tell it apart from a failed
     * query.
     */
    private Set<Map<String,String>> getMatrix(int ciso,int sp, 
            String dividerColumn, int divider) {
        Map<String,String> where = new HashMap<>();
        where.put("country_id", ciso+"");
        where.put("species_id", sp+"");
        where.put(dividerColumn, divider+"");
        Set<String> cols = new HashSet<>();
        cols.add("id");
        Set<Map<String,String>> results;
        try{
            results = reader.getVariables("matrix", cols, where);
        } catch(SQLException ex) {
            System.err.println("Efiscen variable retrieval failed");
            return null;
        }
        if(results.isEmpty()) return null;
        else return results;
    }
}
