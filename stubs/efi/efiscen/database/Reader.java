// Stand-in for the database package that this program imports and no registry serves: only what
// the program's own code calls, written from those calls. It runs real queries through JDBC.
package efi.efiscen.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Reads rows from one database connection. Table and column names are written into the SQL as
 * given; values are passed as parameters.
 */
public class Reader {
    private final Connection connection;

    /**
     * Opens a connection to addr, e.g. "localhost/gisdb" or "localhost:5432/gisdb"; usr and pass
     * may be null.
     */
    public Reader(String addr, String usr, String pass, DriverType type) throws DatabaseComponentsException {
        String url;
        Properties properties = new Properties();
        if (usr != null) properties.setProperty("user", usr);
        if (pass != null) properties.setProperty("password", pass);
        switch (type) {
            case MySql:
                url = "jdbc:mysql://" + addr;
                break;
            case PostgreSQL:
                url = "jdbc:postgresql://" + addr;
                // where values arrive as strings and are compared with integer columns
                properties.setProperty("stringtype", "unspecified");
                break;
            default:
                url = "jdbc:odbc:" + addr;
                break;
        }
        try {
            connection = DriverManager.getConnection(url, properties);
        } catch (SQLException ex) {
            throw new DatabaseComponentsException("cannot connect to " + url + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Rows of table matching every where pair; each row maps the asked columns and the where
     * columns to their values as strings.
     */
    public Set<Map<String, String>> getVariables(String table, Set<String> columns, Map<String, String> where) throws SQLException {
        Set<String> names = new HashSet<>(columns);
        names.addAll(where.keySet());
        List<String> whereColumns = new ArrayList<>(where.keySet());
        StringBuilder sql = new StringBuilder("SELECT " + String.join(", ", names) + " FROM " + table);
        for (int i = 0; i < whereColumns.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(whereColumns.get(i)).append(" = ?");
        }
        Set<Map<String, String>> rows = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < whereColumns.size(); i++) {
                statement.setString(i + 1, where.get(whereColumns.get(i)));
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Map<String, String> row = new HashMap<>();
                    for (String name : names) row.put(name, result.getString(name));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * column of the row matching where; an SQLException when no row matches.
     */
    public Float getVariableFloat(String table, String column, Map<String, String> where) throws SQLException {
        for (Map<String, String> row : getVariables(table, Set.of(column), where)) {
            return Float.valueOf(row.get(column));
        }
        throw new SQLException("no row in " + table + " where " + where);
    }
}
