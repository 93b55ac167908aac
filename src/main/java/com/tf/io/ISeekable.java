/*
 * A stream whose read position can be read and set.
 */
package com.tf.io;

import java.io.IOException;

public interface ISeekable {

	void seek(long pos) throws IOException;

	long getPointer() throws IOException;
}
