/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data;

import java.io.IOException;

/** Writes that take effect together on commit. */
public interface Transaction {

    void commit() throws IOException;

    void rollback() throws IOException;

    void close();
}
