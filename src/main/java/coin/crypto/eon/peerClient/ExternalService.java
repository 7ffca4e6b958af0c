/*
 * Reads and writes per-account alias, info and contact data on one HTTP service, in two styles:
 * the ok* methods make blocking OkHttp calls and return a response object, while the other public
 * methods queue Volley requests and report to a PeerClientListener when done. Every write signs
 * its payload with a Cryptor and puts the account public key and the signature into the URL path
 * as "<service>/<key>/<signature>". The server's reply to a write counts as success when empty;
 * any non-empty body becomes an error response. Reads map a 404 to empty data. One lazily created
 * instance owns the shared Volley queue and OkHttp client.
 */
package coin.crypto.eon.peerClient;

import android.util.Base64;
import android.util.Log;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.exceptions.InitializationException;
import coin.crypto.eon.peerClient.responses.ExternalServiceResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;
import coin.crypto.eon.utils.EncodingUtil;
import coin.crypto.eon.utils.Tools;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

public class ExternalService {
	
	/**
	 * Used both as the OkHttp body media type and as the Volley body content type, so both write
	 * paths send the same header.
	 */
	private final String CONTENT_TYPE = "text; charset=utf-8";
	private final MediaType TEXT = MediaType.parse(CONTENT_TYPE);
	
	private final String LOG_TAG = ExternalService.class.getSimpleName();
	
	/**
	 * Path segments naming the service on the server; reads use "<segment>/<accountId>".
	 */
	private final String ALIAS = "alias";
	private final String INFO = "info";
	private final String CONTACTS = "contacts";
	
	
	/**
	 * Created on the first Instance() call and reused after that, so every caller shares one queue
	 * and one client.
	 */
	private static ExternalService _instance;
	
	private RequestQueue _queue;
	private OkHttpClient _okClient;

	/**
	 * ChatApp.getApp() must already be available, because it is the context for the Volley queue;
	 * OkHttp connects give up after 7 seconds.
	 */
	protected ExternalService() {
		_queue = Volley.newRequestQueue(ChatApp.getApp());
		_queue.start();
		_okClient = new OkHttpClient();
		_okClient.setConnectTimeout(7, TimeUnit.SECONDS);
	}
	
	public static ExternalService Instance(){
		if (_instance == null) {
			_instance = new ExternalService();
		}
		return _instance;
	}
	
	/**
	 * Signs the UTF-8 bytes of the text, and Tools.convert turns the signature into a string that
	 * can sit in the URL path.
	 */
	private String getSignature(String data, Cryptor cryptor) throws Exception{
		return Tools.convert(cryptor.signBytes(data.getBytes("UTF-8")));
	}

	private String getSignature(byte[] data, Cryptor cryptor) throws Exception{
		return Tools.convert(cryptor.signBytes(data));
	}

	/**
	 * The ok* methods do their network I/O on the calling thread and block until the reply arrives
	 * or fails.
	 */
	public ExternalServiceResponse okGetAccountAlias(String accountId) throws IOException, InitializationException{
		return okGetAccountData(ALIAS, accountId);
	}
	
	/**
	 * Signs with a Cryptor built from the group chat phrase, so the key and signature in the URL
	 * belong to that identity and not to the default one.
	 */
	public PeerResponse okSetAccountAliasForChat(String alias, String groupchatSecretPhrase) throws Exception{
		return okSetAccountData(ALIAS, alias, Cryptor.Instance(groupchatSecretPhrase));
	}
	
	public PeerResponse okSetAccountInfoForChat(String info, String groupchatSecretPhrase) throws Exception{
		return okSetAccountData(INFO, info, Cryptor.Instance(groupchatSecretPhrase));
	}
	
	public ExternalServiceResponse okGetAccountInfo(String accountId) throws IOException, InitializationException{
		return okGetAccountData(INFO, accountId);
	}
	
	
	/**
	 * The server returns Base64 without line breaks; it is decoded and re-encoded as URL-safe
	 * unpadded Base64, the same form okSetContacts decodes, so the two calls round-trip.
	 */
	public ExternalServiceResponse okGetContacts() throws Exception{
		String url = getUrl(CONTACTS + "/" + Cryptor.Instance().getMyAccountId());
		ExternalServiceResponse r = new ExternalServiceResponse();
		byte[] decoded = Base64.decode(doGetOk(url), Base64.NO_WRAP);
		r.data = Base64.encodeToString(decoded, Base64.NO_PADDING | Base64.URL_SAFE);
		return r;
	}
	
	public PeerResponse okSetContacts(String contactsEncrypted) throws Exception{
		// The input must be URL-safe, unpadded Base64. The signature covers the decoded raw bytes,
		// while the body carries those bytes again as plain Base64 without line breaks.
		byte[] data = Base64.decode(contactsEncrypted, Base64.NO_PADDING | Base64.URL_SAFE);
		Cryptor cryptor = Cryptor.Instance();
		String url = getUrl(CONTACTS + "/" + Tools.convert(cryptor.getAccountPk()) + "/" + getSignature(data, cryptor));
		String response = doPostOk(url, Base64.encodeToString(data, Base64.NO_WRAP));
		PeerResponse pr = new PeerResponse();
		if (response.length() > 0){
			pr = PeerResponse.getErrorResponse(response);
		}
		return pr;
	}	
	
	/**
	 * Generic read: service is the path segment. A 404 gives data "" and any other non-200 throws
	 * IOException.
	 */
	public ExternalServiceResponse okGetAccountData(String service, String accountId) throws IOException, InitializationException{
		String url = getUrl(service +"/" + accountId);
		ExternalServiceResponse r = new ExternalServiceResponse();
		r.data = doGetOk(url);
		return r;
	}	
	
