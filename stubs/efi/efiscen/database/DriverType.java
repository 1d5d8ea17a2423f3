// Stand-in for the database package that this program imports and no registry serves: only what
// the program's own code calls, written from those calls.
package efi.efiscen.database;

/**
 * The kind of JDBC connection that Reader opens.
 */
public enum DriverType {
    Odbc, MySql, PostgreSQL
}
