package com.lorridex.ms.bp.core.dialect;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.core.TableScan;

/**
 * A plain TableScan with no rules or changes of its own.
 */
class HiveTableScan extends TableScan {

  /**
   * Creates a <code>TableScan</code>.
   *
   * @param cluster   Cluster
   * @param traitSet  Traits
   * @param table     Table
   */
  protected HiveTableScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table) {
    super(cluster, traitSet, table);
  }
}
