/*
 * Exposes one table, named exactly as the table operand with no upper-casing, over a JDBC
 * connection opened on the first getTableMap call. The map is built once and cached, and
 * MySQLTable takes over the new connection for its row type and its scans.
 */
package com.lorridex.ms.bp.core.dialect;

import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

class MySQLSchema extends AbstractSchema {
    private String driver;
    private String url;
    private String user;
    private String pwd;
    private String table;
    private Map<String, Table> tableMap;

    public MySQLSchema(String driver, String url, String user, String pwd, String table) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.pwd = pwd;
        this.table = table;
    }

    @Override
    protected Map<String, Table> getTableMap() {
        // If the connection fails, tableMap stays null and the error is thrown; the next call tries
        // to connect again.
        if(tableMap == null){

            try {
                // Loading the driver class makes it known to DriverManager; each call that reaches
                // this point opens a new connection.
                Class.forName(driver);
                Connection con= DriverManager.getConnection(url, user, pwd);

                ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
                builder.put(table, new MySQLTable(table, con));
                tableMap = builder.build();
            } catch (ClassNotFoundException | SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return tableMap;
    }
}
