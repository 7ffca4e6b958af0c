/*
 * Holds one peer address set by init and sends JSON-RPC 2.0 requests to it, with one running
 * request id for both transports. Blocking calls go through OkHttp with a 7-second connect timeout
 * and return typed responses filled by Gson. Callback calls go through a Volley queue and give the
 * listener either the typed response or an error PeerResponse. init has to run before any call
 * that uses the stored peer; the ping list takes its peers as an argument instead.
 */
package coin.crypto.eon.peerClient;

import android.util.Log;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.objects.Transaction;
import coin.crypto.eon.peerClient.responses.GetAccountResponse;
import coin.crypto.eon.peerClient.responses.GetBalanceResponse;
import coin.crypto.eon.peerClient.responses.GetBlocksResponse;
import coin.crypto.eon.peerClient.responses.GetTimeResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;
import coin.crypto.eon.peerClient.responses.PutTransactionResponse;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * JSON-RPC 2.0 client of the peer at "http://" + peer + "/", with named params. The ok* methods
 * block; the others answer through a PeerClientListener.
 */
public class PeerClient {

	/**
	 * Content type of every blocking request body.
	 */
	private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private final String LOG_TAG = PeerClient.class.getSimpleName();

	private static PeerClient _instance;

	private final Gson _gson = new Gson();
	private RequestQueue _queue;
	/**
	 * Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
	 */
	private OkHttpClient _okClient;
	private String _peer;
	/**
	 * Increased before each request by both call and okCall and sent as the JSON-RPC id.
	 */
	private int _requestId;

	protected PeerClient() {
		// The Volley queue is built with the application object as context.
		_queue = Volley.newRequestQueue(ChatApp.getApp());
		_queue.start();
		_okClient = new OkHttpClient();
		_okClient.setConnectTimeout(7, TimeUnit.SECONDS);
	}

	public static PeerClient Instance(){
		if (_instance == null) {
			_instance = new PeerClient();
		}
		return _instance;
	}

	/**
	 * peer is "host:port".
	 */
	public void init(String peer){
		_peer = peer;
	}

	public boolean inited(){
		return _peer != null;
	}

	public void unInit(){
		_peer = null;
	}

	public String getPeer(){
		return _peer;
	}

	/**
	 * Throws on any peer error instead of returning it, unlike okGetAccount.
	 */
	public int okGetTime() throws Exception{
		GetTimeResponse r = okCall(_peer, "getTime", new HashMap<String, Object>(), GetTimeResponse.class);
		if (r.hasError()) {
			throw new Exception(r.getErrorMessage("okGetTime"));
		}
		return r.time;
	}

	public GetAccountResponse okGetAccount(String accountId) throws Exception{
		// Peer errors come back inside the response; the caller checks hasError.
		return okCall(_peer, "getAccount", accountParams(accountId), GetAccountResponse.class);
	}

	/**
	 * True for an account created by registration (type 1); an unknown account (error 3) gives
	 * false and any other error throws.
	 */
	public boolean isPersonalAccountExists(String accountId) throws Exception{
		GetAccountResponse r = okGetAccount(accountId);
		// Error 3 gets through: the error response was made with the no-argument constructor, so
		// transaction stays null and the method returns false.
		if (r.hasError() && r.errorCode != 3) {
			throw new Exception(r.getErrorMessage("okGetAccount"));
		}
		// An account created by any other transaction type also gives false.
		return r.transaction != null && r.transaction.type == Transaction.TYPE_REGISTRATION;
	}

	public PutTransactionResponse okPutTransaction(Transaction tr) throws Exception{
		Map<String, Object> params = new HashMap<>();
		// The transaction goes as its JSON object under the name "transaction".
		params.put("transaction", tr.getJSONObject());
		return okCall(_peer, "putTransaction", params, PutTransactionResponse.class);
	}

