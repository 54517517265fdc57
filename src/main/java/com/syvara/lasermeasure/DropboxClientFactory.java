package com.syvara.lasermeasure;

import android.util.Log;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client the app uses, built from the stored access token.
 */
public class DropboxClientFactory {
	private static final String TAG = "DropboxClientFactory";

	/** The client built by init; a test may set it back to null. */
	static DbxClientV2 sDbxClient;

	/**
	 * Transport for the client. Null keeps the SDK's standard one; a run or test sets a
	 * replacement (e.g. stubs' LocalDropboxRequestor) before init.
	 */
	static HttpRequestor requestor;

	/** Builds the client once, for client id "LaserMeasure". */
	public static void init(String accessToken) {
		// Only the first call builds a client. A later token or requestor has no effect until
		// sDbxClient is set back to null.
		if (sDbxClient == null) {
			DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("LaserMeasure");
			if (requestor != null)
				builder.withHttpRequestor(requestor);
			sDbxClient = new DbxClientV2(builder.build(), accessToken);
			if (CC.D) Log.i(TAG, "Dropbox client created");
		}
	}

	/** Returns the client; init must have been called. */
	public static DbxClientV2 getClient() {
		// Fails here rather than handing a null client to a caller that never ran init.
		if (sDbxClient == null)
			throw new IllegalStateException("Client not initialized.");
		return sDbxClient;
	}

	/** Sets the transport used by the next init (null: the SDK's standard one). */
	public static void setHttpRequestor(HttpRequestor r) {
		requestor = r;
	}
}
