/*
 * Fetches the client settings from the server and parses the XML reply. It then passes the reply's
 * settings list to the app-wide settings store, which turns it into a map keyed by string. The
 * listener receives both the response and that map. The overwrite flag given at construction goes
 * unchanged into that parse, so one command instance always parses with the same mode. Failures to
 * send or parse are reported by the base class, and in those cases handleResponse is never
 * reached.
 */
package app.alarm.request;

import android.content.Context;

import app.api.callback.ClientSettingsResponseCallback;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.client.Response;

public class ClientSettingsCommand extends HttpCommand<ClientSettingsResponseCallback, ClientSettingsResponse> {
    /**
     * Built from the class's canonical name, so the action string cannot clash with actions
     * defined under other class names. This class never sends it.
     */
    public static final String ACTION_SETTING_CHANGED = ClientSettingsCommand.class.getCanonicalName()+".ACTION_SETTING_CHANGED";

    private final ClientSettingsRequest request;

    /**
     * Only read when the reply is handed to parseSettings. What it changes about settings already
     * stored is decided there.
     */
    private boolean overwrite;

    public ClientSettingsCommand(Context context, ClientSettingsRequest request, boolean overwrite) {
        super(context, null);
        this.request = request;
        this.overwrite = overwrite;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:" + request.toString());
        return apiService.requestClientSettings(request);
    }

    @Override
    protected ClientSettingsResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // strict is false only on doWork's last fallback, after the error-body parse has also
        // failed.
        final ClientSettingsResponse clientSettingsResponse = serializer.read(ClientSettingsResponse.class, response.getBody().in(), strict);
        return clientSettingsResponse;
    }


    @Override
    protected void handleResponse(ClientSettingsResponse response) {

        // If parseSettings throws, the exception is caught in doWork and reported as
        // ERROR_PARSE_SERVER_RESPONSE instead of a success.
        HashMap<String, Setting> settings = AppComponents.getInstance().getSettings().parseSettings(response.getSettings(), overwrite);

        // The three-argument postSuccess passes the parsed settings map along with the raw
        // response, so listeners do not have to parse the settings again.
        listener.postSuccess(getRequestId(), response, settings);
    }

}
