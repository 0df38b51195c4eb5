/*
 * Extends Spring's Criteria so callers can put arbitrary operator keys such as $expr straight into
 * a query document. A null-valued $not entry wraps the entry that follows it.
 */
package org.jeecg.modules.online.desform.mongo.model.query;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.jetbrains.annotations.NotNull;
import org.springframework.data.mongodb.core.geo.GeoJson;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.GeoCommand;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

/**
 * 用于mongo的self表达式
 *
 */
public class JCriteria extends Criteria {
    @Nullable
    private String key;
    /**
     * Insertion-ordered, so the generated document keeps the order of custom and expr calls; a
     * repeated key replaces the earlier value.
     */
    private final LinkedHashMap<String, Object> criteria = new LinkedHashMap<>();

    public JCriteria custom(String key, Object value) {
        criteria.put(key, value);
        return this;
    }

    /**
     * A second call replaces the first $expr value.
     */
    public JCriteria expr(Object value) {
        criteria.put("$expr", value);
        return this;
    }

    @NotNull
    public Document getCriteriaObject() {
        return this.getSingleCriteriaObject();
    }

    private static final Object NOT_SET = new Object();

    @Nullable
    private final Object isValue = NOT_SET;

    private static boolean requiresGeoJsonFormat(Object value) {
        return value instanceof GeoJson || value instanceof GeoCommand && ((GeoCommand)value).getShape() instanceof GeoJson;
    }

    @NotNull
    protected Document getSingleCriteriaObject() {
        Document document = new Document();
        boolean not = false;
        Iterator iterator = criteria.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            // GeoJson values, or geo commands whose shape is GeoJson, are wrapped as {$geometry:
            // value}.
            if (requiresGeoJsonFormat(value)) {
                value = (new Document("$geometry", value));
            }

            if (not) {
                Document notDocument = new Document();
                notDocument.put(key, value);
                document.put("$not", notDocument);
                not = false;
            } else if ("$not".equals(key) && value == null) {
                not = true;
            } else {
                document.put(key, value);
            }
        }

        if (!StringUtils.hasText(this.key)) {
            // A $not marker left as the last entry had nothing to wrap, so the whole document is
            // wrapped in $not instead.
            return not ? new Document("$not", document) : document;
        } else {
            Document queryCriteria = new Document();
            if (!NOT_SET.equals(this.isValue)) {
                queryCriteria.put(this.key, this.isValue);
                queryCriteria.putAll(document);
            } else {
                queryCriteria.put(this.key, document);
            }

            return queryCriteria;
        }
    }
}
