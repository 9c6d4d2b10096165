/*
 * Turns the files of one directory into Calcite tables, each a CsvTable keyed by its upper-cased
 * name up to the first dot. The map is built on the first getTableMap call and then cached, so
 * files added later are not seen.
 */
package com.lorridex.ms.bp.core.dialect;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

class CsvSchema extends AbstractSchema {

  private String fileDir;
  private String fileNames;
  private Map<String, Table> tableMap;

  public CsvSchema(String fileDir, String fileNames) {
    this.fileDir = fileDir;
    this.fileNames = fileNames;
  }

  // csv文件作为table
  protected Map<String, Table> getTableMap() {
    if (tableMap != null) {
      return tableMap;
    }

    // 从指定目录下，获取所有csv文件
    Set<String> fileNameSet = Sets.newHashSet();
    // file_names is split on "!", and names are matched in upper case, so "a.csv!B.CSV" accepts
    // both files whatever their case; with no names every file is accepted.
    for (String fileName : fileNames.split("!")) {
      if (!fileName.trim().isEmpty()) {
        fileNameSet.add(fileName.toUpperCase().trim());
      }
    }
    // A missing or non-directory path makes listFiles return null, which is reported below. The
    // filter upper-cases each file name but does not trim it before looking it up in the set.
    File dir = new File(fileDir);
    File[] sourceFiles = dir.listFiles((parentDir, name) -> {
      if (!fileNameSet.isEmpty() && !fileNameSet.contains(name.toUpperCase())) {
        return false;
      }
      return true;
    });
    if (sourceFiles == null) {
      throw new IllegalArgumentException("files_dir is not a directory: " + fileDir);
    }

    // 将每个csv文件作为一个table放入builder中
    ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
    for (File sourceFile : sourceFiles) {
      // "sales.2020.csv" gets the key "SALES"; two files with the same key, such as "a.csv" and
      // "A.txt", make build() throw IllegalArgumentException.
      builder.put(sourceFile.getName().toUpperCase().trim().split("\\.")[0],
              new CsvTable(sourceFile));
    }
    tableMap = builder.build();
    return tableMap;
  }
}
