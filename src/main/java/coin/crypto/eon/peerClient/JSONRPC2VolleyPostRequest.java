/*
 * Volley POST request that sends a JSON-RPC 2.0 request as its UTF-8 body and leaves reply parsing
 * to JSONRPC2VolleyRequest.
 */
package coin.crypto.eon.peerClient;

import coin.crypto.eon.peerClient.responses.PeerResponse;

import com.android.volley.Request;
import com.android.volley.Response;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.io.UnsupportedEncodingException;

public class JSONRPC2VolleyPostRequest<T extends PeerResponse> extends JSONRPC2VolleyRequest<T> {

	private String _postBody;
	
	public JSONRPC2VolleyPostRequest(String url,
			JSONRPC2Request request, Class<T> clazz,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, clazz, listener, errorListener);
		// The request is serialized once here, so later changes to the request object never reach
		// the body.
		_postBody = request.toJSONString();
	}
	
	@Override
	public byte[] getBody(){
		if (_postBody != null && _postBody.length() > 0){
			try {
				return _postBody.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// With no body text, null is returned and the POST is sent without a body.
		return null;
	}

}
