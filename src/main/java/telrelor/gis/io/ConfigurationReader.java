/*
 * Parses a small line-oriented configuration file into a Configuration object through one method,
 * readConfiguration. That method reads three significant lines in order and hands them to the
 * Configuration constructor, then addVariables, then addDividerColumn. The reader is closed in a
 * finally block, so it is released on every return path once it has been opened.
 */
package telrelor.gis.io;

import telrelor.gis.core.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ConfigurationReader {
    /**
     * Reads a text configuration in which lines starting with '#' are skipped. The first remaining
     * line holds three comma-separated integers (mapping id, sid, step). The next holds two
     * comma-separated values for addVariables, and the next holds the divider column name. Any
     * failure prints a message to stderr and returns null.
     */
    public Configuration readConfiguration(File file) {
        Configuration config = null;
        FileReader fr;
        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException ex) {
            System.err.println("File not found "+file);
            return null;
        }
        BufferedReader input = new BufferedReader(fr);
        // linenumber counts physical lines from 1, including skipped comment lines, so error
        // messages point at the real line in the file.
        int linenumber = 1;
        try {
            String readline = input.readLine();
            // Only a '#' in the very first column marks a comment. An empty line makes charAt
            // throw StringIndexOutOfBoundsException, and end of file leaves readline null; both
            // end in the outer catch.
            while(readline.charAt(0)=='#') {
                readline = input.readLine();
                linenumber++;
            }
            // Parts are trimmed after splitting, so "3, 12, 5" is accepted. Split drops trailing
            // empty strings, so "3,12," yields two parts and is rejected.
            String[] line = readline.split(",");
            if(line.length!=3) {
                System.err.println("Something wrong with line "+linenumber+" at "+file);
                return null;
            } else {
                Integer mappingID=0,sid=0,step=0;
                // For "3, 12, 5" this gives mappingID 3, sid 12 and step 5, so the object is built
                // as Configuration(5, 3, 12).
                try{
                    mappingID = Integer.parseInt(line[0].trim());
                    sid = Integer.parseInt(line[1].trim());
                    step = Integer.parseInt(line[2].trim());
                } catch (Exception ex) {
                    System.err.println("Not a number, line "+linenumber+" at "+file);
                    return null;
                }
                
                // The constructor takes step first, while the file lists mapping id, sid, step.
                config = new Configuration(step, mappingID, sid); 
            }
            readline = input.readLine();
            linenumber++;
            while(readline.charAt(0)=='#') {
                readline = input.readLine();
                linenumber++;
            }
            readline = readline.trim();
            line = readline.split(",");
            
            if(line.length!=2) {
                System.err.println("Something wrong with line "+linenumber+" at "+file);
                return null;
            }
            config.addVariables(line[0].trim(), line[1].trim());
            readline = input.readLine();
            linenumber++;
            // Running out of lines here gets its own message because the divider column is the
            // last required entry; earlier end-of-file cases fall to the general catch below.
            try{
                while(readline.charAt(0)=='#') {
                    readline = input.readLine();
                    linenumber++;
                }
            } catch(NullPointerException e){
                System.err.println("Cannot find divider column");
                return null;
            }
            
            readline = readline.trim();
            config.addDividerColumn(readline);
        } catch (IOException | NullPointerException | StringIndexOutOfBoundsException ex) {
            System.err.println("Cannot read line "+linenumber+" at "+file);
            return null;
        } finally {
            // A close failure only prints a message, and a config already built is still returned.
            try {
                input.close();
            } catch (IOException ex) {
                System.err.println("Cannot close "+file);
            }
        }
        System.out.println("configuration file read "+file);
        return config;
    }
}
