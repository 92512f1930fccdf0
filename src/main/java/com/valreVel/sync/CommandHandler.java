package com.valreVel.sync;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Executes commands from the sync service. Each command is a class with
 * static supportsMethod and execute methods. The last segment of the URL
 * path is turned into a class name and that class is run. For example, with
 * the prefix FileSystemCmd, /FileSystem/GET results in running the
 * FileSystemCmdGET class.
 */
public class CommandHandler implements HttpRequestHandler
{
	/**
	 * @param packagePrefix the prefix to add to the URL path to turn it into
	 * the specific class for the command.
	 */
	public CommandHandler( String packagePrefix )
	{
		super();
		this.packagePrefix = packagePrefix;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException
	{

		SyncService service = (SyncService)context.getAttribute("service");
		
		// authenticate the request right now if user has set a token
		boolean authenticated = AuthUtils.isRequestAuthorized(request, service);
	
		// get the command name
		RequestLine requestLine = request.getRequestLine();
		String method = requestLine.getMethod().toUpperCase(Locale.ENGLISH);

		String command = requestLine.getUri();
		
		// remove any URL parameters
		int queryIndex = command.indexOf('?');
		if( queryIndex != -1 )
		{
			command = command.substring(0, queryIndex);
		}
			
		// keep only the last path segment
		int slashIndex = command.lastIndexOf('/');
		if( slashIndex != -1 ) command = command.substring(slashIndex + 1);

		if( command.length() == 0 )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("No command found");
			return;
		}
		
		Log.d(TAG, "handling request: " + requestLine.getUri());

		
		// change the command to a class name
		String clsName = this.getClass().getPackage().getName() + "." + packagePrefix + command.toUpperCase(Locale.ENGLISH); 
		try
		{
			Class<?> cls;
			cls = Class.forName(clsName );
			Object supportsMethod = cls.getDeclaredMethod("supportsMethod", String.class).invoke(null, method );
			if( (false == (supportsMethod instanceof Boolean)) || (false == ((Boolean)supportsMethod)) )
			{
				Log.d(TAG, "class " + clsName + " does not support method " + method);
				response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				response.setReasonPhrase(clsName + " can not use HTTP method " + method);
				return;
			}
			
			// some commands, e.g. GETPROP, don't require authentication
			boolean requiresAuthentication = false;
			try
			{
				Object retVal = cls.getDeclaredMethod("requiresAuthentication").invoke(null);
				if( false == (retVal instanceof Boolean) )
				{
					Log.e(TAG, "unexpected return value from requiresAuthentication");
				}
				else
				{
					requiresAuthentication = ((Boolean)retVal).booleanValue(); 
				}
			}
			catch( Exception e ) {  /* commands without requiresAuthentication, e.g. LOGIN, run without a token */ }

			// see if we're authenticated
			if( requiresAuthentication && !authenticated )
			{
				Log.e(TAG, "request is not authenticated (invalid token)");
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				return;
			}
		
			try
			{
				cls.getDeclaredMethod("execute", HttpRequest.class, HttpResponse.class, HttpContext.class, boolean.class).
					invoke(null, request, response, context, authenticated);
			}
			catch( Exception e )
			{
				Log.e(TAG, "error executing cmd", e);
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				response.setReasonPhrase("Unexpected exception while handling cmd");
			}
		}
		catch( ClassNotFoundException e )
		{
			Log.e(TAG, "error finding cmd class", e);
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("Couldn't find the specified command");
		}
		catch (Exception e)
		{
			Log.e(TAG, "unknown error", e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase("Unexpected exception while handling cmd");
		}
	}
	
	public final String packagePrefix;
	
	private static final String TAG = "CommandHandler";
}
