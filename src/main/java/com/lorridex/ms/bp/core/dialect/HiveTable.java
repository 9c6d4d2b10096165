package com.lorridex.ms.bp.core.dialect;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.AbstractEnumerable;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.impl.AbstractTable;

/**
 * One Hive table; the row type is read once from the metadata of an empty result, and each scan
 * reads the rows through a Statement of its own, which its enumerator closes.
 */
class HiveTable extends AbstractTable implements ScannableTable {
  private String tableName;
  private Statement stmt;
  private RelDataType relDataType;

  public HiveTable(String tableName, Statement stmt) {
    this.tableName = tableName;
    this.stmt = stmt;
  }

  @Override
  public Enumerable<Object[]> scan(DataContext dataContext) {
    return new AbstractEnumerable<Object[]>() {
      @Override
      public Enumerator<Object[]> enumerator() {
        try {
          // Each enumerator gets a new Statement on the shared one's connection. This lets two
          // open scans avoid closing each other's ResultSet.
          return new HiveTableEnumerator<>(stmt.getConnection().createStatement(), tableName);
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
    // The type is built on the first call only. Columns added to the table afterwards are not
    // seen.
    if (relDataType == null) {
      RelDataTypeFactory.Builder builder = relDataTypeFactory.builder();
      // The factory passed in must be a JavaTypeFactory, or this cast throws ClassCastException.
      JavaTypeFactory typeFactory = (JavaTypeFactory) relDataTypeFactory;
      // LIMIT 0 returns the column metadata without fetching any rows. The table name is
      // lower-cased before quoting.
      try (ResultSet rs = stmt.executeQuery("SELECT * FROM "
              + HiveTableEnumerator.quoteTableName(stmt, tableName.toLowerCase()) + " LIMIT 0")) {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          // A Hive server names its types in lower case, so the type comes from the Java class of
          // the column's values, which also allows NULL.
          builder.add(meta.getColumnName(i),
                  typeFactory.toSql(typeFactory.createType(Class.forName(meta.getColumnClassName(i)))));
        }
      } catch (SQLException | ClassNotFoundException e) {
        // A column class that is not on the classpath ends up here as an unchecked exception.
        throw new RuntimeException(e);
      }
      relDataType = builder.build();
    }
    return relDataType;
  }
}
