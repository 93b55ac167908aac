/*
 * Presents one stream of a compound binary file as a read-only binary. Reads are served from a
 * VirtualStream until changeSourceBinaryOnExport swaps in a copy held in a temporary file; after
 * that swap, every read, size and write call goes to the copy instead. setBinaryCopyOnExport
 * records a flag and a session, and copyPartialBinary uses that stored session for its temporary
 * files.
 */
package com.tf.fastole2;

import com.tf.base.Debug;
import com.tf.base.Fragile;
import com.tf.io.ISeekable;
import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.FileRoBinary;
import com.thinkfree.io.ILazyCopiable;
import com.thinkfree.io.IoUtil;
import com.thinkfree.io.RoBinary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** a implementation of RoBinary for compound binary document
 *  it has a VirtualStream to covert the fragmented data in the compound binary to a continuous data.
 */
public class TFRoBinary extends RoBinary implements ILazyCopiable, Fragile
{
	private VirtualStream virtualStream;
	
	private boolean isCopy;
	
	private DocumentSession documentSession;
	
	/**
	 * Null until changeSourceBinaryOnExport succeeds and never cleared afterwards; close still
	 * closes only the virtual stream.
	 */
	private RoBinary clonedBinary;
	
	public TFRoBinary(VirtualStream virtualStream){
		this.virtualStream = virtualStream;
	}
	
	@Override
	public void close(){
		virtualStream.close();
	}
	
	@Override
	public InputStream createInputStream(){
		if(clonedBinary == null){
			return new TFSeekableInputStream(virtualStream);
		}else{
			return clonedBinary.createInputStream();
		}
	}
	
	@Override
	public byte get(int i){
		return clonedBinary == null ? virtualStream.readByte(i) : clonedBinary.get(i);
	}
	
	public byte[] getBytes(){
		return copyToBytes();
	}
	
	@Override
	public int getSize(){
		return clonedBinary == null ? virtualStream.getVirtualStreamSize() : clonedBinary.getSize();
	}

    public byte[] copyToBytes (int start, int size) {
		byte[] bytes = null;
        // A size of zero or less returns null, not an empty array.
        if (size > 0) {
            if (clonedBinary == null) {
            	bytes = new byte[size];
            	virtualStream.readBytes(start, bytes, 0, size);
            } else {
            	bytes = clonedBinary.copyToBytes(start, size);
            }
        }
        return bytes;
    }
	
	@Override
    public void writeTo (OutputStream outputStream)
        throws IOException
    {
		if (clonedBinary == null)
		{
			virtualStream.writeTo(outputStream);
		}
		else
		{
			clonedBinary.writeTo(outputStream);
		}
    }

	public boolean isCopy() {
        return isCopy;
    }
    
    void setBinaryCopyOnExport(boolean flag, DocumentSession session) {
        this.isCopy = flag;
        this.documentSession = session;
    }
    
    /**
     * returns a partial binary.
     * since it copies the requested binary part of the original binary to a temporal file,
     * it is a heavy component to occupy the disk.
     */
    public RoBinary copyPartialBinary(int start, int size) {
	// Uses the session stored by setBinaryCopyOnExport. If that was never called, the session is
	// null, the call on it inside copyBinary throws, and the catch there makes this return null.
	return copyBinary(documentSession, start, size);
    }

    /**
     * copies the original binary data to a temporal binary file and force to refer the temporal binary file.
     * does nothing if the binary has already been copied.
     * 
     * @param session the document session for current document importing.
     * @throws IOException if the binary is empty or the copy fails
     */
    void changeSourceBinaryOnExport(DocumentSession session) throws IOException {

        // Only the first successful call copies; later calls keep the existing copy. The copy
        // covers bytes 0 up to getSize(), so for a 100-byte stream all 100 bytes are requested.
        if (clonedBinary == null) {
            int size = getSize();
            if (size <= 0) throw new IOException("The original binary has a invalid stream size!!");

            RoBinary roBinary = copyBinary(session, 0, size);
            if (roBinary == null) {
                throw new IOException("fail to create FileRoBinary!!");
            } else {
                if (Debug.isDebug()) System.out.println("compare data: " + size + " -> " + roBinary.getSize());
            }
            clonedBinary = roBinary;
        }
    }

    /**
     * Opens a fresh input stream, seeks to start, and copies size bytes into a new temporary file
     * from the session. Any Throwable is printed and turns into a null result, and both streams
     * are closed in the finally block whether or not the copy worked.
     */
    private FileRoBinary copyBinary(DocumentSession session, int start, int size) {
        FileRoBinary roBin = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            File file = session.createTempFile();    
            is = createInputStream();
            os = new FileOutputStream(file);
            ((ISeekable) is).seek(start);
            IoUtil.copyPartial(is, os, size);
            roBin = RoBinary.createFileRoBinary(file);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IoUtil.close(is);
            IoUtil.close(os);
        }
        return roBin;
    }
}
