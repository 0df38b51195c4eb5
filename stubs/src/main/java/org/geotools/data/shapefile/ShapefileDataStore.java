/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data.shapefile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.geotools.data.DefaultTransaction;
import org.geotools.data.Transaction;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * A shapefile of polygon features (.shp, .shx, .dbf, .cpg, and .prj when a CRS is set): the first
 * attribute is the geometry, the others are text columns. No spatial index is written.
 */
public class ShapefileDataStore {

    private static final int POLYGON = 5;

    private final File shp;
    private SimpleFeatureType schema;
    private Charset charset = StandardCharsets.ISO_8859_1;

    public ShapefileDataStore(File shp) {
        this.shp = shp;
    }

    /**
     * Unlike GeoTools, which creates the empty shapefile files here, this stub only keeps the
     * type, and no file exists until features are written.
     */
    public void createSchema(SimpleFeatureType type) {
        this.schema = type;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public void forceSchemaCRS(DefaultGeographicCRS crs) throws IOException {
        Files.write(sibling(".prj").toPath(), crs.toWKT().getBytes(StandardCharsets.US_ASCII));
    }

    public String[] getTypeNames() {
        return new String[] {schema.getTypeName()};
    }

    public ContentFeatureSource getFeatureSource(String typeName) {
        return new Store(typeName);
    }

    private class Store extends ContentFeatureSource implements SimpleFeatureStore {
        private final String name;
        private Transaction transaction;

        Store(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setTransaction(Transaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public void addFeatures(ListFeatureCollection collection) throws IOException {
            List<SimpleFeature> features = collection.getFeatures();
            if (transaction instanceof DefaultTransaction) {
                ((DefaultTransaction) transaction).add(() -> write(features));
            } else {
                write(features);
            }
        }
    }

    private File sibling(String extension) {
        String path = shp.getPath();
        return new File(path.substring(0, path.length() - 4) + extension);
    }

    /**
     * Each call rewrites .shp, .shx, .dbf and .cpg from these features alone, so a second
     * addFeatures replaces the first one's features instead of appending to them as GeoTools does.
     */
    private void write(List<SimpleFeature> features) throws IOException {
        List<byte[]> records = new ArrayList<>();
        Envelope box = new Envelope();
        for (SimpleFeature feature : features) {
            Geometry geometry = (Geometry) feature.getAttributes().get(0);
            records.add(shapeRecord(geometry));
            if (geometry != null && !geometry.isEmpty()) {
                box.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        int shpLength = 100;
        for (byte[] record : records) {
            shpLength += 8 + record.length;
        }
        try (DataOutputStream shpOut = new DataOutputStream(new FileOutputStream(shp));
             DataOutputStream shxOut = new DataOutputStream(new FileOutputStream(sibling(".shx")))) {
            shpOut.write(header(shpLength, box));
            shxOut.write(header(100 + 8 * records.size(), box));
            int offset = 100;
            for (int i = 0; i < records.size(); i++) {
                byte[] record = records.get(i);
                shpOut.writeInt(i + 1);
                shpOut.writeInt(record.length / 2);
                shpOut.write(record);
                shxOut.writeInt(offset / 2);
                shxOut.writeInt(record.length / 2);
                offset += 8 + record.length;
            }
        }
        writeDbf(features);
        Files.write(sibling(".cpg").toPath(), charset.name().getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] header(int fileLength, Envelope box) {
        ByteBuffer b = ByteBuffer.allocate(100);
        b.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24);
        b.putInt(fileLength / 2);
        // The header always names shape type 5 (polygon), whatever the schema says, whereas
        // GeoTools takes the type from the geometry attribute; shapeRecord casts every part to
        // Polygon, so a point or line geometry throws ClassCastException.
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(POLYGON);
        boolean none = box.isNull();
        b.putDouble(none ? 0 : box.getMinX()).putDouble(none ? 0 : box.getMinY())
                .putDouble(none ? 0 : box.getMaxX()).putDouble(none ? 0 : box.getMaxY());
        return b.array();
    }

    /** A polygon record: outer rings clockwise, holes counter-clockwise; a missing geometry is a null shape. */
    private static byte[] shapeRecord(Geometry geometry) {
        if (geometry == null || geometry.isEmpty()) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        }
        List<Coordinate[]> rings = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) geometry.getGeometryN(i);
            rings.add(oriented(polygon.getExteriorRing(), false));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                rings.add(oriented(polygon.getInteriorRingN(h), true));
            }
        }
        int points = 0;
        for (Coordinate[] ring : rings) {
            points += ring.length;
        }
        ByteBuffer b = ByteBuffer.allocate(44 + 4 * rings.size() + 16 * points).order(ByteOrder.LITTLE_ENDIAN);
        Envelope box = geometry.getEnvelopeInternal();
        b.putInt(POLYGON).putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
        b.putInt(rings.size()).putInt(points);
        int start = 0;
        for (Coordinate[] ring : rings) {
            b.putInt(start);
            start += ring.length;
        }
        for (Coordinate[] ring : rings) {
            for (Coordinate c : ring) {
                b.putDouble(c.x).putDouble(c.y);
            }
        }
        return b.array();
    }

    private static Coordinate[] oriented(LinearRing ring, boolean counterClockwise) {
        Coordinate[] coordinates = ring.getCoordinates();
        if (Orientation.isCCW(coordinates) != counterClockwise) {
            Coordinate[] reversed = new Coordinate[coordinates.length];
            for (int i = 0; i < coordinates.length; i++) {
                reversed[i] = coordinates[coordinates.length - 1 - i];
            }
            return reversed;
        }
        return coordinates;
    }

    /** The attribute table: one text column per attribute after the geometry. */
    private void writeDbf(List<SimpleFeature> features) throws IOException {
        List<String> names = schema.getAttributeNames().subList(1, schema.getAttributeNames().size());
        int[] widths = new int[names.size()];
        for (int f = 0; f < names.size(); f++) {
            widths[f] = 1;
            for (SimpleFeature feature : features) {
                widths[f] = Math.min(254, Math.max(widths[f], text(feature, f + 1).length));
            }
        }
        int recordLength = 1;
        for (int w : widths) {
            recordLength += w;
        }
        int headerLength = 32 + 32 * names.size() + 1;
        ByteBuffer b = ByteBuffer.allocate(headerLength + recordLength * features.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = Calendar.getInstance();
        b.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH));
        b.putInt(features.size()).putShort((short) headerLength).putShort((short) recordLength).position(32);
        for (int f = 0; f < names.size(); f++) {
            byte[] name = names.get(f).getBytes(StandardCharsets.US_ASCII);
            int at = b.position();
            b.put(name, 0, Math.min(10, name.length)).position(at + 11);
            // Every column is type C (text), whereas GeoTools picks numeric, date or logical
            // column types from each attribute's class.
            b.put((byte) 'C').position(at + 16);
            b.put((byte) widths[f]).put((byte) 0).position(at + 32);
        }
        b.put((byte) 0x0D);
        for (SimpleFeature feature : features) {
            b.put((byte) ' ');
            for (int f = 0; f < names.size(); f++) {
                byte[] value = text(feature, f + 1);
                int at = b.position();
                b.put(value, 0, Math.min(widths[f], value.length));
                while (b.position() < at + widths[f]) {
                    b.put((byte) ' ');
                }
            }
        }
        b.put((byte) 0x1A);
        Files.write(sibling(".dbf").toPath(), b.array());
    }

    private byte[] text(SimpleFeature feature, int index) {
        Object value = feature.getAttributes().get(index);
        return value == null ? new byte[0] : value.toString().getBytes(charset);
    }
}
