/*
 * Builds an XML listing of the sync directory for an authenticated GET and sends it,
 * gzip-compressed when the first Accept-Encoding header mentions gzip. XmlUtility writes either
 * into a GZIPOutputStream wrapping an in-memory buffer or into the buffer itself. The gzip stream
 * must be closed before the bytes are taken, so that its trailer is included. XmlFile and
 * getDirectoryForRelativePath model a directory tree in memory, with children added by hand rather
 * than read from disk.
 */
package com.valreVel.sync;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.StorageLocator;

/**
 * Returns the list of files under the sync directory as XML, gzipped when
 * the client accepts gzip encoding.
 */
public class FileSystemCmdLIST
{
	public static boolean supportsMethod( String method )
	{
		return method.equals("GET");
	}

	public static boolean requiresAuthentication()
	{
		return true;
	}

	public static void execute(	HttpRequest request, HttpResponse response,
								HttpContext context, boolean authenticated )
	{
		boolean okToUseGzip = true;
		Header [] acceptHeaders = request.getHeaders("Accept-Encoding");
		// Any occurrence of the text gzip in that first header value enables compression.
		if( (acceptHeaders == null) || (acceptHeaders.length == 0) || (acceptHeaders[0] == null) ||
			(acceptHeaders[0].getValue() == null) || (acceptHeaders[0].getValue().indexOf("gzip") == -1) )
		{
			okToUseGzip = false;
		}
		
		SyncService service = (SyncService)context.getAttribute("service");
		Context androidContext = service.getApplicationContext();

		service.acquireWakeLocks(context);
		
		File rootDirectory = StorageLocator.getSyncDirectory(androidContext);
		ByteArrayOutputStream encodeBuffer = new ByteArrayOutputStream();
		GZIPOutputStream zipStream = null;
		if( okToUseGzip )
		{
			try
			{
				zipStream = new GZIPOutputStream(encodeBuffer);
			}
			catch( IOException e )
			{
				Log.e(TAG, "gzip error", e);
				// If the gzip stream cannot be created, the listing is sent uncompressed instead
				// of failing.
				okToUseGzip = false;
			}
		}
		
		OutputStream writeTarget = okToUseGzip ? zipStream : encodeBuffer;
		try
		{
			XmlUtility.exportToXml(rootDirectory, writeTarget);
		}
		catch( Exception e )
		{
			Log.e(TAG, "error writing xml", e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase("Problem encoding XML result");
			return;
		}
		
		byte [] xml;
		try
		{
			if( okToUseGzip )
			{
				zipStream.close();
			}
			xml = encodeBuffer.toByteArray();
		}
		catch( IOException e )
		{
			Log.e(TAG, "error getting xml bytes", e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase("Problem writing XML result");
			return;
		}
		finally
		{
			try
			{
				encodeBuffer.close();
			}
			catch( IOException e )
			{
				Log.e(TAG, "error closing stream");
			}
		}

		ByteArrayEntity entity = new ByteArrayEntity(xml);
		entity.setContentType("text/xml; charset=UTF-8");
		// Content-Encoding is set only when the bytes really are gzipped, so clients decode them
		// correctly.
		if( okToUseGzip ) entity.setContentEncoding("gzip");
		response.setEntity(entity);

		response.setStatusCode(HttpStatus.SC_OK);
	}

	private static XmlFile getDirectoryForRelativePath( XmlFile dir, String relPath )
	{
		// Walks every path token except the last, creating any missing XmlFile along the way, and
		// returns the parent of the final name: for a/b/c.txt it ensures a and a/b exist under dir
		// and returns a/b.
		String [] pathTokens = relPath.split(File.separator);
		for( int n = 0; n < (pathTokens.length - 1); n++ )
		{
			String pathPart = pathTokens[n];
			XmlFile child = (XmlFile)dir.getFile(pathPart);
			if( child == null )
			{
				child = new XmlFile(dir.getPath() + File.separator + pathPart);
				dir.addFile(child);
			}
			dir = child;
		}
		return dir;
	}
	
	/**
	 * A file that can be serialized as XML. Keeps a map and list of children
	 * rather than making a directory scan each time.
	 */
	static public class XmlFile extends File
	{
		public XmlFile(String path)
		{
			super(path);
			list = new ArrayList<File>();
			map = new HashMap<String, File>();
		}

		public void addFile( File file )
		{
			// The list keeps insertion order for listFiles and the map gives lookup by name;
			// adding a second file with the same name appends it to the list but replaces the
			// first one in the map.
			list.add(file);
			map.put(file.getName(), file);
		}
		
		public File getFile( String name )
		{
			return map.get(name);
		}

		/**
		 * Returns any files being managed under this root.
		 */
	    @Override
	    public File[] listFiles()
	    {
	        // Returns only the children added through addFile, never a scan of the real directory.
	        return list.toArray(new File[list.size()]);
	    }
	    
	    public ArrayList<File> list = null;
	    public HashMap<String, File> map = null;
	}

	private static final String TAG = "FileSystemCmdLIST";
}
