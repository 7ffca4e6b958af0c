/*
 * Abstract Volley request that reads a JSON-RPC 2.0 reply and turns a successful result into the
 * caller's PeerResponse subclass for the success listener. JSON-RPC errors and parse failures
 * become Volley errors, so they reach the error listener given to the constructor. Subclasses
 * choose the HTTP method and supply any body.
 */
package coin.crypto.eon.peerClient;

import coin.crypto.eon.peerClient.responses.PeerResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class JSONRPC2VolleyRequest<T extends PeerResponse> extends Request<T> {

	protected final Gson gson = new Gson();
	protected final Class<T> clazz;
	protected final Response.Listener<T> listener;
	
	public JSONRPC2VolleyRequest(int requestMethod, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(requestMethod, url, errorListener);
		this.clazz = clazz;
		this.listener = listener;
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;
		try {
			// Decodes the body with the charset named in the response headers, or Volley's default
			// when there is none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONRPC2Response r = JSONRPC2Response.parse(json);
			if (r.indicatesSuccess()){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>)r.getResult();
				// The result map is written back to JSON and read by Gson into clazz, so T's field
				// names must match the keys of the result object.
				T answer = gson.fromJson(gson.toJson(map), clazz);
		        // The cache entry is built from the response headers, so Volley's caching follows
		        // the server's cache directives.
		        result = Response.success(
		        		answer, 
		                HttpHeaderParser.parseCacheHeaders(response));
			} else {
		        // A JSON-RPC error object becomes the cause of a VolleyError and is delivered to
		        // the error listener, not the success listener.
		        result = Response.error(new VolleyError(r.getError()));
			}
       } catch (JSONRPC2ParseException e) {
            result = Response.error(new ParseError(e));
		} catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
		}
       return result;
	}

}
