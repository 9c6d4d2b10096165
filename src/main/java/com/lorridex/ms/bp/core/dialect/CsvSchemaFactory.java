package com.lorridex.ms.bp.core.dialect;

import java.util.Map;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaFactory;
import org.apache.calcite.schema.SchemaPlus;

public class CsvSchemaFactory implements SchemaFactory {

  /**
   * A missing files_dir becomes the string "null" through String.valueOf, not a Java null; a
   * missing file_names becomes empty, which accepts every file of the directory.
   */
  public Schema create(SchemaPlus schemaPlus, String name, Map<String, Object> operand) {
    String fileDir = String.valueOf(operand.get("files_dir"));
    String fileNames = String.valueOf(operand.getOrDefault("file_names", ""));
    return new CsvSchema(fileDir, fileNames);
  }
}
