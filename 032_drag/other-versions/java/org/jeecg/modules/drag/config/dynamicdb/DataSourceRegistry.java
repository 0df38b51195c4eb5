/*
 * Keeps one process-wide map from a datasource id to its DataSource, which callers fill, read and
 * clear through the three static methods below.
 */
package org.jeecg.modules.drag.config.dynamicdb;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceRegistry {
  
  private final static Logger log = LoggerFactory.getLogger(DataSourceRegistry.class);
  
  /**
   * Putting an id that is already present replaces its DataSource, getting an unknown id returns
   * null, and removing an unknown id does nothing.
   */
  private static Map<String,DataSource> dataSources = new HashMap<>();
  
  public static DataSource getDataSource(String dbId) {
    return dataSources.get(dbId);
  }
  
  public static void putDataSource(String dbId, DataSource db) {
    dataSources.put(dbId, db);
  }
  
  public static void removeDataSource(String dbId) {
    dataSources.remove(dbId);
  }
}
