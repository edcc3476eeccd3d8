/*
 * Base for commands that run one HTTP request through the REST API service and report the outcome
 * to an HttpResponseCallback. doWork calls the subclass's performRequest and posts the returned
 * Response, even a null one, as success. It turns a thrown RetrofitError or a cancellation into an
 * error type posted as failure. The constructor builds the API service and the settings store, and
 * subclasses share them and the UTC timestamp formatter.
 */
package app.api.command;

import android.content.Context;
import android.os.Bundle;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.api.ObrazoApiService;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.servercontroller.command.exception.CommandCanceledException;

import app.api.callback.HttpResponseCallback;
import app.command.Command;
import app.settings.PreferenceStore;

import retrofit.RetrofitError;
import retrofit.RetrofitError.Kind;
import retrofit.client.Response;

public abstract class HttpCommand extends Command<HttpResponseCallback> {
	protected final ObrazoApiService apiService;
	/**
	 * Prints instants in UTC rather than the device zone, with the date and the time joined by a
	 * colon.
	 */
	protected final org.joda.time.format.DateTimeFormatter timestampFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd:HHmmss").withZoneUTC();
	protected final PreferenceStore storage;
	
	public HttpCommand(Context context, Bundle params) {
		super(context, params);
		this.apiService = ObrazoApiClient.getRestApiClient(context);
		this.storage = AppComponents.getInstance().getSettings();
	}

	@Override
	protected void doWork() {
		try {
			Response data = performRequest();
			listener.postSuccess(requestId, data);
		} catch (RetrofitError e) {
			log.logError("RetrofitError in httpcommand", e);
			
			Kind kind = e.getKind();
			
			if (e.getMessage() != null) {
				log.trace(e.getMessage());
			}
			
			// Each of Retrofit's four error kinds maps to its own ErrorType, so the listener can
			// tell a lost connection from an HTTP or parsing error.
			if (kind == Kind.NETWORK) {
				listener.postFailure(requestId, null, ErrorType.ERROR_CONNECTION);
			} else if (kind == Kind.HTTP) {
				listener.postFailure(requestId, null, ErrorType.ERROR_HTTP);
			} else if (kind == Kind.CONVERSION) {
				listener.postFailure(requestId, null, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
			} else if (kind == Kind.UNEXPECTED) {
				listener.postFailure(requestId, null, ErrorType.ERROR_UNKNOWN);
			}
		} catch (CommandCanceledException cf) {
			log.logError("CommandCanceledException in httpcommand", cf);
			
			listener.postFailure(requestId, null, ErrorType.ERROR_CANCELED);
		}
	}
	
	protected abstract Response performRequest() throws CommandCanceledException;

}
