/*
 * Streams a file, or a byte range of it, into an HTTP response and reports each written chunk to
 * an optional listener. The range is a start offset and a length, where a length of 0 means the
 * whole file; getContentLength and writeTo both follow that rule, so the declared length matches
 * the bytes sent. Each writeTo call opens its own FileInputStream, which is why the entity
 * declares itself repeatable.
 */
package com.valreVel.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

import unnamed.WriteProgressListener;

/**
 * An HttpEntity representing a file. Only the requested range of the
 * file is served.
 */
public class FileEntity extends AbstractHttpEntity implements Cloneable
{
	public FileEntity( File file, String contentType, long rangeStart, long rangeLength )
	{
		super();
		if( file == null )
		{
			throw new IllegalArgumentException("File may not be null");
		}
		this.file = file;
		setContentType(contentType);
		this.rangeStart = rangeStart;
		this.rangeLength = rangeLength;
	}

	public void setListener( WriteProgressListener listener )
	{
		this.listener = listener;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{
		// not supported; the content is only written through writeTo
		return null;
	}

	@Override
	public long getContentLength()
	{
		return rangeLength == 0 ? file.length() : rangeLength;
	}

	@Override
	public boolean isRepeatable()
	{
		return true;
	}

	@Override
	public boolean isStreaming()
	{
		return false;
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException
	{
	    if (outStream == null)
	    {
	        throw new IllegalArgumentException("Output stream may not be null");
	    }

	    FileInputStream inStream = new FileInputStream(file);
        try
        {
	    	if( rangeStart != 0 ) inStream.skip(rangeStart);
	        byte[] tmp = new byte[4096];
	        int length;
	        long totalWritten = 0;
	        long desiredLength = getContentLength();
	        while(true)
	        {
	        	length = inStream.read(tmp);
	        	if( length == -1 ) break;
	
	        	// make sure we don't send more than the requested length if range is used
	        	if( (totalWritten + length) > desiredLength )
	        	{
	        		length = new Long(desiredLength - totalWritten).intValue();
	        	}
	        	
	        	outStream.write(tmp, 0, length);
	        	totalWritten += length;
	        	if( totalWritten == desiredLength ) break;
	        	
	        	// The listener gets the chunk length and the whole buffer, so only the first
	        	// length bytes of the buffer are valid.
	        	if( listener != null ) listener.onWrite(length, tmp);
	        }
            outStream.flush();
        }
        finally
        {
            inStream.close();
        }
	}

	public final File file;
	public long rangeStart;
	public long rangeLength;
    public WriteProgressListener listener;
}
