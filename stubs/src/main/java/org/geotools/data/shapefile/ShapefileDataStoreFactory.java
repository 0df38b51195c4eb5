/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

/** Makes a store for a new shapefile at the "url" parameter (a .shp file). */
public class ShapefileDataStoreFactory {

    public ShapefileDataStore createNewDataStore(Map<String, Serializable> params) throws IOException {
        try {
            return new ShapefileDataStore(new File(((URL) params.get("url")).toURI()));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
