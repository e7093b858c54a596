/*
 * Calls a SOAP method over HTTPS and returns its result as one string. callSoap reads the server
 * host and path from LogCollectionController's provider into static fields shared by all
 * instances. It builds a SoapObject from the parameter map, wraps it in an envelope, logs the
 * serialized request and sends it through HttpsRequest.
 */
package zenvoria;

import android.content.Context;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.zenvoria.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

import support.LogCollectionController;
import xml.SoapXmlSerializer;

public class SoapClient {
	public static final String TAG = TagUtil.tagFor(SoapClient.class);
	public Context context;

	public SoapClient(Context context) {
		this.context = context;
	}

	/**
	 * Serializes the envelope to bytes ending in CR LF; callSoap uses it to log the request.
	 */
	public final byte[] serializeRequest(org.ksoap2.SoapEnvelope soapEnvelope) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write("".getBytes());
		XmlSerializer sr = new SoapXmlSerializer();
		sr.setOutput(outputStream, null);
		soapEnvelope.write(sr);
		sr.flush();
		outputStream.write(13);
		outputStream.write(10);
		outputStream.flush();
		return outputStream.toByteArray();
	}

	/**
	 * The address fields are static, so every instance shares them and each callSoap overwrites
	 * them.
	 */
	public static String host = null;
	public static String path = null;
	public static String fullUrl = null;
	public static String baseUrl = null;
	public static String serviceUrl = null;
	/**
	 * Port and timeout in milliseconds, used for every request.
	 */
	public static int port = 443;
	public static int timeout = 20 *1000;

	public final void refreshServerAddress() {
		host = LogCollectionController.getProvider().getCarrierName(context);
        path = LogCollectionController.getProvider().getBrand(context);

        baseUrl = "https://"+host+"/";
        fullUrl = "https://"+host+path;
        serviceUrl = baseUrl;
	}

	/**
	 * Returns an empty string when the reply is null or an exception happens before the result is
	 * read; an exception inside the join returns the part built so far. Each map value must be a
	 * String, or a ClassCastException is thrown and caught like any other failure.
	 */
	public String callSoap(String methodName, Map params) {
		refreshServerAddress();
		String resp = "";
        String szSoapAction = serviceUrl + methodName;
        org.ksoap2.serialization.SoapObject resultSoapObject = null;

        try {
            // Create request parameter
        	org.ksoap2.serialization.SoapObject rpc = new org.ksoap2.serialization.SoapObject(baseUrl, methodName);

        	Iterator<String> itorkey = ((Set<String>) params.keySet()).iterator();
        	while(itorkey.hasNext()) {
        		String key = itorkey.next();
        		String val = (String) params.get(key);
        		rpc.addProperty(key, val);
        	}

            // Create envelope 
            org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(
                      110);
            // dotNet selects ksoap2's .NET-style serialization, and env sets the SOAP 1.2 envelope
            // namespace.
            envelope.dotNet = true;
            envelope.env = "http://www.w3.org/2003/05/soap-envelope";

            // Put the rpc in the envelope
            envelope.bodyOut = rpc;
            envelope.setOutputSoapObject(rpc);
            String envelopeStr = new String(serializeRequest(envelope));
            LogUtil.log(TAG,"envelope:"+envelopeStr);

            HttpsRequest httpTransport = new HttpsRequest(host, port,path, timeout);
            // debug makes the transport keep requestDump and responseDump, which are logged below.
            httpTransport.debug = true;
            LogUtil.log(TAG,"soap action:"+szSoapAction);
            httpTransport.call(szSoapAction,envelope);

            // Get the response
            Object response = envelope.getResponse();
            if (response != null) {
		        LogUtil.log(TAG,"requestDump: " + httpTransport.requestDump);
		        LogUtil.log(TAG,"responseDump: " + httpTransport.responseDump);
                // A SoapObject result joins its properties with commas, so three properties a, b
                // and c give 'a,b,c'; any other result is its toString().
                if(response instanceof org.ksoap2.serialization.SoapObject) {
                	resultSoapObject = (org.ksoap2.serialization.SoapObject)response;
                	LogUtil.log(TAG,"result.getPropertyCount():" + resultSoapObject.getPropertyCount());
	                for(int j = 0; j < resultSoapObject.getPropertyCount(); j++) {
	                	if( j < resultSoapObject.getPropertyCount()-1) {
	                		resp = resp + resultSoapObject.getProperty(j)+",";
	                	} else {
	                		resp = resp + resultSoapObject.getProperty(j);
	                	}
	                	LogUtil.log(TAG, "result.getProperty:"+resultSoapObject.getProperty(j).toString());
	                }
                } else {
                	Log.debug(TAG, "not instanceof SoapObject: " + response.toString());
                	resp = response.toString();
                }
            }

        } catch(Exception ex) {
        	ex.printStackTrace();
        }

		return resp;
	}

}
