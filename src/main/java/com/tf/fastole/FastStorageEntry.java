/*
 * Represents an OLE storage as a cache directory: child lookups map to files inside it, with
 * subdirectories becoming storage entries and plain files becoming stream entries. Names pass
 * through FastOleFileSystem's encode and decode, and hidden dot-files hold metadata such as the
 * class ID rather than entries.
 */
package com.tf.fastole;

import com.tf.base.Debug;
import com.tf.ole2.PoiPropertySet;
import com.thinkfree.io.IoUtil;
import com.thinkfree.ole.Entry;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.PropertySet;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class FastStorageEntry extends AbstractFastEntry implements StorageEntry {
    
    public FastStorageEntry(File entryFile, FastStorageEntry parent) {
        super(entryFile, parent);
    }
    
    public byte[] getCLSID() {
        File clsidFile = new File(getEntryFile(), ".clsid");
        // A CLSID is 16 bytes; if reading fails, the trace is printed and the unfilled buffer is
        // still reordered and returned.
        byte[] buf = new byte[16];
        try {
            FileInputStream fIn = new FileInputStream(clsidFile);
            fIn.read(buf);
            fIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if(Debug.isDebug()) Debug.println("FastStorageEntry.getCLSID()", "from " + clsidFile + " value : " + Arrays.toString(buf));
        return readClassId(buf);
    }
    
    // Reorders the stored CLSID bytes: the first three fields are byte-swapped
    private byte[] readClassId(byte[] value){
        // Example: stored bytes 00 01 02 03 04 05 06 07 come out as 03 02 01 00 05 04 07 06, and
        // bytes 8 to 15 are copied unchanged.
        byte[] fixed = new byte[16];
        fixed[0] = value[3];
        fixed[1] = value[2];
        fixed[2] = value[1];
        fixed[3] = value[0];
        fixed[4] = value[5];
        fixed[5] = value[4];
        fixed[6] = value[7];
        fixed[7] = value[6];
        for(int i = 8; i < 16; i++) {
            fixed[i] = value[i];
        }
        return fixed;
    }

    
    /**
     * Takes a name already encoded as a file name and returns null when no such file exists; each
     * call builds a new entry object.
     */
    Entry getEntryEncoded(String name) {
        File newFile = new File(getEntryFile(), name);
        if(!newFile.exists()) return null;
        Entry ret;
        if(newFile.isDirectory()){
            ret = new FastStorageEntry(newFile, this);
        } else {
            ret = new FastStreamEntry(newFile, this);
        }
        return ret;
    }
    
    public Entry getEntry(String name) {
    	return getEntryEncoded(FastOleFileSystem.encode(name));
    	
    }
    
    public String[] getEntryNames() {
    	String[] encodedStrings = getEntryNamesEncoded();
    	int len = encodedStrings.length;
    	String[] names = new String[len];
    	for (int i = 0; i < len; i++) {
			names[i] = FastOleFileSystem.decode(encodedStrings[i]);
		}
    	
    	if(Debug.isDebug()) Debug.println("FastStorageEntry.getEntryNames", Arrays.deepToString(names));
    	
    	return names;
    	
    }
    
    String[] getEntryNamesEncoded() {
        String[] names = getEntryFile().list(new FilenameFilter() {
        	public boolean accept(File dir, String name) {
        		// Dot-prefixed files such as .clsid are cache metadata, not OLE entries, so they
        		// are hidden from listings.
        		if(name.startsWith(".")) return false;
        		return true;
        	}
        });

        return names;
    }
    
    public PropertySet getPropertySet(IOleFileSystem oleFileSystem, String propertySetName) {
    	PoiPropertySet pps = null;
    	// The named entry is taken to be a stream; a missing entry yields null, and a stream that
    	// fails to parse is logged and also yields null.
    	StreamEntry propertySetEntry = (StreamEntry) getEntry(propertySetName);
    	if(propertySetEntry != null){
    		InputStream sin = null;
			try {
				sin = propertySetEntry.createInputStream();
				pps = new PoiPropertySet(sin);
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				IoUtil.close(sin);
			}
		}
		
		return pps;    	
    }
    
    public boolean isStream() {
        return false;
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(getNameEncoded());
    	sb.append(':');
    	sb.append(Arrays.toString(getCLSID()));
    	sb.append('[');
    	// Recurses into child storages through their own toString, printing the encoded names and
    	// each storage's CLSID.
    	for(String e : this.getEntryNamesEncoded()) {
    		sb.append(getEntryEncoded(e)).append(' ');
    	}
    	sb.append(']');
    	return sb.toString();
    }

}
