/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;

public class DataUtilities {

    /** A type from a spec such as "the_geom:MultiPolygon,NAME:String". */
    public static SimpleFeatureType createType(String typeName, String spec) {
        List<String> names = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        for (String attribute : spec.split(",")) {
            String[] nameAndKind = attribute.trim().split(":");
            names.add(nameAndKind[0]);
            kinds.add(nameAndKind.length > 1 ? nameAndKind[1] : "String");
        }
        return new SimpleFeatureType() {
            public String getTypeName() {
                return typeName;
            }

            public List<String> getAttributeNames() {
                return Collections.unmodifiableList(names);
            }

            public List<String> getAttributeKinds() {
                return Collections.unmodifiableList(kinds);
            }
        };
    }
}
