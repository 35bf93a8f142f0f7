/*
 * Runs HTTP POST, PUT, DELETE and GET calls through Apache HttpClient. Each call starts its own
 * thread, builds a fresh client with the same timeouts, executes the request with a per-request
 * ResponseWithErrorsHandler, and reports the outcome to the caller's Handler as one Message. The
 * Message's what holds a status code and its Bundle holds the body under the response key. GET
 * also consults CacheManager: fresh entries are served without a network call, successful /api/v1
 * responses are stored with an expiry taken from Cache-Control max-age, and expired entries are
 * used as a fallback when the request fails.
 */
package com.renronor.browser.app.data.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import timber.log.Timber;

public abstract class RequestsAbstract {

	/**
	 * Both values are in milliseconds: 35 s to open the connection and 40 s of socket inactivity
	 * while reading.
	 */
	private static final int CONNECTION_TIMEOUT = 35000;
	private static final int SOCKET_EXECUTE_TIMEOUT = 40000;
	

	
	/**
	 * Values placed in Message.what; receivers switch on them to tell success from each failure
	 * kind.
	 */
	final static int REQUEST_SUCCESS = 0;
	final static int ERROR_REQUEST = -1;
	final static int ERROR_CONNECTION_TIMEOUT = -2;
	final static int IO_ERROR_REQUEST = -3;
	/**
	 * Bundle keys: the body (success text or error body) and, for GET, the final URL after
	 * redirects.
	 */
	final static String RESPONSE_BUNDLE = "response";
	final static String BUNDLE_REDIRECTED_URL = "url";
	
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat(
    		"dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
	/**
	 * Action and category of the analytics event sent when a response has status 401.
	 */
	private static final String GA_ACTION_UNAUTHORIZED = "401 Unauthorized";
	private static final String GA_CATEGORY_SYSTEM_ERROR = "System Error";
	
	/**
	 * Fire-and-forget: returns at once, and the result arrives later on the handler's thread. A
	 * null jsonString sends no body and null headers are skipped. This is the only method that
	 * also puts the raw HttpResponse in msg.obj on success.
	 */
	protected void sendPostRequest(final String url, final String jsonString, final List<NameValuePair> headers, final Handler handler) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				Timber.i("POST, API url = " + url);
				Timber.v("jsonString: " + jsonString);
				
				// Parameters and client are built per call, so no connection state is shared
				// between requests.
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, SOCKET_EXECUTE_TIMEOUT); 
				httpParams.setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(url);
				if (jsonString != null) {
					try {
						Timber.i("request body json = " + jsonString);
						StringEntity se = new StringEntity(jsonString, HTTP.UTF_8);
						httpPost.setEntity(se);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				if (headers != null) {
					Timber.i("headers:\n " + headers.toString());
					for (NameValuePair nvPair : headers) {
						httpPost.setHeader(new BasicHeader(nvPair.getName(), nvPair.getValue()));
					}
				}

				ResponseWithErrorsHandler responseHandler = new ResponseWithErrorsHandler(url);
				Message msg = new Message();
				Bundle b = new Bundle();
				
				BasicCookieStore cookieStore = new BasicCookieStore();
				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				
				try {
					// The handler returns the body for 1xx and 2xx statuses; for any status of 300
					// or more it throws HttpResponseException, which the ClientProtocolException
					// branch below catches.
					String response = httpClient.execute(httpPost, responseHandler);
					b.putString(RESPONSE_BUNDLE, response);
					msg.obj = responseHandler.getHttpResponse();
					msg.what = REQUEST_SUCCESS;
					
					Timber.i(response);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// getErrorBody is non-null only when the server answered with an error status
					// and a body; for other protocol failures the bundle entry is null.
					String errorBody = responseHandler.getErrorBody();
					b.putString(RESPONSE_BUNDLE, errorBody);
					msg.what = ERROR_REQUEST;
					Timber.e("wrong clientProtocol exception");
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					msg.what = ERROR_CONNECTION_TIMEOUT;
					Timber.e("socket timeout exception");
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = IO_ERROR_REQUEST;
					Timber.e("io request exception");
				} finally {
					msg.setData(b);
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}

			}
		}).start();
	}

	/**
	 * Unlike POST, headers and jsonString are used without null checks, so callers supply both,
	 * with headers possibly an empty list.
	 */
	protected void sendPutRequest(final String url, final String jsonString, final List<NameValuePair> headers, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Timber.i("API url = " + url);

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, SOCKET_EXECUTE_TIMEOUT);
				httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPut httpPut = new HttpPut(url);

				for (NameValuePair nvPair : headers) {
					httpPut.setHeader(new BasicHeader(nvPair.getName(), nvPair.getValue()));
				}
				try {
					StringEntity se = new StringEntity(jsonString, HTTP.UTF_8);
					httpPut.setEntity(se);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				ResponseWithErrorsHandler responseHandler = new ResponseWithErrorsHandler(url);
				Message msg = new Message();
				Bundle b = new Bundle();
				try {
					// On success msg.obj is left unset here; only the body string is delivered.
					String response = httpClient.execute(httpPut, responseHandler);
					b.putString(RESPONSE_BUNDLE, response);
					msg.what = REQUEST_SUCCESS;

					Timber.i(response);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					String errorBody = responseHandler.getErrorBody();
					b.putString(RESPONSE_BUNDLE, errorBody);
					msg.what = ERROR_REQUEST;
					Timber.e("wrong clientProtocol exception");
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					msg.what = ERROR_CONNECTION_TIMEOUT;
					Timber.e("socket timeout exception");
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = IO_ERROR_REQUEST;
					Timber.e("io request exception");
				} finally {
					msg.setData(b);
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends no body. Headers are iterated directly, so callers pass a list, possibly empty.
	 */
	protected void sendDeleteRequest(final String url, final List<NameValuePair> headers, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Timber.i("API url = " + url);

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, SOCKET_EXECUTE_TIMEOUT);
				httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpRequestBase httpDelete = new HttpDelete(url);

				for (NameValuePair nvPair : headers) {
					httpDelete.setHeader(new BasicHeader(nvPair.getName(), nvPair.getValue()));
				}
				ResponseWithErrorsHandler responseHandler = new ResponseWithErrorsHandler(url);
				Message msg = new Message();
				Bundle b = new Bundle();
				try {
					String response = httpClient.execute(httpDelete, responseHandler);
					b.putString(RESPONSE_BUNDLE, response);
					msg.what = REQUEST_SUCCESS;

					Timber.i(response);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					String errorBody = responseHandler.getErrorBody();
					b.putString(RESPONSE_BUNDLE, errorBody);
					msg.what = ERROR_REQUEST;
					Timber.e("wrong clientProtocol exception");
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					msg.what = ERROR_CONNECTION_TIMEOUT;
					Timber.e("socket timeout exception");
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = IO_ERROR_REQUEST;
					Timber.e("io request exception");
				} finally {
					msg.setData(b);
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		}).start();
	}

	/**
	 * The four listed URLs and a null URL skip the cache lookup. For any other URL, a non-expired
	 * cached response is delivered at once and no request is made.
	 */
	protected void sendGetRequest(final String url, final List<NameValuePair> headers,final Handler handler) {
		if (url == null || 
				(url.equalsIgnoreCase(WebLogic.URL_GET_CHARITIES)||
				 url.equalsIgnoreCase(WebLogic.URL_GET_ACTIVE_DRAW)||
				 url.equalsIgnoreCase(WebLogic.URL_GET_PREVIOUS_DRAW)||
				 url.equalsIgnoreCase(WebLogic.URL_GET_USER_CREDITS))) {
			//no cache
		} else {
			if (tryCachedGetResponse(url, false, handler)) {
				return;
			}
		}
		
			new Thread(new Runnable() {
			@Override
			public void run() {
				Timber.i("GET, API url = " + url);

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, SOCKET_EXECUTE_TIMEOUT); 
				httpParams.setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpGet httpGet = new HttpGet(url);
				if (headers != null) {
					Timber.i("headers:\n " + headers.toString());
					for (NameValuePair nvPair : headers) {
						httpGet.setHeader(new BasicHeader(nvPair.getName(), nvPair.getValue()));
					}	
				}

				// Redirects are followed, and the URL finally reached is reported under
				// BUNDLE_REDIRECTED_URL.
				HttpClientParams.setRedirecting(httpGet.getParams(), true);
				ResponseWithErrorsHandler responseHandler = new ResponseWithErrorsHandler(url);

				// The context records the last request and target host after redirects, which is
				// how the final URL is recovered below.
				HttpContext httpContext = new BasicHttpContext();
				Message msg = new Message();
				Bundle b = new Bundle();
				try {
					String response = httpClient.execute(httpGet, responseHandler, httpContext);
					HttpUriRequest currentReq = (HttpUriRequest) httpContext.getAttribute(
			                ExecutionContext.HTTP_REQUEST);
			        HttpHost currentHost = (HttpHost) httpContext.getAttribute(
			                ExecutionContext.HTTP_TARGET_HOST);
			        String currentUrl;
			        if (currentReq.getURI().isAbsolute()) {
			            currentUrl = currentReq.getURI().toString();
			        } else {
			            currentUrl = currentHost.toURI() + currentReq.getURI();
			        }
                    msg.what = REQUEST_SUCCESS;
					b.putString(RESPONSE_BUNDLE, response);
					b.putString(BUNDLE_REDIRECTED_URL, currentUrl);
					// Only responses under the /api/v1 prefix are cached. They are keyed by the
					// original url and also store the final URL and an absolute expiry time.
					if (url != null && url.startsWith(WebLogic.URL_SERVER + "/api/v1")) {
						long expirationTime = responseHandler.getExpirationTime();
						// For the partners URL the refresh interval is max-age converted from
						// seconds to milliseconds, so max-age=600 gives 600000.
						if (url.equals(WebLogic.URL_GET_PARTNERS)) {
							int maxAge = responseHandler.getMaxAge();
							CacheManager.getInstance().setPartnerRefreshInterval(maxAge*1000L);
							CacheManager.getInstance().setPartnerRefreshTime(expirationTime);
						}
						CacheManager.getInstance().addRequest(url, currentUrl, expirationTime, response);
					}
					
					Timber.i(response);
				} catch (ClientProtocolException e) {
			        HttpUriRequest currentReq = (HttpUriRequest) httpContext.getAttribute(
			                ExecutionContext.HTTP_REQUEST);
			        URI currentReqURI = null;
			        if (currentReq != null) {
			        	currentReqURI = currentReq.getURI();
			        }

			        if (currentReqURI != null) {
			            String currentUrl = currentReqURI.toString();
			            if (currentUrl.contains("success#access_token")) {
			                msg.what = REQUEST_SUCCESS;
							b.putString(BUNDLE_REDIRECTED_URL, currentUrl);
						} else {
				            e.printStackTrace();
							String errorBody = responseHandler.getErrorBody();
							b.putString(RESPONSE_BUNDLE, errorBody);
				            msg.what = ERROR_REQUEST;
				            Timber.e("wrong clientProtocol exception");
			            }
			        } else {
			            msg.what = ERROR_REQUEST;
			        }
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					msg.what = ERROR_CONNECTION_TIMEOUT;
					Timber.e("socket timeout exception");
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = IO_ERROR_REQUEST;
					Timber.e("io request exception");
				} finally {
					// on failure, fall back to an expired cached response if there is one
					if (msg.what == REQUEST_SUCCESS || !tryCachedGetResponse(url, true, handler)) {
						// Reached on success, or on failure when no cached copy was sent, so the
						// handler never receives both a cached message and an error message.
						msg.setData(b);
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Returns true only after sending a cached success message; the caller then sends nothing
	 * more. getExpired false accepts only unexpired entries, while true also accepts stale ones.
	 * The same four URLs that skip the pre-request lookup are never served from the cache, and the
	 * /api/v1 prefix check matches the rule used when storing.
	 */
	private boolean tryCachedGetResponse(String url,boolean getExpired, Handler handler) {
		if (!url.equalsIgnoreCase(WebLogic.URL_GET_CHARITIES) &&
			!url.equalsIgnoreCase(WebLogic.URL_GET_ACTIVE_DRAW) &&
			!url.equalsIgnoreCase(WebLogic.URL_GET_PREVIOUS_DRAW) &&
			!url.equalsIgnoreCase(WebLogic.URL_GET_USER_CREDITS)
			) {
			CacheManager.CachedResponse val = CacheManager.getInstance().getCachedResponse(url, getExpired);
			if (val != null && url != null && url.startsWith(WebLogic.URL_SERVER + "/api/v1")) {
				Message msg = new Message();
				Bundle b = new Bundle();
				msg.what = REQUEST_SUCCESS;
				b.putString(RESPONSE_BUNDLE, val.getData());
				b.putString(BUNDLE_REDIRECTED_URL, val.getRedirectedUrl());
				msg.setData(b);
				if (handler != null) {
					handler.sendMessage(msg);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * One instance per request. It keeps the last response and any error body so the calling
	 * thread can read them after execute returns or throws.
	 */
	public class ResponseWithErrorsHandler implements ResponseHandler<String> {
		private String errorBody;
		private HttpResponse httpResponse;
		private String url;

		public ResponseWithErrorsHandler(String url) {
			this.url = url;
		}
		
		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			// The entity is read here, before the status check, so the body is available as both
			// success text and error body. A body with no charset is read as UTF-8.
			String responseBody = entity == null ? null : EntityUtils
					.toString(entity, HTTP.UTF_8);
			// Stored for both success and error statuses; getMaxAge and POST's msg.obj read it.
			httpResponse = response;
			// Statuses below 300 (1xx and 2xx) are returned as success; everything from 300 upward
			// is turned into an exception.
			if (statusLine.getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
				return responseBody;
			}
			if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				sendErrorToGoogleAnalytics();
			}
			// Set before throwing so the catch block in the caller can still read the server's
			// error text.
			errorBody = responseBody;
			// HttpResponseException extends ClientProtocolException, so it lands in that branch
			// rather than the IOException one.
			HttpResponseException e = new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			throw e;
		}

		public String getErrorBody() {
			return errorBody;
		}

		public HttpResponse getHttpResponse() {
			return httpResponse;
		}

		private void sendErrorToGoogleAnalytics() {
			GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
				.setCategory(GA_CATEGORY_SYSTEM_ERROR)
				.setAction(GA_ACTION_UNAUTHORIZED)
				.setLabel(url));
		}

		/**
		 * Spaces are removed, then the digits after max-age= are read up to the next comma or the
		 * end. For example, "public, max-age=600" becomes "public,max-age=600": the index is 7,
		 * plus 8 gives 15, and substring(15, 18) is "600". It returns 0 when there is no response,
		 * no header, no max-age, or a value that is not a number.
		 */
		public int getMaxAge() {
			int maxAge = 0;
			if (httpResponse != null) {
				Header cacheControlHeader = httpResponse.getFirstHeader("Cache-Control");
				if (cacheControlHeader != null && cacheControlHeader.getValue() != null) {
					String cacheControl = cacheControlHeader.getValue().replaceAll(" ", "");
					int maxAgeIndex = cacheControl.indexOf("max-age=");
					if (maxAgeIndex >= 0) {
						maxAgeIndex += 8;
						int maxAgeValueEnd = cacheControl.indexOf(",", maxAgeIndex);
						if (maxAgeValueEnd < 0) {
							maxAgeValueEnd = cacheControl.length();
						}
						String seconds = cacheControl.substring(maxAgeIndex, maxAgeValueEnd);
						try {
							maxAge = Integer.parseInt(seconds);
						} catch (NumberFormatException e) {
							maxAge = 0;
						}					
					}
				}
			}
			return maxAge;
		}
		
		/**
		 * It gives an absolute time in epoch milliseconds: max-age 600 gives now plus 600000. A
		 * negative max-age gives 0, and a missing one gives the current time, so the entry is
		 * already due. The multiplication by 1000L is done in long to avoid int overflow.
		 */
		public long getExpirationTime() {
			int maxAge = getMaxAge();
			return maxAge < 0 ? 0 : System.currentTimeMillis() + (maxAge * 1000L);
		}
		
	};
	

}
