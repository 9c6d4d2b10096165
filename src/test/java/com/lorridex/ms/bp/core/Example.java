/*
 * Uses one bridge for both the query and the metadata walk. The metadata calls run while the
 * query's statement and result set are still open. The bridge is closed in the finally block
 * whether the query or any listing fails.
 */
package com.lorridex.ms.bp.core;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Runs one query over a model file and prints each row, then each schema of the model with its
 * tables, columns and table names; arguments: the model file, the query.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is a path whose contents are the model JSON itself, and null is the lex, as in
        // the tests.
        CalciteBridge bridge = new CalciteBridge(Files.readString(Paths.get(args[0])), null);
        try (Statement stmt = bridge.createStatement(); ResultSet rs = stmt.executeQuery(args[1])) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Prefixes every cell after the first with " | ", so a row of 1 and ann prints
                    // as 1 | ann.
                    row.append(i > 1 ? " | " : "").append(rs.getObject(i));
                }
                System.out.println(row);
            }
            for (CalciteBridge.SchemaMetaInfo schema : bridge.getSchemaMetaInfo(null, null)) {
                String name = schema.getSchemaName();
                System.out.println("schema " + name + " in catalog " + schema.getCatalogName());
                for (CalciteBridge.TableMetaInfo table : bridge.getTablesMetaInfo(null, name, null, null)) {
                    System.out.println("  table " + table.getTableName() + " " + table.getTableType());
                }
                for (CalciteBridge.TableColumnMetaInfo column : bridge.getTableColumnsMetaInfo(null, name, null, null)) {
                    System.out.println("  column " + column.getTableName() + "." + column.getColumnName() + " "
                            + column.getColumnType() + " " + column.getColumnDataType() + " " + column.getNullable());
                }
                // getTableNames prints on its own, so its result is not used here.
                bridge.getTableNames(name);
                System.out.println();
            }
        } finally {
            bridge.close();
        }
    }
}
