package org.apache.calcite.adapter.elasticsearch;

import java.util.Map;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaFactory;
import org.apache.calcite.schema.SchemaPlus;

/**
 * Stand-in for Calcite's Elasticsearch adapter (calcite-elasticsearch), which the registries here
 * do not serve, and no Elasticsearch server runs here: it makes no schema, so the report's
 * Elasticsearch data sources answer that the connection could not be made.
 */
public class ElasticsearchSchemaFactory implements SchemaFactory {

    @Override
    public Schema create(SchemaPlus parentSchema, String name, Map<String, Object> operand) {
        return null;
    }
}
