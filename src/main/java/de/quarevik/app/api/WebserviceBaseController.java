/*
 * Base for webservice clients that share one configured Apache HTTP client. The constructor builds
 * that client with http and https schemes, pool limits, timeouts and UTF-8 charsets. Each
 * protected getter sends one GET or POST through the private getWebserviceResponse and turns the
 * response entity into a string, a DOM root, a pull parser, a bitmap or a raw stream. The string,
 * DOM and bitmap getters read the stream themselves. The pull-parser and stream getters hand it
 * back still open, so the caller must finish reading it.
 */
package de.quarevik.app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvenia.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The base class for the communication with the webservices.
 * This class provides methods to post, get and parse XML, JSON
 * and bitmap data.
 *
 */
public abstract class WebserviceBaseController {
	private static String TAG = WebserviceBaseController.class.getSimpleName();
	/**
	 * Apache http client, created and configured in the constructor
	 */
	protected DefaultHttpClient mHttpClient;
	/**
	 * handler to control retries
	 */
	private static HttpRequestRetryHandler httpRetryHandler = new HttpRequestRetryHandler() {
		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// Returns true for execution counts 1 and 2 and false from 3 on, whatever the kind of
			// IOException.
			if (executionCount < 3)
				return true;
			else
				return false;
		}
	};

	/**
	 * default constructor to set http client configuration
	 * @param timeoutConn
	 * 		time to result response approximately in ms
	 * @param timeoutSocket
	 * 		time to receive the data approximately in ms
	 * @param checkSSLCertificate
	 * 		whether the host names of https urls are verified; if not, all https urls of this controller are accepted
	 */
	protected WebserviceBaseController(int timeoutConn, int timeoutSocket, boolean checkSSLCertificate) {
		X509HostnameVerifier hostnameVerifier;
	    SSLSocketFactory socketFactory;
		SchemeRegistry registry = new SchemeRegistry();
		
		// Register socket layer factories for http(s) connections
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    
	    // With checks on, the shared default factory is registered as is. With checks off, a
	    // separate factory is built below.
	    if (checkSSLCertificate) {
	    	registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    } else {
	    	hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
	    	// a factory of its own: the shared default one keeps checking host names
	    	try {
	    		// Creation can fail with a checked exception. Wrapping it in IllegalStateException
	    		// lets the constructor, which declares none, fail outright instead of leaving
	    		// https unregistered.
	    		socketFactory = new SSLSocketFactory((KeyStore) null);
	    	} catch (Exception e) {
	    		throw new IllegalStateException(e);
	    	}
	    
	    	socketFactory.setHostnameVerifier(hostnameVerifier);
		    registry.register(new Scheme("https", socketFactory, 443));
	    }
	    
		HttpParams httpParams = new BasicHttpParams();
		
		// Each route may hold up to 50 pooled connections and the whole pool up to 200. Reaching
		// the total cap therefore takes at least four distinct hosts (200 / 50 = 4).
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRoute() {
			@Override
			public int getMaxForRoute(HttpRoute route) {
				return 50;
			}
		});
		ConnManagerParams.setMaxTotalConnections(httpParams, 200);
		
		// Both timeouts are in milliseconds; a value of 0 means waiting without limit.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConn);

		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");
		
		// The thread-safe pooled manager lets the single mHttpClient serve requests from several
		// threads at once, within the limits set above.
		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(httpParams,	registry);
		
		mHttpClient = new DefaultHttpClient(connectionManager, httpParams);
	}
	
	/**
	 * gets a JSON response string from a webservice
	 * @param username
	 * 		if it is a secure webservice give the username
	 * @param password
	 * 		if it is a secure webservice give the password
	 * @param url
	 * 		the full url with get parameters
	 * @return
	 * 		the plain response string
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	protected String getWebserviceJson(String username, String password, String url, boolean usePost, ArrayList<NameValuePair> postList, boolean postAsJson) throws Exception {
		// Always asks the helper to request JSON. A GET then carries a JSON Content-Type header,
		// and a POST carries either an Accept header or a JSON-typed body. With postAsJson true,
		// only the value of the first pair is sent as the body.
		String result = "";
		InputStream is = null;
		StringBuilder sb = new StringBuilder();		
		HttpEntity entity = getWebserviceResponse(url, username, password, usePost, postList, postAsJson, true);
		
		is = entity.getContent();
		
		try {
			// Lines are read one at a time and each gets "\n" appended, so original line endings
			// are normalised. For example, a body of "a\r\nb" comes back as "a\nb\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
			String line = null;
			
			while ((line = reader.readLine()) != null)
				sb.append(line + "\n");
			
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error converting result " + e.toString());
			throw e;
		}
		
		Log.d(TAG, "Response: " + result);
		return result;
	}
	
	/**
	 * gets a XML response from a webservice
	 * @param url
	 * 		the full url with get parameters
	 * @param username
	 * 		if it is a secure webservice give the username
	 * @param password
	 * 		if it is a secure webservice give the password
	 * @return
	 * 		a document element, parsed from XML response
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	protected Element getWebserviceXml(String url, String username, String password, boolean usePost, ArrayList<NameValuePair> postList) throws Exception {
		// Parses the whole response into a DOM and returns its root. Unlike the pull-parser and
		// stream getters, it reads and releases the response itself, so the caller is left holding
		// no connection.
		Document document = null;
		
		// using the factory to get a DOM parser
	    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	    builderFactory.setIgnoringElementContentWhitespace(true);
	    // do not expand entity references from the remote document
	    builderFactory.setExpandEntityReferences(false);
	    DocumentBuilder builder = builderFactory.newDocumentBuilder();
	    // the entity for access to the stream
        HttpEntity entity = getWebserviceResponse(url, username, password, usePost, postList);
	    // the stream from http request to deliver
	    InputStream is = entity.getContent();
	    // XML element root
	    Element root;
	    
	    // parse the stream and return
	    try {
	    	document = builder.parse(is);
	    } catch (Exception e) {
	    	throw e;
	    } finally {
	    	// Runs whether or not parsing succeeded. It closes the stream and consumes the entity,
	    	// which hands the connection back to the pool.
	    	if (is != null)
	    		is.close();
	    	if (entity != null)
	    		entity.consumeContent();
	    }
	    // normalize merges adjacent text nodes and drops empty ones below the root, so callers see
	    // one text node per run of text.
	    root = document.getDocumentElement();
	    root.normalize();
	    
	    return root;
	}
	
	/**
	 * gets a XML response from a Webservice, processable for android
	 * @param url
	 * 		the full url with get parameters
	 * @param username
	 * 		if it is a secure webservice give the username
	 * @param password
	 * 		if it is a secure webservice give the password
	 * @return
	 * 		a xml pull parser for android
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	protected XmlPullParser getWebservicePullXml(String url, String username, String password) throws Exception {
		// Always issues a plain GET, with no body and no JSON headers.
		XmlPullParser xpp = null;
	    // using the factory to get a Android parser
        XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes the parser report local names and namespace URIs separately
        // instead of prefixed names.
        pullFactory.setNamespaceAware(true);
        xpp = pullFactory.newPullParser();
        // the entity for access to the stream
        HttpEntity entity = getWebserviceResponse(url, username, password, false, null);
        // the stream from http request to deliver
        InputStream is = entity.getContent();
        // give the stream to be parsable
        xpp.setInput(is, null);
        
        return xpp;
	}
	
	/**
	 * gets a bitmap result from a webservice
	 * @param url
	 * 		the full url with get parameters
	 * @return
	 * 		the bitmap
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	protected Bitmap getWebserviceBitmap(String url) throws Exception {
		// Null credentials mean no authorization header is added.
		return getWebserviceBitmap(url, null, null);
	}

	/**
	 * gets a bitmap result from a webservice
	 * @param url
	 * 		the full url with get parameters
	 * @param username
	 * 		if it is a secure webservice give the username
	 * @param password
	 * 		if it is a secure webservice give the password
	 * @return
	 * 		the bitmap
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	protected Bitmap getWebserviceBitmap(String url, String username, String password) throws Exception {
		Bitmap bitmap = null;
		
		// the entity for access to the stream
        HttpEntity entity = getWebserviceResponse(url, username, password, false, null);
        // the stream from http request to deliver
        InputStream is = entity.getContent();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inPurgeable lets the platform free the decoded pixel memory and decode it again when
        // needed.
        options.inPurgeable = true;
        
        try {
        	// decodeStream returns null instead of throwing when the data is not a decodable
        	// image, so a null bitmap can reach the caller.
        	bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
		    throw e;
		} finally{
			// Cleanup errors are only printed, so they never replace the decoded bitmap or a
			// decode exception already on its way out.
			try {
				if (is != null)
					is.close();
				if (entity != null)
					entity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        return bitmap;
        
	}
	
	/**
	 * gets a bitmap result from a webservice as stream
	 * @param url
	 * 		the full url with get parameters
	 * @param username
	 * 		if it is a secure webservice give the username
	 * @param password
	 * 		if it is a secure webservice give the password
	 * @return
	 * 		the stream of the bitmap data
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	protected InputStream getWebserviceBitmapStream(String url, String username, String password) throws Exception {
		// the entity for access to the stream
        HttpEntity entity = getWebserviceResponse(url, username, password, false, null);
        // the stream from http request to deliver
        InputStream is = entity.getContent();

        // The stream is returned unread. Until the caller reads it to the end or closes it, the
        // connection stays out of the pool.
        return is;
        
	}
	
	/**
	 * gets a result from a webservice.
	 * it is not necessary to give a username and password
	 * @param url
	 * 		the full url with get parameters
	 * @return
	 * 		the http entity of the response
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	private HttpEntity getWebserviceResponse(String url, String username, String password, boolean usePost, ArrayList<NameValuePair> postList) throws Exception {
		// Both JSON flags default to false: a POST body is sent as a URL-encoded form and no JSON
		// header is added.
		return getWebserviceResponse(url, username, password, usePost, postList, false, false);
	}
	
	/**
	 * gets a result from a webservice
	 * @param url
	 * 		the full url with get parameters
	 * @param username
	 * 		if it is a secure webservice give the username
	 * @param password
	 * 		if it is a secure webservice give the password
	 * @return
	 * 		the http entity of the response
	 * @throws Exception
	 * 		if a error occurs send trough
	 */
	private HttpEntity getWebserviceResponse(String url, String username, String password, boolean usePost, ArrayList<NameValuePair> postList, boolean sendJsonPost, boolean explicitlyRequestJson) throws Exception {
		// Builds a GET or POST, adds headers according to the two flags, adds a preemptive Basic
		// authorization header only when both username and password are non-null, and executes the
		// request on the shared client. The entity it returns still holds the open connection. A
		// POST requires a non-null postList.
		HttpResponse response;
		HttpUriRequest queryRequest;

		Log.d(TAG, "Called url: " + url);
		
		// define the request
		if (usePost) {
			queryRequest = new HttpPost(url);
			
			if (sendJsonPost) {
				// In JSON-post mode only the value of the first pair becomes the raw UTF-8 body.
				// Its name and any further pairs are not sent, and an empty list throws
				// IndexOutOfBoundsException.
				StringEntity tmp = new StringEntity(postList.get(0).getValue(), "UTF-8");
				
				// Without explicitlyRequestJson, the body keeps StringEntity's default plain-text
				// content type.
				if (explicitlyRequestJson)
					tmp.setContentType("application/json");
				
				((HttpPost)queryRequest).setEntity(tmp);
			} else {
				// The pairs are form-encoded; for example a=1 and b="x y" become "a=1&b=x+y".
				UrlEncodedFormEntity tmp = new UrlEncodedFormEntity(postList, "UTF-8"); 
				
				// the body stays labeled as a form; JSON is asked for as the answer
				if (explicitlyRequestJson)
					queryRequest.setHeader("Accept", "application/json");
				
				((HttpPost)queryRequest).setEntity(tmp);
			}
			
			// Every pair is logged, including in JSON mode where only the first one was sent.
			for (NameValuePair cur: postList)
				Log.d(TAG, "Sent post data: " + cur.getName() + ": " + cur.getValue());
		}
		else {
			queryRequest = new HttpGet(url);
			
			// A GET has no body, so the JSON request is expressed only through this header.
			if (explicitlyRequestJson)
				queryRequest.setHeader("Content-Type", "application/json; charset=utf-8");
		}
		// add login data to the request header
		if (username != null && password != null)
			queryRequest.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), "UTF-8", false));
		// send the request
		response = mHttpClient.execute(queryRequest);
		
		// The entity is returned unconsumed, and each getter decides when to read and release it.
		return response.getEntity();
	}
}
