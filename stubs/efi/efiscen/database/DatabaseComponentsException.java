// Stand-in for the database package that this program imports and no registry serves: only what
// the program's own code calls, written from those calls.
package efi.efiscen.database;

/**
 * Thrown when a database connection cannot be opened; the message says what failed.
 */
public class DatabaseComponentsException extends Exception {
    public DatabaseComponentsException(String message, Throwable cause) {
        super(message, cause);
    }
}
