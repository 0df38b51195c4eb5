/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.referencing.crs;

/** A geographic coordinate system, known by its WKT (written as the shapefile's .prj). */
public class DefaultGeographicCRS {

    public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS("GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\","
            + "SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]");

    private final String wkt;

    private DefaultGeographicCRS(String wkt) {
        this.wkt = wkt;
    }

    public String toWKT() {
        return wkt;
    }
}
