/*
 * Sends HTTP GET and POST requests with Apache HttpClient and downloads images, returning null
 * instead of throwing when a request fails. executePost and executeGet log their parameters when
 * logging is enabled, build the request and run it on a fresh client from getSharedClient, so no
 * connection pool or cookies carry over between calls. downloadBitmap goes through executeGet and
 * decodes the body of a 2xx response.
 */
package com.zenberel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Вспомогательные методы для выполнения HTTP-запросов.
 * Каждый вызов {@link #getSharedClient()} создаёт новый HttpClient.
 *
 */
public class SharedHTTPClient {
	
	private SharedHTTPClient(){}
    
    public static HttpClient getSharedClient() {
        // Both timeouts are in milliseconds, so connecting and each wait for data give up after 10
        // seconds. The pool allows at most 5 connections, though each returned client gets its own
        // manager.
        final BasicHttpParams httpParameters = new BasicHttpParams();
        // Время ожидания создания соединения
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        // Время ожидания данных
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        // Максимальное количество одновременных соединений
        ConnManagerParams.setMaxTotalConnections(httpParameters, 5);
        
        // Registers plain sockets on port 80 and TLS sockets on port 443, so URLs with any other
        // scheme can't be executed.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));     
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
        
        return new DefaultHttpClient(cm, httpParameters);
    }
    
	
	public static HttpResponse executePost(String url, List<NameValuePair> pairs){    	  	
    	// This parameter string is built only for the debug log and shows raw, unencoded values.
    	if (Log.LOG_ENABLED) {
    		StringBuilder sb = new StringBuilder();
    		if (pairs != null){
    			for (NameValuePair p:pairs){
    				if (sb.length() != 0){
    					sb.append('&');
    				}
    				sb.append(p.getName());
    				sb.append('=');
    				sb.append(p.getValue());
    			}
    		}
    		Log.d("Executing post request with url: "+url+" with params: "+sb.toString());
    	}
    	try {        	
        	HttpPost request = new HttpPost(url);
        	// Without pairs no entity is set and the POST goes out with an empty body; otherwise
        	// the pairs are sent as a UTF-8 form-encoded body.
        	if (pairs != null && pairs.size() > 0){
        		request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        	}
			return getSharedClient().execute(request);
        } catch (Exception e){
        	// Any failure, including timeouts and unknown hosts, ends in a null return, so callers
        	// must check for null.
        	if (Log.LOG_ENABLED) {
        		Log.e("Failed to perform post http request for url: "+url);
        		e.printStackTrace();
        	}
		}
        return null;
	}
	
	public static HttpResponse executeGet(String url, List<NameValuePair> pairs){
		if (Log.LOG_ENABLED) {
    		StringBuilder sb = new StringBuilder();
    		if (pairs != null){
    			for (NameValuePair p:pairs){
    				if (sb.length() != 0){
    					sb.append('&');
    				}
    				sb.append(p.getName());
    				sb.append('=');
    				sb.append(p.getValue());
    			}
    		}
    		Log.d("Executing get request with url: "+url+" with params: "+sb.toString());
    	}
		
		// Если есть параметры, то добавляем их к url
        if (pairs != null && pairs.size() > 0) {
        	final StringBuilder sb = new StringBuilder(64);
            sb.append(url);
            sb.append('?');
            
            boolean isFirst = true;
            for (NameValuePair pair : pairs){
                if (!isFirst){
                	sb.append("&");
                }
                isFirst = false;
                sb.append(pair.getName()).append("=").append(URLEncoder.encode(pair.getValue()));                        
            }

            url = sb.toString();
        }
		
		try {
        	HttpGet request = new HttpGet(url);
        	return getSharedClient().execute(request);
        } catch (Exception e){
        	if (Log.LOG_ENABLED) {
        		Log.e("Failed to perform get http request for url: "+url);
        		e.printStackTrace();
        	}
		}
        return null;
	}
	
	public static Bitmap downloadBitmap(final String url) {
		Log.d("Downloading bitmap from " + url);
		HttpResponse response = executeGet(url, null);
		if (response != null) {
			// Only 2xx statuses are decoded; other statuses, a null response and stream errors all
			// give null.
			if ((response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() < 300)) {
				try {
					InputStream content = response.getEntity().getContent();
					// decodeStream returns null for data it can't decode, and that null is passed
					// back as is.
					Bitmap bitmap = BitmapFactory.decodeStream(content);
					content.close();
					if(bitmap != null) {
						// DENSITY_DEFAULT is 160 dpi, so the bitmap is scaled as a medium-density
						// image when drawn.
						bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					}
					return bitmap;
				} catch (IllegalStateException e) {
					return null;
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}

}
