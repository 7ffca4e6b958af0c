package coin.crypto.eon.peerClient.responses;

import com.android.volley.VolleyError;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;

/**
 * errorCode 0 means success. The peer answers 3 for an unknown account; -1 marks a transport or
 * local failure.
 */
public class PeerResponse {
	public int errorCode;
	public String errorMessage;

	public boolean hasError() {
		return errorCode != 0;
	}

	public String getErrorMessage(String method) {
		return method + " error " + errorCode + ": " + errorMessage;
	}

	public static PeerResponse getErrorResponse(String message) {
		return getErrorResponse(new PeerResponse(), -1, message);
	}

	/**
	 * A JSON-RPC error is carried as the cause by JSONRPC2VolleyRequest and keeps its code.
	 */
	public static PeerResponse getErrorResponse(VolleyError error) {
		if (error.getCause() instanceof JSONRPC2Error) {
			JSONRPC2Error e = (JSONRPC2Error) error.getCause();
			return getErrorResponse(new PeerResponse(), e.getCode(), e.getMessage());
		}
		return getErrorResponse(new PeerResponse(), -1, error.toString());
	}

	public static <T extends PeerResponse> T getErrorResponse(T response, int errorCode, String message) {
		response.errorCode = errorCode;
		response.errorMessage = message;
		return response;
	}
}
