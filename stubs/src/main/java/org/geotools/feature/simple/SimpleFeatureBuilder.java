/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/** Collects attribute values in the type's order and builds a feature of them. */
public class SimpleFeatureBuilder {

    private final SimpleFeatureType type;
    private List<Object> values = new ArrayList<>();

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
    }

    public void add(Object value) {
        values.add(value);
    }

    /** The feature of the values added so far; the builder starts empty again. */
    public SimpleFeature buildFeature(String id) {
        List<Object> attributes = new ArrayList<>(values);
        while (attributes.size() < type.getAttributeNames().size()) {
            attributes.add(null);
        }
        values = new ArrayList<>();
        return new SimpleFeature() {
            public SimpleFeatureType getFeatureType() {
                return type;
            }

            public List<Object> getAttributes() {
                return Collections.unmodifiableList(attributes);
            }
        };
    }
}
