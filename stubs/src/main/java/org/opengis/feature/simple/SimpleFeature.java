/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.opengis.feature.simple;

import java.util.List;

/** A feature: its type and its attribute values, in the type's order. */
public interface SimpleFeature {

    SimpleFeatureType getFeatureType();

    List<Object> getAttributes();
}
