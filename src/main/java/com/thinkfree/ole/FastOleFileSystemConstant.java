/*
 * Marks the file system that reads compound files from its cache folder.
 */
package com.thinkfree.ole;

public interface FastOleFileSystemConstant {
}
