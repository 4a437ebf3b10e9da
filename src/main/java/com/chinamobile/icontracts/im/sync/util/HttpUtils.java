/*
 * Sends HTTP requests to one configured server and turns the replies into strings or Auth objects.
 * All requests except the avatar download go through doRequest, which builds a new client with
 * getHttpClient and attaches an abort callback to the caller's ConnObservable for the length of
 * the call. It then reads the body, unzipping it when asked, and shuts the client down.
 * authenticate and authenticateToken build query strings for the auth endpoint and fill an Auth
 * from the XML reply through transformXmlToDom and the recursive stepThrough. HttpGet and HttpPost
 * swallow exceptions and return null, while syncContacts passes I/O errors to its caller.
 */
package com.chinamobile.icontracts.im.sync.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.android.internal.util.HexDump;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontracts.im.sync.model.Auth;
import com.chinamobile.icontracts.im.sync.platform.ContactManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * <p>
 * Handle HTTP sync response.
 * </p>
 * 
 */
public final class HttpUtils {
	/**
	 * Connection-establish timeout of 60 seconds, passed to setConnectionTimeout.
	 */
	public static final int HTTP_REQUEST_TIMEOUT_MS = 60 * 1000;

	/**
	 * Wait for data once connected, 120 seconds, which is twice the connect timeout.
	 */
	public static final int SO_TIMEOUT_MS = 2 * 60 * 1000;
	/**
	 * Server root taken from GlobalConfig.serverUrl. The endpoint URIs below add a path to it, and
	 * API_URI and AUTH_URI end in '?' so callers can append an encoded query string directly.
	 */
	public static final String BASE_URL = GlobalConfig.serverUrl("http://203.0.113.35");
	public static final String API_URI = BASE_URL + "/139api.php?";
	public static final String AUTH_URI = BASE_URL + "/getauth.php?";
	public static final String SYNC_URI = BASE_URL
			+ "/m139/client_index.php";
    public static  final String PARAM_QUERY = "query";
    public static  final String PARAM_TOKEN = "token";
    public static  final String PARAM_MOBILE= "mobile";
    public static  final String PARAM_USERNAME= "username";
    public static  final String PARAM_PASSWORD= "password";
    public static  final String PARAM_UID= "userId";
    public static  final String PARAM_VERSION= "version";
	
	
	/**
	 * Builds a new client on every call. Only plain http on port 80 is registered, redirects are
	 * not followed, and the main-thread check runs on every request.
	 */
	public static HttpClient getHttpClient(Context context) {

		final HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params,
				HTTP_REQUEST_TIMEOUT_MS);

		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT_MS);

		// Set the HTTP Socket Buffer Size
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// turn off redirecting.
		HttpClientParams.setRedirecting(params, false);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// The thread-safe manager owns this client's connections, and doRequest shuts it down
		// after each call.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		final HttpClient client = new DefaultHttpClient(manager, params) {

			// Adds sThreadCheckInterceptor to the default processor chain, so a request made on
			// the UI thread throws before anything is sent.
			@Override
			protected BasicHttpProcessor createHttpProcessor() {
				BasicHttpProcessor processor = super.createHttpProcessor();
				processor.addRequestInterceptor(sThreadCheckInterceptor);
				return processor;
			}

			@Override
			protected HttpContext createHttpContext() {
				HttpContext context = new BasicHttpContext();
				context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY,
						getAuthSchemes());
				context.setAttribute(ClientContext.COOKIESPEC_REGISTRY,
						getCookieSpecs());
				context.setAttribute(ClientContext.CREDS_PROVIDER,
						getCredentialsProvider());
				return context;
			}
		};

		// 重试次数超过5次
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

			// executionCount counts the attempts made so far, so a request is tried at most five
			// times. After a NoHttpResponseException it is retried, and after an SSL handshake
			// failure it is not. Any other IOException is retried only for requests that carry no
			// entity, and HttpPost always counts as entity-enclosing.
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				if (executionCount >= 5) {
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					return true;
				}
				if (exception instanceof SSLHandshakeException) {
					return false;
				}
				HttpRequest request = (HttpRequest) context
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					return true;
				}
				return false;
			}
		};
		((AbstractHttpClient) client).setHttpRequestRetryHandler(myRetryHandler);

		return client;
	}

	/**
	 * The password is hex-encoded and the hex text is then Base64-encoded with flag 2 (NO_WRAP, no
	 * line breaks). For example "ab" becomes hex 6162 and then NjE2Mg==, which URL encoding sends
	 * as NjE2Mg%3D%3D.
	 */
	public static Auth authenticate(Context context, String username,
			String password, ConnObservable observable) {

		// Hex-encode the password, then Base64-encode the hex string
		password = HexDump.toHexString(password.getBytes());
		password = Base64.encodeToString(password.getBytes(), 2);

		String response = null;
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(PARAM_USERNAME, username));
		nvps.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		// Sent as the text "0.6".
		nvps.add(new BasicNameValuePair(PARAM_VERSION, String.valueOf(0.6)));

		// The parameters travel in the URL query, and HttpGet sends them through doRequest as a
		// POST with no body.
		response = HttpGet(context, AUTH_URI
				+ URLEncodedUtils.format(nvps, HTTP.UTF_8), observable);

		Auth auth = new Auth();
		// A null reply, meaning a non-200 status, no entity or an exception, marks the Auth as
		// failed. Otherwise the Auth holds whatever fields the XML set.
		if (response != null) {
			transformXmlToDom(new String(response), auth);
		} else {
			auth.setAuth(false);
		}
		return auth;
	}

	/**
	 * Sends the username as the mobile parameter and the password with a fixed prefix as the
	 * token, with only URL encoding applied. The reply is handled the same way as in authenticate.
	 */
	public static Auth authenticateToken(Context context, String username,
			String password, ConnObservable observable) {

		String response = null;
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(PARAM_MOBILE, username));
		nvps.add(new BasicNameValuePair(PARAM_TOKEN, "FETIONTOKEN_"+password));
		response = HttpGet(context, AUTH_URI
				+ URLEncodedUtils.format(nvps, HTTP.UTF_8), observable);

		Auth auth = new Auth();
		if (response != null) {
			transformXmlToDom(new String(response), auth);
		} else {
			auth.setAuth(false);
		}
		return auth;
	}
	
	/**
	 * Sends a request with no body and no compression, and decodes the reply as UTF-8. It returns
	 * null on a non-200 status, on a missing entity, or on any exception, which is printed and
	 * swallowed.
	 */
	public static String HttpGet(Context context, String url,
			ConnObservable observable) {
		String response = null;
		try {
			byte[] responseBytes = (byte[]) doRequest(context, url, observable,
					null, false);

			if (responseBytes != null) {
				response = new String(responseBytes, "UTF-8");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Same as HttpGet, but cp supplies the request body.
	 */
	public static String HttpPost(Context context, String url,
			ConnObservable observable,ContentProducer cp) {
		String response = null;
		try {
			byte[] responseBytes = (byte[]) doRequest(context, url, observable,
					cp, false);

			if (responseBytes != null) {
				response = new String(responseBytes, "UTF-8");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Unlike HttpPost, it asks doRequest for gzip handling and lets ClientProtocolException,
	 * IOException and any other exception reach the caller. A null result still means a non-200
	 * status or no entity.
	 */
	public static String syncContacts(Context context, String url,
			ConnObservable observable,ContentProducer cp)
			throws ClientProtocolException, IOException {
		String response = null;
		byte[] responseBytes = (byte[]) doRequest(context, url, observable, cp,
				true);

		if (responseBytes != null) {
			response = new String(responseBytes, "UTF-8");
		}

		return response;
	}

	/**
	 * Each call creates and later shuts down its own client, so no connection is reused between
	 * calls. observable must not be null, because attach is called on it without a check.
	 */
	public static byte[] doRequest(Context context, final String url,
			ConnObservable observable, ContentProducer cp, boolean compress)
			throws ClientProtocolException, IOException {
		final HttpClient client = HttpUtils.getHttpClient(context);
		final HttpPost httppost = new HttpPost(url);

		// With compress set, the request carries these headers and the reply is read as gzip. A
		// reply that is not gzip makes GZIPInputStream throw an IOException.
		if (compress) {
			httppost.addHeader("Content-Type", "gzip");
			httppost.addHeader("COMPRESS", "GZIP");
		}
		// Lets another party cancel the call: abort makes a blocked execute or read fail with an
		// exception, and the manager shutdown closes its connections.
		ConnObserver observer = new ConnObserver() {
			public void connChange() {
				if (httppost != null) {
					httppost.abort();
				}
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
		};
		observable.attach(observer);

		try {
			if (cp != null) {
				// EntityTemplate calls cp.writeTo when the body is sent, so cp's output is
				// produced inside execute.
				httppost.setEntity(new EntityTemplate(cp));
			}
			HttpResponse response = client.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			// Only 200 counts as success. Any other status returns null, including 3xx, because
			// redirects are turned off.
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}

			HttpEntity entity = response.getEntity();

			if (entity == null) {
				return null;
			}

			InputStream is = null;
			OutputStream os = null;
			try {
				is = entity.getContent();
				if (compress) {
					GZIPInputStream gzipInput = new GZIPInputStream(
							new BufferedInputStream(is));
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();

					os = new BufferedOutputStream(baos, IO_BUFFER_SIZE);
					copy(gzipInput, os);
					os.flush();
					return baos.toByteArray();
				} else {
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();

					os = new BufferedOutputStream(baos, IO_BUFFER_SIZE);
					copy(is, os);
					os.flush();
					return baos.toByteArray();
				}

			} finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				// Runs after both streams are closed, on success and on a read error alike.
				entity.consumeContent();
			}
		} finally {
			// Runs on every way out, including the early null returns. Detaching first means a
			// later connChange cannot reach this request, and the abort and shutdown that follow
			// release the client's connections.
			if (observer != null) {
				observable.detach(observer);
			}
			if (httppost != null) {
				httppost.abort();
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

	}

	/**
	 * 4096 bytes, used both as the copy chunk and as the buffer size of the output streams.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;

	/**
	 * Copies in chunks of up to 4096 bytes until read returns -1. It neither flushes nor closes
	 * either stream, so doRequest flushes before it reads the bytes out.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Throws only when the current thread's looper is the main looper. Threads with no looper pass
	 * the check.
	 */
	private static final HttpRequestInterceptor sThreadCheckInterceptor = new HttpRequestInterceptor() {

		public void process(final HttpRequest request, final HttpContext context) {
			// Prevent the HttpRequest from being sent on the main thread
			if (Looper.myLooper() != null
					&& Looper.myLooper() == Looper.getMainLooper()) {
				throw new RuntimeException(
						"This thread forbids HTTP requests");
			}
		}
	};

	/**
	 * Download the given avatar icon and return the binary data.
	 * 
	 * @param avatarImageUrl
	 *            the HTTP URI of the avatar full image
	 * @return the binary data of the image
	 */
	public static byte[] downloadAvatar(String avatarImageUrl) {
		// Decodes the download into a Bitmap and re-encodes it as JPEG at quality 95. The buffer
		// starts at width*height*4 bytes, so a 96x96 image starts at 36864. An undecodable stream
		// gives a null Bitmap, which leads to a NullPointerException here. That exception, like
		// every other one, is reported to ContactManager and returns null.
		try {
			URL url = new URL(avatarImageUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.connect();
			try {
				Bitmap avatarRaw = null;
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				avatarRaw = BitmapFactory.decodeStream(c.getInputStream(),
						null, bounds);

				ByteArrayOutputStream convertStream = new ByteArrayOutputStream(
						avatarRaw.getWidth() * avatarRaw.getHeight() * 4);
				avatarRaw.compress(Bitmap.CompressFormat.JPEG, 95, convertStream);
				convertStream.flush();
				convertStream.close();
				avatarRaw.recycle();
				return convertStream.toByteArray();
			} finally {
				// Runs whether encoding succeeded or threw.
				c.disconnect();
			}
		} catch (Exception ex) {

			ContactManager.getInstance().onThrowException(ex);
			ex.printStackTrace();
		}
		return null;
	}

	/** This will transform the Xml mapping into a DOM, which we'll iterate over. */
	public static void transformXmlToDom(String xml, Auth entity) {
		// Any parse failure is reported and swallowed and leaves entity unchanged, so the caller
		// sees the same Auth as for a reply with no known elements.
		try {
			Pattern pattern;

			// The \ufeff is a Byte Order Marker (BOM), which can be safely
			// ignored by the parser.
			pattern = Pattern.compile("\\ufeff", Pattern.UNICODE_CASE);
			String xmlStripped = pattern.matcher(xml).replaceAll("");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			// Reached whether or not the factory accepted the feature. A factory that rejects it
			// parses with its defaults.
			DocumentBuilder db = dbf.newDocumentBuilder();
			// trim removes whitespace before the XML declaration, which would otherwise fail the
			// parse because the declaration must come first.
			Document doc = db
					.parse(new InputSource(new StringReader(xmlStripped.trim())));

			Element root = doc.getDocumentElement();
			stepThrough(root, entity);
		} catch (Exception e) {
			ContactManager.getInstance().onThrowException(e);
			e.printStackTrace();
		}
	}

	/** This will step through all the DOM elements. */
	private static void stepThrough(Node current, Auth entity) {
		// Walks the tree depth-first and copies each text child into the field chosen by its
		// parent element's name, so <session>abc</session> sets the session to abc. Text under
		// other elements is ignored, and a CDATA section is not a TEXT_NODE, so its content is not
		// copied. Both error and error_response clear auth and keep the text as the message.
		String nodeName = current.getNodeName();

		for (Node child = current.getFirstChild(); null != child; child = child
				.getNextSibling()) {
			if (child.getNodeType() != Node.TEXT_NODE) {

				stepThrough(child, entity);
			} else {

				if (nodeName.equals("phonenumber")) {
					entity.setUsername(((Text) child).getData());

				} else if (nodeName.equals("session")) {
					entity.setSession(((Text) child).getData());
				} else if (nodeName.equals("user_id_139")) {
					entity.setUserId(((Text) child).getData());
				} else if (nodeName.equals("session_key")) {
					entity.setSessionkey(((Text) child).getData());
				} else if (nodeName.equals("error_response")) {
					// error
					entity.setAuth(false);
					entity.setMessage(((Text) child).getData());
				} else if (nodeName.equals("error")) {
					entity.setAuth(false);
					entity.setMessage(((Text) child).getData());
				}
			}
		}
	}

}