	/**
	 * blockIds are the newest stored ids, newest first.
	 */
	public GetBlocksResponse okGetBlocks(String[] blockIds) throws Exception{
		Map<String, Object> params = new HashMap<>();
		// Wrapped as a List so the JSON-RPC library writes it as a JSON array.
		params.put("blockIds", Arrays.asList(blockIds));
		return okCall(_peer, "getBlocks", params, GetBlocksResponse.class);
	}

	/**
	 * Asks every peer for its time, one after another, and returns them with the answering ones
	 * first, fastest first.
	 */
	public ArrayList<PeerPingInfo> getPeerPingInfoList(String[] peers){
		ArrayList<PeerPingInfo> list = new ArrayList<>();
		for (String peer : peers) {
			PeerPingInfo pi = new PeerPingInfo();
			pi.peer = peer;
			long start = System.currentTimeMillis();
			try {
				// Uses the given peer instead of _peer, so peers can be tested before init.
				pi.hasError = okCall(peer, "getTime", new HashMap<String, Object>(), GetTimeResponse.class).hasError();
			} catch (Exception e) {
				Log.d(LOG_TAG, "ping " + peer + ": " + e);
				pi.hasError = true;
			}
			// Measured on failure too, so a failed peer's ping is the time until it failed, for
			// example about 7000 ms on a connect timeout.
			pi.ping = System.currentTimeMillis() - start;
			list.add(pi);
		}
		// Sorted by PeerPingInfo.compareTo, so a failed peer comes after every answering one
		// whatever its ping.
		Collections.sort(list);
		return list;
	}

	public void getBalance(String accountId, final PeerClientListener pcListener){
		call("getBalance", accountParams(accountId), GetBalanceResponse.class, pcListener);
	}

	private Map<String, Object> accountParams(String accountId){
		Map<String, Object> params = new HashMap<>();
		params.put("accountId", accountId);
		return params;
	}

	private String getUrl(String peer){
		return "http://" + peer + "/";
	}

	private <T extends PeerResponse> void call(String method, Map<String, Object> params, Class<T> clazz, final PeerClientListener pcListener){
		JSONRPC2Request request = new JSONRPC2Request(method, params, ++_requestId);
		Log.d(LOG_TAG, method + ": " + _peer);
		// Reads _peer when the call is made; Volley delivers the listener callback on the main
		// thread by default.
		_queue.add(new JSONRPC2VolleyPostRequest<T>(getUrl(_peer), request, clazz, new Response.Listener<T>() {
			@Override
			public void onResponse(T response) {
				pcListener.onResponse(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport failures and JSON-RPC errors alike arrive as a plain PeerResponse with
				// errorCode set, not as a T.
				pcListener.onResponse(PeerResponse.getErrorResponse(error));
			}
		}));
	}

	/**
	 * A JSON-RPC error comes back as a T with errorCode set; transport failures throw.
	 */
	private <T extends PeerResponse> T okCall(String peer, String method, Map<String, Object> params, Class<T> clazz) throws Exception{
		// The id is set here; the id in the response is not compared with it.
		JSONRPC2Request request = new JSONRPC2Request(method, params, ++_requestId);
		Log.d(LOG_TAG, method + ": " + peer);
		Request httpRequest = new Request.Builder()
				.url(getUrl(peer))
				.post(RequestBody.create(JSON, request.toJSONString()))
				.build();
		// Blocks the calling thread until the whole body is read, so it has to run off the main
		// thread.
		JSONRPC2Response r = JSONRPC2Response.parse(_okClient.newCall(httpRequest).execute().body().string());
		if (!r.indicatesSuccess()) {
			JSONRPC2Error e = r.getError();
			// A blank T made by its no-argument constructor keeps the expected type, with only
			// errorCode and errorMessage set.
			return PeerResponse.getErrorResponse(clazz.newInstance(), e.getCode(), e.getMessage());
		}
		// The result is written back to JSON and parsed by Gson into clazz by field name; a result
		// of {"time":123} fills GetTimeResponse.time.
		return _gson.fromJson(_gson.toJson(r.getResult()), clazz);
	}
}
