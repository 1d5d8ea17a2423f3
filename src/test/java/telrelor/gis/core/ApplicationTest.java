package telrelor.gis.core;

import org.junit.jupiter.api.Test;
import telrelor.gis.Cli;

import static org.junit.jupiter.api.Assertions.*;
import static telrelor.gis.Cli.*;

/** How the key=value arguments are taken, seen from what the program prints. */
public class ApplicationTest {
    @Test
    void keysAreLowercasedAndValuesKept() throws Exception {
        // connected, and then stopped for want of a configuration
        assertTrue(run("DB=PostgreSQL:localhost:5432/gisdb", "USER=gis", "Pass=gis").output.contains("Configuration file not provided"));
        // an argument with two '=' is dropped
        assertTrue(run(POSTGRESQL, "user=gis", "pass=gis", "config=a=b").output.contains("Configuration file not provided"));
    }

    @Test
    void aBareDatabaseNameOrAnUnknownPrefixTakesTheOdbcRoute() throws Exception {
        Cli bare = run("db=gisdb", CONFIG);
        assertTrue(bare.output.contains("DatabaseComponentsException: cannot connect to jdbc:odbc:gisdb:"), bare.output);
        assertTrue(run("db=oracle:gisdb", CONFIG).output.contains("cannot connect to jdbc:odbc:gisdb:"));
    }
}
