/*
 * Exposes one CSV file to Calcite as a scannable table whose columns are all VARCHAR. The row type
 * is built once from the header record and then cached. Each scan parses the whole file again, so
 * later scans see edits to the data rows, but a changed header never reaches the cached row type.
 */
package com.lorridex.ms.bp.core.dialect;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.calcite.DataContext;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * One CSV file as a table: the first line gives the column names, every column is VARCHAR, and
 * each further record is one row of strings.
 */
class CsvTable extends AbstractTable implements ScannableTable {
  private File file;
  private RelDataType relDataType;

  public CsvTable(File file) {
    this.file = file;
  }

  @Override
  public Enumerable<Object[]> scan(DataContext dataContext) {
    List<CSVRecord> records = readRecords();
    List<Object[]> rows = Lists.newArrayList();
    for (CSVRecord record : records.subList(1, records.size())) {
      rows.add(record.toList().toArray());
    }
    return Linq4j.asEnumerable(rows);
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
    // Relies on the file holding at least its header line, since get(0) needs a first record to
    // name the columns.
    if (relDataType == null) {
      RelDataTypeFactory.Builder builder = relDataTypeFactory.builder();
      for (String columnName : readRecords().get(0)) {
        builder.add(columnName, SqlTypeName.VARCHAR);
      }
      relDataType = builder.build();
    }
    return relDataType;
  }

  private List<CSVRecord> readRecords() {
    try (CSVParser parser = CSVParser.parse(file, StandardCharsets.UTF_8, CSVFormat.DEFAULT)) {
      return parser.getRecords();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
