/*
 * Opens one Calcite JDBC connection from an inline JSON model and copies that connection's
 * database metadata into lists of small inner-class holders. The constructor opens the connection,
 * the metadata methods and createStatement read it, and close releases it, so close must come
 * last. Each metadata method copies its result-set rows into new holders in row order, then closes
 * the result set before returning.
 */
package com.lorridex.ms.bp.core;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class CalciteBridge {

    /**
     * Set once by the constructor and shared by every other method; nothing reopens it after
     * close.
     */
    private Connection conn;

    public CalciteBridge(String jsonString, String lex) throws Exception {
        try {
            Properties properties = new Properties();
            // The "inline:" prefix tells the Calcite driver that jsonString is the model text
            // itself, not a path to a model file.
            properties.put("model", "inline:" + jsonString);
            // A null lex falls back to MYSQL, the Calcite lexical policy that sets how identifiers
            // are quoted and cased.
            properties.put("lex", lex == null ? "MYSQL" : lex);
            conn = DriverManager.getConnection("jdbc:calcite:", properties);
        } catch (SQLException ex) {
            // Only SQLException and RuntimeException are logged before being rethrown; other
            // checked exceptions leave the constructor unlogged.
            System.out.println("Error: SQLException");
            throw ex;
        } catch (RuntimeException ex) {
            System.out.println("Error: RuntimeException");
            throw ex;
        }
    }

    public Statement createStatement() throws SQLException {
        return conn.createStatement();
    }

    public List<SchemaMetaInfo> getSchemaMetaInfo(String catalog, String schemaPattern) throws SQLException {
        // JDBC getSchemas rows hold TABLE_SCHEM in column 1 and TABLE_CATALOG in column 2, so the
        // schema name is read first.
        ResultSet schemas = conn.getMetaData().getSchemas(catalog, schemaPattern);
        List<SchemaMetaInfo> schemaMetaInfoList = Lists.newLinkedList();
        while (schemas.next()) {
            // The name is lower-cased before the comparison, so both "METADATA" and "metadata" are
            // left out of the list.
            if (schemas.getString(1).toLowerCase().equals("metadata")) {
                continue;
            }
            SchemaMetaInfo schemaMetaInfo = new SchemaMetaInfo();
            schemaMetaInfo.schemaName = schemas.getString(1);
            schemaMetaInfo.catalogName = schemas.getString(2);
            schemaMetaInfoList.add(schemaMetaInfo);
        }
        schemas.close();
        return schemaMetaInfoList;
    }

    public List<TableMetaInfo> getTablesMetaInfo(String catalog, String schemaPattern, String tableNamePattern, String[] typeFilter) throws SQLException {
        // Per JDBC, null arguments do not narrow the search; columns 1 to 4 are TABLE_CAT,
        // TABLE_SCHEM, TABLE_NAME and TABLE_TYPE.
        ResultSet tables = conn.getMetaData().getTables(catalog, schemaPattern, tableNamePattern, typeFilter);
        List<TableMetaInfo> tableMetaInfoList = Lists.newLinkedList();
        while (tables.next()) {
            TableMetaInfo tableMetaInfo = new TableMetaInfo();
            tableMetaInfo.catalogName = tables.getString(1);
            tableMetaInfo.schemaName = tables.getString(2);
            tableMetaInfo.tableName = tables.getString(3);
            tableMetaInfo.tableType = tables.getString(4);
            tableMetaInfoList.add(tableMetaInfo);
        }
        tables.close();
        return tableMetaInfoList;
    }

    public List<TableColumnMetaInfo> getTableColumnsMetaInfo(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // Follows the JDBC getColumns layout: column 5 is DATA_TYPE, a java.sql.Types code, column
        // 6 is TYPE_NAME and column 11 is NULLABLE.
        ResultSet columns = conn.getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
        List<TableColumnMetaInfo> tableColumnMetaInfoList = Lists.newLinkedList();
        while (columns.next()) {
            TableColumnMetaInfo tableColumnMetaInfo = new TableColumnMetaInfo();
            tableColumnMetaInfo.catalogName = columns.getString(1);
            tableColumnMetaInfo.schemaName = columns.getString(2);
            tableColumnMetaInfo.tableName = columns.getString(3);
            tableColumnMetaInfo.columnName = columns.getString(4);
            tableColumnMetaInfo.columnDataType = columns.getInt(5);
            // Keeps only the first space-separated word of the type name, so "INTEGER NOT NULL" is
            // stored as "INTEGER".
            tableColumnMetaInfo.columnType = columns.getString(6).split(" ")[0];
            // NULLABLE is columnNoNulls (0), columnNullable (1) or columnNullableUnknown (2).
            tableColumnMetaInfo.nullable = columns.getInt(11);
            tableColumnMetaInfoList.add(tableColumnMetaInfo);
        }
        columns.close();
        return tableColumnMetaInfoList;
    }

    /**
     * Prints every table row of the given schema with a "label|type" header to standard output.
     */
    public void getTableNames(String schema) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        ResultSet tables = md.getTables(null, schema, null, null);
        ResultSetMetaData metaData = tables.getMetaData();
        // The header is printed without a line break; the first "----" printed by the row loop
        // ends it.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {  // create the header
            System.out.print(metaData.getColumnLabel(i) + "|");
            System.out.print(metaData.getColumnTypeName(i) + "\t");
        }
        while (tables.next()) {
            // Each "----" ends the line before it, and the row's quoted values then follow on one
            // line; a null value prints as "null" inside quotes.
            System.out.println("----");
            for (int i = 1; i <= metaData.getColumnCount(); i++) {  // create the table
                System.out.print("\"" + tables.getObject(i) + "\"\t");
            }
        }
        tables.close();
    }

    public void close() throws SQLException {
        conn.close();
    }

    /**
     * Only logs the bridge's default toString when it is finalized; the connection is released by
     * close alone.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        System.out.println("[" + this + "] is disposed");
    }

    /**
     * Plain holder filled field by field from metadata rows; callers read it through its getters.
     */
    public class SchemaMetaInfo {
        /**
         * The enclosing bridge writes these fields directly rather than through the setters.
         */
        protected String catalogName;
        protected String schemaName;

        public void setCatalogName(String catalogName) {
            this.catalogName = catalogName;
        }

        public void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }

        public String getCatalogName() {
            return catalogName;
        }

        public String getSchemaName() {
            return schemaName;
        }
    }

    /**
     * Like its parent, a non-static inner class: each instance holds a reference to the bridge
     * that made it, and the bridge can set even the private tableType field, as Java allows within
     * one top-level class.
     */
    public class TableMetaInfo extends SchemaMetaInfo {
        protected String tableName;
        private String tableType;

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public void setTableType(String tableType) {
            this.tableType = tableType;
        }

        public String getTableName() {
            return tableName;
        }

        public String getTableType() {
            return tableType;
        }
    }

    /**
     * Holds raw JDBC int codes in columnDataType and nullable, not type or nullability names.
     */
    public class TableColumnMetaInfo extends TableMetaInfo {
        private String columnName;
        private String columnType;
        private int columnDataType;
        private int nullable;

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public void setColumnType(String columnType) {
            this.columnType = columnType;
        }

        public void setColumnDataType(int columnDataType) {
            this.columnDataType = columnDataType;
        }

        public void setNullable(int nullable) {
            this.nullable = nullable;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getColumnType() {
            return columnType;
        }

        public int getColumnDataType() {
            return columnDataType;
        }

        public int getNullable() {
            return nullable;
        }
    }

    /**
     * Both overloads print their greeting to standard output and return the same text.
     */
    public String hello() {
        System.out.println("hello");
        return "hello";
    }

    public String hello(String msg) {
        System.out.println("hello " + msg);
        return "hello " + msg;
    }
}
