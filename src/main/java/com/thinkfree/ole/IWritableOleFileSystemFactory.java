/*
 * A factory whose back end can also write compound files.
 */
package com.thinkfree.ole;

public interface IWritableOleFileSystemFactory extends IOleFileSystemFactory {

    WritableOleFileSystem createWritableOleFileSystem();
}