	private PeerResponse okSetAccountData(String service, String data, Cryptor cryptor) throws Exception{
		String url = getUrl(service + "/" + Tools.convert(cryptor.getAccountPk()) + "/" + getSignature(data, cryptor));
		String response = doPostOk(url, data);
		PeerResponse pr = new PeerResponse();
		if (response.length() > 0){
			pr = PeerResponse.getErrorResponse(response);
		}
		return pr;
	}	
	
	public ExternalServiceResponse okSearchAlias(String pattern) throws IOException, InitializationException{
		return okSearch(ALIAS, pattern);
	}
	
	private ExternalServiceResponse okSearch(String service, String pattern) throws IOException, InitializationException{
		// The pattern is percent-encoded, so characters such as spaces or "/" cannot split or
		// change the path.
		String url = getUrl(service + "/search/" + EncodingUtil.encodeURIComponent(pattern));
		ExternalServiceResponse r = new ExternalServiceResponse();
		r.data = doGetOk(url);
		return r;
	}	
	
	/**
	 * Asynchronous Volley counterparts of the ok* calls; each result reaches pcListener through a
	 * Volley callback.
	 */
	public void getAccountAlias(String accountId, final PeerClientListener pcListener){
		getAccountData(ALIAS, accountId, pcListener);
	}
	
	public void setAccountAlias(String alias, final PeerClientListener pcListener){
		setAccountData(ALIAS, alias, Cryptor.Instance(), pcListener);
	}

	public void getAccountInfo(String accountId, final PeerClientListener pcListener){
		getAccountData(INFO, accountId, pcListener);
	}
	
	public void setAccountInfo(String info, final PeerClientListener pcListener){
		setAccountData(INFO, info, Cryptor.Instance(), pcListener);
	}
	
	private void getAccountData(String service, String accountId, final PeerClientListener pcListener){
		String url = getUrl(service +"/" + accountId);
		Log.d(LOG_TAG, "getAccountData: " + url);
		StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
				// The raw body is passed on unparsed as the data of the response.
				ExternalServiceResponse r = new ExternalServiceResponse();
				r.data = response;
				pcListener.onResponse(r);
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
				if (pcListener != null){
					// networkResponse is null when no HTTP reply came back, as on a timeout or
					// with no connection. A 404 becomes empty data, so a missing alias or info
					// looks like a blank value rather than an error.
					if (error.networkResponse != null && error.networkResponse.statusCode == 404){
						ExternalServiceResponse emptyData = new ExternalServiceResponse();
						emptyData.data = "";
						pcListener.onResponse(emptyData);
					} else {
						pcListener.onResponse(PeerResponse.getErrorResponse(error));
					}
				}
		    }
		});
		_queue.add(request);
	}
	
	/**
	 * If key lookup or signing throws, the error goes to pcListener at once and no request is
	 * queued.
	 */
	private void setAccountData(String service, final String data, Cryptor cryptor, final PeerClientListener pcListener){
		String url;
		try {
			url = getUrl(service + "/" + Tools.convert(cryptor.getAccountPk()) + "/" + getSignature(data, cryptor));
		} catch (Exception e) {
			e.printStackTrace();
			pcListener.onResponse(PeerResponse.getErrorResponse(e.getMessage()));
			return;
		}
		Log.d(LOG_TAG, "setAccountData: " + url);
	    StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
	        @Override
	        public void onResponse(String response) {
	        	PeerResponse r = new PeerResponse();
	    		// As in okSetAccountData, an empty reply means success and any text is wrapped as
	    		// an error.
	    		if (response.length() > 0){
	    			r = PeerResponse.getErrorResponse(response);
	    		}
	        	pcListener.onResponse(r);
	        }
	    }, new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	PeerResponse response = PeerResponse.getErrorResponse(error);
				if (pcListener != null)
					pcListener.onResponse(response);
	        }
	    }) {
	    	@Override
	    	public byte[] getBody() throws AuthFailureError {
	        	try {
					return data.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new AuthFailureError("Unable to getBytes for request body ");
				}
	    	}
	    	
	    	@Override
	    	public String getBodyContentType(){
	    		return CONTENT_TYPE;
	    	}
	    };
	    _queue.add(request);
	}	
	
	
	/**
	 * Every request URL is a fixed base address followed by the given relative path.
	 */
	private String getUrl(String path){
		return "http://127.0.0.1:8888/" + path;
	}
	
	private String doGetOk(String url) throws IOException {
		Log.d(LOG_TAG, "doGetOk: " + url);
		Request request = new Request.Builder()
		        .url(url)
		        .build();
		// execute() blocks; connection failures surface as IOException to the ok* caller.
		com.squareup.okhttp.Response response = _okClient.newCall(request).execute();
		// A missing record (404) reads as no data, as in getAccountData; other failures throw.
		if (response.code() != 200){
			// The body is closed before returning or throwing so that the connection is released.
			response.body().close();
			if (response.code() == 404)
				return "";
			throw new IOException("Bad response code: " + response.code());
		}
        return response.body().string();
	}
	
	private String doPostOk(String url, String data) throws IOException {
		Log.d(LOG_TAG, "doPostOk: " + url);
		RequestBody body = RequestBody.create(TEXT, data);
		Request request = new Request.Builder()
		        .url(url)
		        .post(body)
		        .build();
		com.squareup.okhttp.Response response = _okClient.newCall(request).execute();
		// Unlike doGetOk, any non-200 code, 404 included, throws here, so a failed write never
		// looks like an empty success.
		if (response.code() != 200){
			response.body().close();
			throw new IOException("Bad response code: " + response.code());
		}
        return response.body().string();
	}
}
