/*
 * Common contract for header, stream and mini stream blocks written sequentially.
 */
package com.tf.fastole2;

import java.io.OutputStream;

public interface IWritableBlock {
	/**
	 * Write this Block to OutputStream.
	 * @param os
	 */
	public void writeTo(OutputStream os) throws Exception;
	
	public void logBlock();

}
