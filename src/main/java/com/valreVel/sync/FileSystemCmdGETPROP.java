/*
 * Answers GET requests for one storage property of the sync directory and returns it as a UTF-8
 * string. The property is free capacity, total capacity or volume ID, selected by the
 * case-insensitive name parameter. The command itself needs no token, but every name except
 * volumeid is re-checked with AuthUtils.isRequestAuthorized and answered with 403 if that fails.
 * getVolumeId gives other code the same volume ID computation.
 */
package com.valreVel.sync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.ByteEncoding;
import unnamed.FileTypes;
import unnamed.NetworkUtils;
import unnamed.StorageLocator;

/**
 * Return file system properties.
 */
public class FileSystemCmdGETPROP
{
	public static boolean supportsMethod(String method) {
		return method.equals("GET");
	}

	public static boolean requiresAuthentication() {
		return false;
	}

	public static void execute(	HttpRequest request, HttpResponse response,
								HttpContext context, boolean authenticated ) {
		Map<String, String> params = NetworkUtils.parseQuery(request.getRequestLine().getUri());
		if( !params.containsKey("name") )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("No property name was provided. Add a name parameter");
			return;
		}
		
		String name = params.get("name").toLowerCase(Locale.ENGLISH);
		SyncService service = (SyncService)context.getAttribute("service");
		
		// This check reads the token from the request again rather than using the authenticated
		// flag passed in.
		if( authenticationRequiredForProperty(name) && !AuthUtils.isRequestAuthorized(request, service) )
		{
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			return;
		}

		Context androidContext = service.getApplicationContext();
		String value = getProperty(androidContext, name);
		// Unknown names reach this point as null and are answered with 400.
		if( value == null )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("No such property.");
			return;
		}
		
		try
		{
			response.setEntity(new StringEntity(value, "UTF-8"));
		}
		catch( UnsupportedCharsetException e )
		{
			Log.e(TAG, "encoding error", e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase("Problem encoding response");
			return;
		}
		
		response.setStatusCode(HttpStatus.SC_OK);
	}
	
	private static boolean authenticationRequiredForProperty(String name) {
		// Only volumeid is open, so freecapacity, totalcapacity and any unknown name require
		// authorization; an unauthorized request for an unknown name therefore gets 403, not 400.
		if( name.equals("volumeid") ) {
			return false;
		}
		return true;
	}

	private static String getProperty(Context context, String name) {
		if( name.equals("freecapacity") ) {
			File root = StorageLocator.getSyncDirectory(context);
			// Capacity values are whatever FileTypes reports for the sync directory's path, turned
			// into a decimal string.
			return String.valueOf(FileTypes.getFreeCapacity(root.getPath()));
		} else if( name.equals("totalcapacity") ) {
			File root = StorageLocator.getSyncDirectory(context);
			return String.valueOf(FileTypes.getTotalCapacity(root.getPath()));
		} else if( name.equals("volumeid") ) {
			int serialBits = StorageLocator.getVolumeSerial(StorageLocator.getSyncDirectory(context).getPath());
			ByteBuffer serialBuffer = ByteBuffer.allocate(4);
			// ByteBuffer writes big-endian, so reversing the four bytes gives the serial in
			// little-endian order: 0x11223344 becomes 44 33 22 11 before ByteEncoding turns it
			// into a string.
			serialBuffer.putInt(serialBits);
			byte [] rawBuffer = serialBuffer.array();
			byte [] fullSerial = new byte [] { rawBuffer[3], rawBuffer[2], rawBuffer[1], rawBuffer[0] };
			return ByteEncoding.bytesToString(fullSerial);
		}
		return null;
	}

	public static String getVolumeId(Context context) {
		return getProperty(context, "volumeid");
	}

	private static final String TAG = "FileSystemCmdGETPROP";
}
