/*
 * Writes configuration text to a temporary file and reads it back with ConfigurationReader. The
 * text has three data lines: the mapping, scenario and step ids; the table and value column; and
 * the divider column. Lines starting with '#' are skipped and the space around each field is
 * trimmed. A missing, short, non-numeric or blank data line, or a file that does not exist, makes
 * the reader return null.
 */
package telrelor.gis.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import telrelor.gis.core.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class ConfigurationReaderTest {
    @TempDir
    Path dir;

    /**
     * Each call overwrites the same config.txt, so one test can read several texts in turn.
     */
    Configuration read(String text) throws IOException {
        Path file = dir.resolve("config.txt");
        Files.writeString(file, text);
        return new ConfigurationReader().readConfiguration(file.toFile());
    }

    @Test
    void commentsAreSkippedAndLinesReadInOrder() throws IOException {
        Configuration config = read("# ids\n# mapping, scenario, step\n 4 , 2, 15\n#\n growingstock , volume \n# divider\n region_id \n");
        assertEquals(4, config.getMappingID());
        assertEquals(2, config.getSid());
        assertEquals(15, config.getStep());
        assertEquals("growingstock", config.getTable());
        assertEquals("volume", config.getValueColumn());
        assertEquals("region_id", config.getDividerColumn());
    }

    @Test
    void malformedFilesGiveNoConfiguration() throws IOException {
        assertNull(read("1, 2\ngrowingstock, volume\nregion_id\n"));
        assertNull(read("1, two, 3\ngrowingstock, volume\nregion_id\n"));
        assertNull(read("1, 2, 3\ngrowingstock\nregion_id\n"));
        assertNull(read("1, 2, 3\ngrowingstock, volume\n"));
        assertNull(read("1, 2, 3\n\ngrowingstock, volume\nregion_id\n"));
        assertNull(read("# only a comment\n"));
        assertNull(new ConfigurationReader().readConfiguration(dir.resolve("missing.txt").toFile()));
    }
}
