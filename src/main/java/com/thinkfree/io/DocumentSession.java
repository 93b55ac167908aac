/*
 * What one open document shares with the code that reads it: its uri, the static base folder that
 * caches live under, named values, and temporary files.
 */
package com.thinkfree.io;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DocumentSession {

    private String uri;
    private File staticBaseDir;
    private Map<String, Object> values = new HashMap<String, Object>();

    public DocumentSession(String uri, File staticBaseDir) {
        this.uri = uri;
        this.staticBaseDir = staticBaseDir;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The folder's path, ending in the separator.
     */
    public String getStaticBaseDir() {
        return staticBaseDir.getAbsolutePath() + File.separator;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * A new empty file that is deleted when the JVM exits.
     */
    public File createTempFile() throws IOException {
        File file = File.createTempFile("session", ".tmp");
        file.deleteOnExit();
        return file;
    }
}
