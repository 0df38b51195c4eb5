/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data.collection;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/** Features of one type held in a list. */
public class ListFeatureCollection {

    private final SimpleFeatureType schema;
    private final List<SimpleFeature> features;

    public ListFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> features) {
        this.schema = schema;
        this.features = new ArrayList<>(features);
    }

    public SimpleFeatureType getSchema() {
        return schema;
    }

    public List<SimpleFeature> getFeatures() {
        return features;
    }
}
