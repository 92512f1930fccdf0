/*
 * Answers a status query with an XML document built from the SyncService's state for the calling
 * address. The values are gathered as strings in a Hashtable and serialized in memory through
 * XmlPropertyWriter under the names Status and Property. They are then sent as a UTF-8 text/xml
 * entity, and a serializer error gives 500 with no body.
 */
package com.valreVel.sync;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlSerializer;

import unnamed.XmlPropertyWriter;

/**
 * The state a syncing client checks: whether its sync still runs, when the user cancelled it, when
 * the server started and the device name or passcode last changed, and the battery state.
 * Times read "yyyy-MM-dd HH:mm:ss"; a time that never happened is left out.
 */
public class SyncCmdSTATUS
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
		SyncService service = (SyncService)context.getAttribute("service");
		String syncId = (String)context.getAttribute("RemoteAddress");

		Hashtable<String, String> dic = new Hashtable<String, String>();
		// This is true only when the calling address is the one syncing; another client's sync and
		// no sync both read false.
		dic.put("Syncing", String.valueOf(service.isSyncingWith(syncId)));
		// The cancel time is looked up for this client's id, not for whichever sync is running.
		putIfSet(dic, "CancelTime", service.getCancelTime(syncId));
		putIfSet(dic, "StartTime", service.getStartTime());
		putIfSet(dic, "DeviceNameTime", service.getDeviceNameTime());
		putIfSet(dic, "AuthChangedTime", service.getAuthChangedTime());
		dic.put("BatteryLow", String.valueOf(service.isBatteryLow()));
		dic.put("Plugged", String.valueOf(service.isPlugged()));

		// The whole document is built in memory first, so a failure leaves the response without a
		// partial body.
		ByteArrayOutputStream writeTarget = new ByteArrayOutputStream();
		try
		{
			XmlSerializer ser = Xml.newSerializer();
			ser.setOutput(writeTarget, "UTF-8");
			ser.startDocument("UTF-8", Boolean.TRUE);
			XmlPropertyWriter.writeProperties(dic, "Status", "Property", ser);
			ser.endDocument();
		}
		catch (IOException e)
		{
			Log.e(TAG, "error writing xml", e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		ByteArrayEntity entity = new ByteArrayEntity(writeTarget.toByteArray());
		entity.setContentType("text/xml; charset=UTF-8");
		response.setEntity(entity);
		response.setStatusCode(HttpStatus.SC_OK);
	}

	/**
	 * Hashtable throws on a null value, so unset times are skipped instead of being put.
	 */
	private static void putIfSet(Hashtable<String, String> dic, String name, String value)
	{
		if( value != null ) dic.put(name, value);
	}

	private static final String TAG = "SyncCmdSTATUS";
}
