/*
 * Builds JSON models from string fragments, opens a CalciteBridge on them, and checks query
 * results and metadata against MariaDB tables and CSV files that are written once per class. The
 * MySQL and Hive schema factories both get the same JDBC settings, so the Hive side also runs
 * against MariaDB. The rows helper flattens every result to comma-joined strings, which the
 * assertions compare in order.
 */
package com.lorridex.ms.bp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the bridge on inline models as a caller does; needs the MariaDB of scripts/mariadb.sh.
 */
class CalciteBridgeTest {

    private static final String URL = "jdbc:mariadb://localhost:3306/bp";

    /**
     * Operand fields without surrounding braces, so they can be spliced into any schema's operand
     * next to its own keys.
     */
    private static final String JDBC = "\"jdbcDriver\":\"org.mariadb.jdbc.Driver\","
            + "\"jdbcUrl\":\"" + URL + "\",\"jdbcUser\":\"bp\",\"jdbcPassword\":\"bp\"";

    @TempDir
    static Path dir;

    @BeforeAll
    static void createTablesAndFiles() throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "bp", "bp");
             Statement stmt = con.createStatement()) {
            // Dropping first lets the setup rerun on the same database without duplicate-table
            // errors.
            stmt.execute("DROP TABLE IF EXISTS people, cities, events");
            stmt.execute("CREATE TABLE people (id INT, name VARCHAR(20))");
            stmt.execute("INSERT INTO people VALUES (1, 'ann'), (2, 'bob')");
            stmt.execute("CREATE TABLE cities (id INT, city VARCHAR(20))");
            stmt.execute("INSERT INTO cities VALUES (1, 'oslo'), (2, 'rome')");
            stmt.execute("CREATE TABLE events (n INT UNSIGNED, ts DATETIME, note VARCHAR(9))");
            // seq_1_to_1001 yields n = 1..1001, so events has 1001 rows, MAX(n + 1) is 1002, and
            // only the row with n = 1 has a NULL note.
            stmt.execute("INSERT INTO events SELECT seq, '2020-01-02 03:04:05', IF(seq = 1, NULL, 'x') FROM seq_1_to_1001");
        }
        Files.writeString(dir.resolve("staff.csv"), "ID,NAME\n1,\"Smith, Ann\"\n2,Bob\n");
        // other.csv and unlisted.csv have the same content, so only whether file_names lists a
        // file decides if it becomes a table.
        Files.writeString(dir.resolve("other.csv"), "X\ny\n");
        Files.writeString(dir.resolve("unlisted.csv"), "X\ny\n");
    }

    static String model(String... schemas) {
        return "{\"version\":\"1.0\",\"schemas\":[" + String.join(",", schemas) + "]}";
    }

    static String schema(String name, String factory, String operand) {
        return "{\"name\":\"" + name + "\",\"type\":\"custom\",\"factory\":\"com.lorridex.ms.bp.core.dialect."
                + factory + "\",\"operand\":{" + operand + "}}";
    }

    static String csv() {
        // Lists two files separated by '!'. OTHER.CSV is given in upper case while the file on
        // disk is other.csv, and the test still expects a table named OTHER.
        return schema("csv", "CsvSchemaFactory", "\"files_dir\":\"" + dir + "\",\"file_names\":\"staff.csv!OTHER.CSV\"");
    }

    static String hive() {
        // Points the Hive factory at the same MariaDB database, with Kerberos off and an empty
        // principal.
        return schema("hive", "HiveSchemaFactory", JDBC + ",\"kerberosAuth\":\"false\",\"kerberosPrincipal\":\"\"");
    }

    /**
     * String.valueOf turns a SQL NULL into "null". Joining with commas means a field that contains
     * a comma reads like two fields, as with "1,Smith, Ann".
     */
    static List<String> rows(CalciteBridge bridge, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement stmt = bridge.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(String.join(",", row));
            }
        }
        return rows;
    }

    @Test
    void csvSchemaServesTheNamedFilesByTheirStem() throws Exception {
        CalciteBridge bridge = new CalciteBridge(model(csv()), null);
        // unlisted.csv is absent here because file_names names only two files.
        assertEquals(List.of("OTHER", "STAFF"), rows(bridge,
                "SELECT tableName FROM metadata.TABLES WHERE tableSchem = 'csv' ORDER BY 1"));
        // A null lex is MYSQL, which quotes with backticks.
        assertEquals(List.of("1,Smith, Ann", "2,Bob"), rows(bridge, "SELECT * FROM csv.`STAFF` ORDER BY id"));
        bridge.close();
        // Without file_names every file of the folder is a table.
        CalciteBridge all = new CalciteBridge(model(schema("csv", "CsvSchemaFactory", "\"files_dir\":\"" + dir + "\"")), null);
        assertEquals(List.of("OTHER", "STAFF", "UNLISTED"), rows(all,
                "SELECT tableName FROM metadata.TABLES WHERE tableSchem = 'csv' ORDER BY 1"));
        all.close();
    }

    @Test
    void mysqlSchemaReadsEveryRowAndColumnOfItsTable() throws Exception {
        CalciteBridge bridge = new CalciteBridge(model(schema("mysql", "MySQLSchemaFactory", JDBC + ",\"table\":\"people\"")), null);
        assertEquals(List.of("1,ann", "2,bob"), rows(bridge, "SELECT id, name FROM mysql.people ORDER BY id"));
        bridge.close();
        CalciteBridge events = new CalciteBridge(model(schema("mysql", "MySQLSchemaFactory", JDBC + ",\"table\":\"events\"")), null);
        // Worked from the setup: COUNT(*) is 1001, MAX(n + 1) is 1002, MAX(ts) prints as a
        // Timestamp with a trailing .0, and the single NULL note sums to 1.
        assertEquals(List.of("1001,1002,2020-01-02 03:04:05.0,1"), rows(events,
                "SELECT COUNT(*), MAX(n + 1), MAX(ts), SUM(CASE WHEN note IS NULL THEN 1 ELSE 0 END) FROM mysql.events"));
        events.close();
    }

    @Test
    void hiveSchemaServesEveryListedTableQueryAfterQuery() throws Exception {
        CalciteBridge bridge = new CalciteBridge(model(hive()), null);
        List<String> listed = new ArrayList<>();
        // Takes the table list from a direct connection and upper-cases each name. It checks that
        // every listed table can be queried through the hive schema on the same bridge, then that
        // the schema's metadata lists the same names in the same order.
        try (Connection con = DriverManager.getConnection(URL, "bp", "bp");
             ResultSet rs = con.createStatement().executeQuery("SHOW TABLES")) {
            while (rs.next()) {
                String table = rs.getString(1).toUpperCase();
                listed.add(table);
                assertEquals(1, rows(bridge, "SELECT COUNT(*) FROM hive." + table).size());
            }
        }
        assertEquals(listed, rows(bridge, "SELECT tableName FROM metadata.TABLES WHERE tableSchem = 'hive' ORDER BY 1"));
        assertEquals(List.of("ann,oslo", "bob,rome"),
                rows(bridge, "SELECT p.name, c.city FROM hive.PEOPLE p JOIN hive.CITIES c ON p.id = c.id ORDER BY 1"));
        // These are the same figures the MySQL schema gives for events, now read through the Hive
        // table's row type.
        assertEquals(List.of("1002,2020-01-02 03:04:05.0,1"), rows(bridge,
                "SELECT MAX(n + 1), MAX(ts), SUM(CASE WHEN note IS NULL THEN 1 ELSE 0 END) FROM hive.EVENTS"));
        bridge.close();
        // With no database in the URL, SHOW TABLES fails, and the error reaches the caller.
        CalciteBridge noDatabase = new CalciteBridge(model(hive().replace("3306/bp", "3306/")), null);
        // The failure is expected from the table metadata lookup, since constructing the bridge
        // did not throw.
        assertThrows(SQLException.class, () -> noDatabase.getTablesMetaInfo(null, "hive", null, null));
        noDatabase.close();
    }

    @Test
    void csvTableJoinsHiveTable() throws Exception {
        CalciteBridge bridge = new CalciteBridge(model(csv(), hive()), null);
        // CSV columns are VARCHAR, so ID is cast before it is compared with the integer city id.
        // Ordering by name puts Bob before Smith, Ann.
        assertEquals(List.of("Bob,rome", "Smith, Ann,oslo"), rows(bridge,
                "SELECT s.NAME, c.city FROM csv.STAFF s JOIN hive.CITIES c ON CAST(s.ID AS INTEGER) = c.id ORDER BY 1"));
        bridge.close();
    }

    @Test
    void metadataListsModelSchemasTablesAndColumns() throws Exception {
        CalciteBridge bridge = new CalciteBridge(model(csv()), null);
        List<CalciteBridge.SchemaMetaInfo> schemas = bridge.getSchemaMetaInfo(null, null);
        assertEquals(1, schemas.size());
        assertEquals("csv", schemas.get(0).getSchemaName());
        CalciteBridge.TableMetaInfo table = bridge.getTablesMetaInfo(null, "csv", "STAFF", null).get(0);
        assertEquals("STAFF", table.getTableName());
        assertEquals("TABLE", table.getTableType());
        CalciteBridge.TableColumnMetaInfo column = bridge.getTableColumnsMetaInfo(null, "csv", "STAFF", "NAME").get(0);
        assertEquals("VARCHAR", column.getColumnType());
        assertEquals(Types.VARCHAR, column.getColumnDataType());
        // The CSV row type is built without marking columns nullable, so NAME reports
        // columnNoNulls.
        assertEquals(DatabaseMetaData.columnNoNulls, column.getNullable());
        bridge.close();
    }

    @Test
    void getTableNamesPrintsTheTablesOfThatSchemaOnly() throws Exception {
        CalciteBridge bridge = new CalciteBridge(model(csv(), hive()), null);
        // getTableNames prints instead of returning, so System.out is swapped for a buffer. The
        // finally block restores it even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            bridge.getTableNames("csv");
        } finally {
            System.setOut(out);
        }
        // The printed output shows names in double quotes, and the hive schema's CITIES must not
        // appear in the csv listing.
        assertTrue(printed.toString().contains("\"STAFF\""));
        assertFalse(printed.toString().contains("\"CITIES\""));
        bridge.close();
    }

    @Test
    void helloAnswersAndCloseReleasesTheConnection() throws Exception {
        CalciteBridge bridge = new CalciteBridge(model(csv()), null);
        assertEquals("hello", bridge.hello());
        assertEquals("hello there", bridge.hello("there"));
        bridge.close();
        // After close, the bridge must refuse new statements with an SQLException.
        assertThrows(SQLException.class, bridge::createStatement);
    }
}
