/*
 * Listener for client-settings responses that adds a success overload taking the synced settings
 * map along with the response.
 */
package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.util.HashMap;

/**
 * postSuccess(String requestId, ClientSettingsResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class ClientSettingsResponseCallback extends BaseListener<ClientSettingsResponse> {

	public void postSuccess(String requestId, ClientSettingsResponse data, HashMap<String, Setting> syncedSettings) {
		// Only requestId, code 0, the response and a null are forwarded; the syncedSettings map is
		// not passed on.
		postResult(requestId, 0, data, null);
	}
}
