/*
 * Serves a file from the sync directory for an authenticated GET and honours a single Range
 * header. The path query parameter is resolved against the sync directory and answered with 404
 * unless the file stays inside that directory and is readable. The parsed range goes into a
 * FileEntity, whose write-progress callback keeps the service's ping timer alive while the
 * transfer runs. The status is 206 when a range length was set and 200 otherwise.
 */
package com.valreVel.sync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import unnamed.FileTypes;
import unnamed.NetworkUtils;
import unnamed.StorageLocator;
import unnamed.WriteProgressListener;

/**
 * Copies files from the device.
 */
public class FileSystemCmdGET
{
	public static boolean supportsMethod(String method)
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
		Map<String, String> params = NetworkUtils.parseQuery(request.getRequestLine().getUri());
		if( !params.containsKey("path") )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("Provide a path to get");
			return;
		}
		
		String path = params.get("path");
		if( path.startsWith("/") ) path = path.substring(1); // relative path is okay
		// For example, .valreVel/a.txt becomes valreVel/a.txt under the sync directory.
		if( path.startsWith(".valreVel/") ) path = path.substring(1); // drop the leading dot of the .valreVel prefix

		SyncService service = (SyncService)context.getAttribute("service");
		Context androidContext = service.getApplicationContext();
		
		File syncDirectory = StorageLocator.getSyncDirectory(androidContext);
		File file = new File(syncDirectory, path);
		if( !isInsideDirectory(syncDirectory, file) || !file.exists() || !file.canRead() )
		{
			Log.d(TAG, "file not found: " + file.getPath() );
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			return;
		}
		
		final String remoteAddress = (String)context.getAttribute("RemoteAddress");
		service.acquireWakeLocks(context);
		
		long rangeStart = 0;
		long rangeLength = 0;
		Header[] ranges = request.getHeaders("Range");
		if( (ranges != null) && (ranges.length > 0) && (ranges[0] != null) )
		{
			// expecting form bytes=<start>-<end>
			final String bytesKey = "bytes=";
			String headerValue = ranges[0].getValue();
			if( (headerValue != null) && headerValue.startsWith(bytesKey) && (headerValue.length() > bytesKey.length()) )
			{
				String rangeSpec = headerValue.substring(bytesKey.length());
				// Examples: bytes=100-199 gives start 100 and length 100, while bytes=100- splits
				// into one part, so the length runs to the end of the file.
				String [] parts = rangeSpec.split("-");
				if( parts.length >= 1 )
				{
					try
					{
						// Values are parsed as int, so offsets past Integer.MAX_VALUE, or an empty
						// start as in bytes=-500, throw and fall back to sending the whole file.
						rangeStart = Integer.valueOf(parts[0]);
						if( parts.length == 2 )
						{
							long rangeEnd = Integer.valueOf(parts[1]);
							rangeLength = rangeEnd - rangeStart + 1;
						}
						else
						{
							rangeLength = file.length() - rangeStart;
						}
					}
					catch( NumberFormatException e )
					{
						Log.e(TAG, "couldn't parse range bytes", e);
						rangeStart = rangeLength = 0;
					}
				}
			}
		}

		String contentType = FileTypes.getMimeType(file.getName());
		FileEntity entity = new FileEntity(file, contentType, rangeStart, rangeLength);
		entity.setListener(new WriteProgressListener() {
			@Override
			public void onWrite( int bytes, byte [] buffer ) {
				// Called from FileEntity.writeTo after each chunk; lastReportTime starts when the
				// entity is created, so the first reset can happen two seconds after the response
				// is built.
				long elapsedTime = System.currentTimeMillis() - lastReportTime;
				if( elapsedTime > 2000 ) {
					// reset the ping timer at most every two seconds while syncing with this client
					if( service.isSyncingWith(remoteAddress) ) {
						service.resetPingTimer();
					}
					lastReportTime = System.currentTimeMillis();
				}
			}
			private long lastReportTime = System.currentTimeMillis();
		});
		response.setEntity(entity);
		response.setStatusCode(rangeLength != 0 ? HttpStatus.SC_PARTIAL_CONTENT : HttpStatus.SC_OK);
	}
	
	public static boolean isInsideDirectory( File directory, File file )
	{
		try
		{
			// Canonical paths resolve .. segments and symbolic links before the prefix test, so
			// sync/../other is compared as other.
			String directoryPath = directory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if( filePath.equals(directoryPath) ) return true;
			// The trailing separator stops a sibling such as /data/sync2/x from matching the
			// directory /data/sync.
			if( !directoryPath.endsWith(File.separator) ) directoryPath += File.separator;
			return filePath.startsWith(directoryPath);
		}
		catch( IOException e )
		{
			return false;
		}
	}

	private static final String TAG = "FileSystemCmdGET";
}
