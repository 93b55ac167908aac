/*
 * An OLE property set, such as the summary information, read from or written to a stream.
 */
package com.thinkfree.ole;

import com.thinkfree.io.RoBinary;

import java.io.IOException;

public abstract class PropertySet {

    public abstract Object getProperty(int key);

    public abstract void setProperty(int key, Object value);

    public abstract void removeProperty(int key);

    /**
     * The property set serialized as a stream's bytes.
     */
    public abstract RoBinary createRoBinary() throws IOException;

    public abstract int getOSVersion();

    public abstract void setOSVersion(int osVersion);

    public abstract boolean isSummaryInformation();

    public abstract boolean isDocumentSummaryInformation();
}
