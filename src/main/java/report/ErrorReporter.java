/*
 * Posts a user id and signature to the server's /report path through ApiClientHolder.post, using
 * the context of the first getInstance call.
 */
package report;

import android.content.Context;

import org.json.JSONObject;

import api.ApiClientHolder;

/**
 * Reports a user's geolocation failure to the presence server.
 */
public class ErrorReporter {

	private static ErrorReporter instance;

	private Context context;

	public static ErrorReporter getInstance(Context context) {
		if(instance == null) {
			instance = new ErrorReporter(context);
		}

		return instance;
	}

	private ErrorReporter(Context context) {
		this.context = context;
	}

	public void report(String userId, String signature) throws Exception {
		JSONObject report = new JSONObject();
		report.put("ID", userId);
		report.put("SIGNATURE", signature);

		// Runs on the calling thread; network failures and error statuses come out of report as
		// exceptions.
		ApiClientHolder.post(context, "/report", report);
	}

}
