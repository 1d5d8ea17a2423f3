/*
 * Checks that DatabaseReader gives null when the simulation query fails. It first reads a value
 * over a real PostgreSQL connection to the example database. It then replaces the reader's Reader
 * field with a subclass that throws on the simulation table only, and repeats the lookups.
 */
package telrelor.gis.io;

import efi.efiscen.database.DriverType;
import efi.efiscen.database.Reader;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class DatabaseReaderTest {
    static final String ADDRESS = "localhost:5432/gisdb";

    /** The example's database, where only the simulation table cannot be read. */
    static class SimulationFailing extends Reader {
        SimulationFailing() throws Exception {
            super(ADDRESS, "gis", "gis", DriverType.PostgreSQL);
        }

        @Override
        public Set<Map<String, String>> getVariables(String table, Set<String> columns, Map<String, String> where) throws SQLException {
            // Only the simulation table fails and every other query reaches the real connection,
            // so the nulls can come only from the simulation query.
            if (table.equals("simulation")) throw new SQLException("simulation cannot be read");
            return super.getVariables(table, columns, where);
        }
    }

    @Test
    void failedSimulationQueryGivesNoValues() throws Exception {
        DatabaseReader reader = new DatabaseReader(ADDRESS, "gis", "gis", DriverType.PostgreSQL);
        // With a working connection these arguments give 1000, which shows that the later nulls
        // come from the replaced reader.
        assertEquals(1000f, reader.getEfiscenVariable(40, 1, 5, "growingstock", "volume", "region_id", 1, 1, 1));
        // The reader field is reachable from this package and is replaced after construction.
        reader.reader = new SimulationFailing();
        assertNull(reader.getEfiscenVariables(1, 1, Set.of(40, 56), 5, "growingstock", "volume", "region_id"));
        assertNull(reader.getEfiscenVariable(40, 1, 5, "growingstock", "volume", "region_id", 1, 1, 1));
    }
}
