/*
 * A compound file being built, written out whole by writeTo.
 */
package com.thinkfree.ole;

import java.io.IOException;
import java.io.OutputStream;

public interface WritableOleFileSystem extends IOleFileSystem {

    void writeTo(OutputStream out) throws IOException;

    /**
     * Stores the property set as a stream of that name under the root.
     */
    void addPropertySet(String streamName, PropertySet ps) throws IOException;
}
