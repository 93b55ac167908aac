/*
 * Base for output blocks that end with filler up to a sector boundary. Subclasses write their
 * content first and then call writePaddingByte, which emits paddingBytes copies of one chosen
 * byte.
 */
package com.tf.fastole2;

import java.io.OutputStream;

/**
 * <p><code>AbstractBlock</code>.</p>
 */
abstract class AbstractBlock implements IWritableBlock, CompoundBinaryConstants {
	/**
	 * Count of filler bytes that follow the block content. A value of zero or less makes
	 * writePaddingByte write nothing.
	 */
	protected int paddingBytes;

	/**
	 * <p>Creates a new instance of AbstractBlock.</p>
	 *
	 * @param paddingBytes	the number of unused padding bytes of the block
	 */
	AbstractBlock(int paddingBytes) {
		this.paddingBytes = paddingBytes;
	}
	
	/**
	 * <p>Writes the padding bytes of the block to the <code>OutputStream</code>.</p>
	 *
	 * @param out				<code>OutputStream<code> to write bytes
	 * @param paddingByte		a byte to write per padding byte
	 * @throws Exception		anything goes wrong.
	 */
	protected final void writePaddingByte(OutputStream out, byte paddingByte) throws Exception {
		try {
			byte[] outBytes = new byte[1];
			outBytes[0] = paddingByte;
			for (int i = 0; i < paddingBytes; i++) {
				out.write(outBytes, 0, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
