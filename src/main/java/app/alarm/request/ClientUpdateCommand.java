/*
 * Sends a client-update request and turns the parsed XML reply into one outcome for the listener.
 * The only field it checks is the response-enabled flag. A value of no, in any letter case, is
 * reported as a canceled subscription using a localized message, and any other value counts as a
 * success. Sending, parsing and their errors are handled by the base class before this check runs.
 */
package app.alarm.request;

import android.content.Context;

import app.api.callback.ClientUpdateResponseCallback;

import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.response.ClientUpdateResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.client.Response;

import se.sensec.personlarm.R;

public class ClientUpdateCommand extends HttpCommand<ClientUpdateResponseCallback, ClientUpdateResponse> {


    /**
     * Set at construction and sent as-is by sendRequest.
     */
    private final ClientUpdateRequest request;

    public ClientUpdateCommand(Context context, ClientUpdateRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:" + request.toString());
        // A RetrofitError from this call is caught in doWork and mapped by its kind, so no
        // handling is needed here.
        return apiService.requestClientUpdate(request);
    }

    @Override
    protected ClientUpdateResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // doWork passes strict as true first and as false only on its final fallback.
        final ClientUpdateResponse clientUpdateResponse = serializer.read(ClientUpdateResponse.class, response.getBody().in(), strict);
        return clientUpdateResponse;
    }

    @Override
    protected void handleResponse(ClientUpdateResponse response) {
        // With the literal on the left, a null flag gives false and falls through to success
        // instead of throwing. For example, "NO" leads to failure, while "yes" or null lead to
        // success.
        if ("no".equalsIgnoreCase(response.getRespenabled())) {
            // This failure carries a user-facing message string instead of an ErrorType, unlike
            // the failures posted by the base class.
            listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
        } else
            listener.postSuccess(getRequestId(), response);

    }
}
