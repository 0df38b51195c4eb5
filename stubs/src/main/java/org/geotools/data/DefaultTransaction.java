/* Stand-in for the GeoTools shapefile library (not served by the package registries here): only the members this program calls. */
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Keeps the pending writes of the stores that joined it and runs them on commit. */
public class DefaultTransaction implements Transaction {

    /** A write that runs on commit. */
    public interface Write {
        void run() throws IOException;
    }

    private final String handle;
    private final List<Write> pending = new ArrayList<>();

    public DefaultTransaction(String handle) {
        this.handle = handle;
    }

    public void add(Write write) {
        pending.add(write);
    }

    @Override
    public void commit() throws IOException {
        for (Write write : pending) {
            write.run();
        }
        pending.clear();
    }

    @Override
    public void rollback() {
        pending.clear();
    }

    @Override
    public void close() {
        pending.clear();
    }

    @Override
    public String toString() {
        return handle;
    }
}
