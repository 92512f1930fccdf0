/*
 * Returns all of the service's TXT record entries as an indented UTF-8 XML document, for GET
 * requests and without a token. The map from buildTxtRecords is handed to XmlPropertyWriter with
 * the element names Properties and Property. The document is built fully in memory, and its bytes
 * are sent as a ByteArrayEntity.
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

public class DeviceCmdPROPERTIES
{
	public static boolean supportsMethod(String method) {
		return method.equals("GET");
	}

	public static boolean requiresAuthentication() {
		return false;
	}

	public static void execute(	HttpRequest request, HttpResponse response,
								HttpContext context, boolean authenticated ) {
		SyncService service = (SyncService)context.getAttribute("service");
		
		Hashtable<String, String> dic = service.buildTxtRecords();
		ByteArrayOutputStream writeTarget = new ByteArrayOutputStream();
		try
		{
			XmlSerializer ser = Xml.newSerializer();
			ser.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			ser.setOutput(writeTarget, "UTF-8");
			// Declares UTF-8 and standalone="yes"; endDocument must run before the buffer is read
			// so that all output is flushed into it.
			ser.startDocument("UTF-8", Boolean.TRUE);
			XmlPropertyWriter.writeProperties(dic, "Properties", "Property", ser);
			ser.endDocument();
		}
		catch (IOException e)
		{
			Log.e(TAG, "error writing xml", e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase("Problem encoding XML response");
			return;
		}
		
		byte [] xml = writeTarget.toByteArray();
		ByteArrayEntity entity = new ByteArrayEntity(xml);
		// ByteArrayEntity carries no content type of its own, so the XML type and charset are set
		// here.
		entity.setContentType("text/xml; charset=UTF-8");
		response.setEntity(entity);
		
		response.setStatusCode(HttpStatus.SC_OK);
	}
	
	private static final String TAG = "DeviceCmdPROPERTIES";
}
