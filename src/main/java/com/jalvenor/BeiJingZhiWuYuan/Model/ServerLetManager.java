/*
 * Sends form-encoded requests to one servlet endpoint and returns its text reply. getWeather and
 * getLogin build func=... bodies with URL-encoded values and pass them to HttpPostFunc.
 * HttpPostFunc posts the body and never throws; any failure comes back as a JSON string with
 * retCode -2001. getLogin then parses the reply to extract a session.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerLetManager {
	public static String serverUrl = "https://api.example:8083/axis2/servlet/WirelessInterface";
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	static int timeout = 7*1000;
	
	/**
	 * A null value becomes the text null; if UTF-8 were unsupported, the raw text would be sent.
	 */
	private static String encodeParam(String v) {
		String s = String.valueOf(v);
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	public static String getWeather(String spotName) {
		StringBuffer req= new StringBuffer();
		req.append("func=getWeatherOfBeautySportWithSpotName&spotName=");
		req.append(encodeParam(spotName));
		return HttpPostFunc(req.toString());
	}
	
	public static String getLogin(String userid,String vPass) {
		StringBuffer req= new StringBuffer();
		req.append("func=login&userid=");
		req.append(encodeParam(userid));
		req.append("&vPass=");
		req.append(encodeParam(vPass));
		String getReturn = HttpPostFunc(req.toString());
		if( getReturn != null && getReturn.equals("") == false ) {
			try{     
				 JSONTokener jsonParser = new JSONTokener(getReturn); 
				 JSONObject retObj = (JSONObject)jsonParser.nextValue();
				 // Only retCode 1 yields the session. Any other code, including the -2001 failure
				 // reply, and any parse error give null.
				 String ret = retObj.getString("retCode");
				 if(ret != null && ret.equals("1") ) 
					 getReturn = retObj.getString("session");
				 else 
					 getReturn = null;
			}
			catch(Exception ex){
				ex.printStackTrace();
				getReturn = null;
			}			
		}
		else
			getReturn = null;
		return getReturn;
	}

	public static String HttpPostFunc(String request) { 
        String receiveString = "";   
        OutputStreamWriter out = null;   
        BufferedReader in = null;   
        try {   
            URL url = new URL(serverUrl);   
            URLConnection connection = url.openConnection();
            // Enabling output makes the connection send the body as a POST.
            connection.setDoOutput(true);
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);   
            // The body is written in the platform default charset and the reply is read as GB2312;
            // reply lines are joined without separators.
            out = new OutputStreamWriter(connection.getOutputStream());   
            out.write(request);   
            out.flush();   
            out.close();   
            out = null;   
            in = new BufferedReader(new InputStreamReader(   
                    connection.getInputStream(),"GB2312"));   
            String inLine;   
            while ((inLine = in.readLine()) != null) {   
                receiveString += inLine;   
            }   
            in.close();   
            in = null;   
        }   
        catch (Exception e) {
        	// Any failure is reported in the same JSON shape as a server reply, so callers parse
        	// only one format.
        	receiveString = "{\"retCode\":\"-2001\",\"retExplain\":"+JSONObject.quote(e.getMessage())+"}"; 				   
        }   
        finally {   
            try {   
                if (out != null)   
                    out.close();   
                if (in != null)   
                    in.close();   
            }   
            catch (Exception ex) { 				   
            }   
        }   
        return receiveString;   
    }   	
	
}
