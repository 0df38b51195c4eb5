/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data.store;

/** The features of one type of a data store. */
public abstract class ContentFeatureSource {

    public abstract String getName();
}
