/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.Transaction;
import org.geotools.data.collection.ListFeatureCollection;

/** A feature source that can be written to, within a transaction. */
public interface SimpleFeatureStore {

    void setTransaction(Transaction transaction);

    void addFeatures(ListFeatureCollection collection) throws IOException;
}
