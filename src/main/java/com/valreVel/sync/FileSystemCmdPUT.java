/*
 * Stores an uploaded request body as a file under the sync directory. execute checks the query's
 * path and the body, resolves the path against the sync directory, then copies the body to the
 * file in 8 KB reads between the service's onFileOpened and onFileClosed calls, pushing the ping
 * deadline back while the upload runs. A body shorter or longer than its declared length is
 * deleted and answered 400; a complete one goes to onFileSystemPut and gets 201 Created.
 */
package com.valreVel.sync;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import unnamed.FileTypes;
import unnamed.NetworkUtils;
import unnamed.StorageLocator;

/**
 * Copies a file from the client into the sync directory (?path= as for GET, the body is the
 * file). A complete file is handed to the service, which adds it to the library.
 */
public class FileSystemCmdPUT
{
	/**
	 * POST is handled exactly like PUT.
	 */
	public static boolean supportsMethod(String method)
	{
		return method.equals("PUT") || method.equals("POST");
	}

	public static boolean requiresAuthentication()
	{
		return true;
	}

	public static void execute(	HttpRequest request, HttpResponse response,
								HttpContext context, boolean authenticated ) throws IOException
	{
		Map<String, String> params = NetworkUtils.parseQuery(request.getRequestLine().getUri());
		HttpEntity body = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest)request).getEntity() : null;
		if( !params.containsKey("path") || body == null )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("Provide a path and the file's content");
			return;
		}

		String path = params.get("path");
		if( path.startsWith("/") ) path = path.substring(1);
		// The leading slash goes first, then the dot of a leading ".valreVel/", so
		// "/.valreVel/a.mp3" becomes "valreVel/a.mp3".
		if( path.startsWith(".valreVel/") ) path = path.substring(1);

		SyncService service = (SyncService)context.getAttribute("service");
		File syncDirectory = StorageLocator.getSyncDirectory(service.getApplicationContext());
		File file = new File(syncDirectory, path);
		// Anything isInsideDirectory rejects gets 403, as do the sync directory itself and an
		// existing folder, so the body is never written over a directory.
		if( !FileSystemCmdGET.isInsideDirectory(syncDirectory, file) || file.equals(syncDirectory) || file.isDirectory() )
		{
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			return;
		}
		// FileOutputStream does not create missing parent folders, so they are made first.
		file.getParentFile().mkdirs();

		String remoteAddress = (String)context.getAttribute("RemoteAddress");
		// Locks taken here are released through the scheduleLockRelease call that
		// RequestListenerThread makes after each request.
		service.acquireWakeLocks(context);
		service.onFileOpened(file);
		long expected = body.getContentLength();
		long written = 0;
		boolean completed = false;
		try
		{
			InputStream in = body.getContent();
			OutputStream out;
			try
			{
				out = new FileOutputStream(file);
			}
			catch( IOException e )
			{
				// If the file can't be opened, the request stream is closed before the error
				// propagates, and the outer finally still reports the file closed as incomplete.
				in.close();
				throw e;
			}
			try
			{
				byte [] buffer = new byte[8192];
				long lastReportTime = System.currentTimeMillis();
				int length;
				while( (length = in.read(buffer)) != -1 )
				{
					out.write(buffer, 0, length);
					written += length;
					// as for GET: a long upload keeps the sync alive
					if( System.currentTimeMillis() - lastReportTime > 2000 )
					{
						if( service.isSyncingWith(remoteAddress) ) service.resetPingTimer();
						lastReportTime = System.currentTimeMillis();
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A negative content length means the length is unknown, so any body counts as
			// complete; otherwise a Content-Length of 5000 with 3000 bytes read marks the upload
			// incomplete.
			completed = expected < 0 || written == expected;
		}
		finally
		{
			service.onFileClosed(file, completed);
		}

		if( !completed )
		{
			Log.e(TAG, "incomplete upload of " + file.getPath() + ": " + written + " of " + expected);
			// The partial file is removed, so a truncated copy is never handed to onFileSystemPut.
			file.delete();
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		service.onFileSystemPut(remoteAddress, file.getPath(), FileTypes.getMimeType(file.getName()));
		response.setStatusCode(HttpStatus.SC_CREATED);
	}

	private static final String TAG = "FileSystemCmdPUT";
}
