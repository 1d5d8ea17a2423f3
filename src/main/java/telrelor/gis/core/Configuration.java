package telrelor.gis.core;

/**
 * Contains parameters for eFISCEN process
 */
public class Configuration {
    /***
     * the time step
     */
    private Integer step;
    /***
     * the mapping id used to look up species mappings
     */
    private Integer mappingID;
    /***
     * the scenario id to use in the lookup in the efiscen database
     */
    private Integer sid;
    /***
     * names of the tables and columns to lookup values from in the efiscen database
     */
    private String table;
    /**
     * Both stay "" unless set through addVariables or addDividerColumn.
     */
    private String valueColumn;
    private String dividerColumn;

    /**
     * Constructor
     *
     * @param step current timestep calculated
     * @param mappingID mapping id
     * @param sid  scenario id used in selection in efiscen database
     */
    public Configuration(Integer step, Integer mappingID, Integer sid) {
        // Application unboxes these getters into int, so a null value throws
        // NullPointerException there.
        this.step = step;
        this.mappingID = mappingID;
        this.sid = sid;
        this.table = "";
        this.valueColumn = "";
        this.dividerColumn = "";
    }

    public Integer getStep() {
        return this.step;
    }

    public Integer getMappingID() {
        return this.mappingID;
    }

    public Integer getSid() {
        return this.sid;
    }

    /**
     * adds names needed for looking up variables
     *
     * @param table      name of table where variables are
     * @param valueColumn value column where variables are located
     */
    public void addVariables(String table, String valueColumn) {
        this.table = table;
        this.valueColumn = valueColumn;
    }

    public String getTable() {
        return this.table;
    }

    public String getValueColumn() {
        return this.valueColumn;
    }

    public String getDividerColumn() {
        return this.dividerColumn;
    }


    /**
     * Set separately from addVariables; otherwise it stays "".
     */
    public void addDividerColumn(String name) {
        this.dividerColumn = name;
    }
}
