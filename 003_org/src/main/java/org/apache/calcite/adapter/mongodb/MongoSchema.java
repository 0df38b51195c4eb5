package org.apache.calcite.adapter.mongodb;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

/**
 * Schema mapped onto a set of MongoDB collections.
 *
 */
public class MongoSchema extends AbstractSchema {
  final MongoDatabase mongoDb;

  /**
   * The names and collections in this schema.
   */
  private Map<String, Table> tableMap;

  MongoSchema(MongoClientSettings settings, String database) {
    final MongoClient mongo =
        MongoClients.create(settings);
    // The client is closed again if the database cannot be opened.
    try {
      this.mongoDb =
          mongo.getDatabase(database);
    } catch (Exception e) {
      mongo.close();
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  MongoSchema(MongoDatabase mongoDb) {
    this.mongoDb = Objects.requireNonNull(mongoDb, "mongoDb");
  }

  /**
   * Obtains a ImmutableMap of the tables within a schema.
   *
   * @return a mapping from table names to actual tables in the schema
   */
  @Override protected Map<String, Table> getTableMap() {
    if (tableMap == null) {
      ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
      Iterator<String> iterator = mongoDb.listCollectionNames().iterator();
      while (iterator.hasNext()) {
        String collectionName = iterator.next();
        builder.put(collectionName, new MongoTable(collectionName));
      }
      tableMap = builder.build();
    }
    return tableMap;
  }
}
