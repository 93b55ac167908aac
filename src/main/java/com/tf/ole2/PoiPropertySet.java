/*
 * Exposes a POI HPSF property set through the generic PropertySet API and reads properties from
 * the first section only. Reads go straight to the wrapped set. Every mutator first swaps a
 * read-only set for a MutablePropertySet copy, so a set parsed from a stream becomes writable on
 * its first change. createRoBinary serializes the mutable form into an in-memory binary, and the
 * static factories start from new summary or document summary information sets.
 */
package com.tf.ole2;

import com.tf.base.Fragile;
import com.thinkfree.io.IoUtil;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.PropertySet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hpsf.MutablePropertySet;
import org.apache.poi.hpsf.MutableSection;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.Section;
import org.apache.poi.hpsf.WritingNotSupportedException;

public class PoiPropertySet extends PropertySet implements Fragile {
    
    private org.apache.poi.hpsf.PropertySet peer;
    
    public PoiPropertySet() {
        this(new MutablePropertySet());
    }
    
    public PoiPropertySet(final InputStream source) throws IOException, HPSFException {
        this(PropertySetFactory.create(source));
    }
    
    /**
     * Null is rejected here, so every other method can use the wrapped set without checking it.
     */
    public PoiPropertySet(final org.apache.poi.hpsf.PropertySet peer) {
        if (peer == null) {
            throw new NullPointerException();
        }
        this.peer = peer;
    }
    
    public Object getProperty(final int key) {
        // Properties in later sections can't be reached from here, and a set with no sections
        // gives null.
        Section section = peer.getFirstSection();
        return section == null ? null : section.getProperty(key);
    }
    
    /**
     * The conversion happens at most once; after it peer is a MutablePropertySet and later calls
     * do nothing.
     */
    private void ensureMutable() {
        if (!(peer instanceof MutablePropertySet)) {
            peer = new MutablePropertySet(peer);	
        }
    }
    
    public void setProperty(final int key, final Object value) {
        ensureMutable();
        ((MutableSection) peer.getFirstSection()).setProperty(key, value);
    }
    
    public void removeProperty(final int key) {
        ensureMutable();
        ((MutableSection) peer.getFirstSection()).removeProperty(key);
    }
    
    @Override
    public RoBinary createRoBinary() throws IOException {
        // Only the mutable form can be written, so a read-only set is converted before it is
        // serialized.
        ensureMutable();
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            ((MutablePropertySet) peer).write(out);
            return RoBinary.createByteArrayBinary(out.toByteArray());
        } catch (WritingNotSupportedException e) {
            // POI's writing exception is rethrown as an IOException that keeps the original as its
            // cause, to match the method's signature.
            IOException ioe = new IOException("not supported to write");
            ioe.initCause(e);
            throw ioe;
        } catch (IOException e) {
            throw e;
        } finally {
            if (out != null) {
                IoUtil.close(out);
            }
        }
    }
    
    public void setOSVersion(final int osVersion) {
        ensureMutable();
        ((MutablePropertySet) peer).setOSVersion(osVersion);
    }
    
    public int getOSVersion() {
        return peer.getOSVersion();
    }
    
    public boolean isSummaryInformation() {
        return peer.isSummaryInformation();
    }
    
    public boolean isDocumentSummaryInformation() {
        return peer.isDocumentSummaryInformation();
    }
    
    public static PoiPropertySet createDocumentSummaryInformation() {
        return new PoiPropertySet(PropertySetFactory.newDocumentSummaryInformation());
    }
    
    public static PoiPropertySet createSummaryInformation() {
        return new PoiPropertySet(PropertySetFactory.newSummaryInformation());
    }
}
