package com.lorridex.ms.bp.core;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Runs one query over a model file and prints each row; arguments: the model file, the query.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        CalciteBridge bridge = new CalciteBridge(Files.readString(Paths.get(args[0])), null);
        try (Statement stmt = bridge.createStatement(); ResultSet rs = stmt.executeQuery(args[1])) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " | " : "").append(rs.getObject(i));
                }
                System.out.println(row);
            }
        } finally {
            bridge.close();
        }
    }
}
