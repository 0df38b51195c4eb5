/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.opengis.feature.simple;

import java.util.List;

/** A feature type: its name and its attributes' names and kinds (Java simple names such as MultiPolygon, String). */
public interface SimpleFeatureType {

    String getTypeName();

    List<String> getAttributeNames();

    List<String> getAttributeKinds();
}
