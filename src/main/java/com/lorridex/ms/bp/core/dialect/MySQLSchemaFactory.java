/*
 * Copies five operand values into a new MySQLSchema without connecting; a missing key reaches the
 * schema as the string "null".
 */
package com.lorridex.ms.bp.core.dialect;

import java.util.Map;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaFactory;
import org.apache.calcite.schema.SchemaPlus;

public class MySQLSchemaFactory implements SchemaFactory {

  public Schema create(SchemaPlus schemaPlus, String name, Map<String, Object> operand) {
    return new MySQLSchema(String.valueOf(operand.get("jdbcDriver")),
            String.valueOf(operand.get("jdbcUrl")),
            String.valueOf(operand.get("jdbcUser")),
            String.valueOf(operand.get("jdbcPassword")),
            String.valueOf(operand.get("table"))
    );
  }
}
