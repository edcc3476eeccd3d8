/*
 * Sends a client-initialization request and maps the result text of the parsed reply to one
 * outcome for the listener. A reply is a success only when the result is OK, the phone number it
 * echoes matches the one sent, and the response-enabled flag is not no. Each known non-OK result
 * becomes a failure with its own localized message. An empty, null or unrecognized result is
 * treated as a communication error with the server. Sending, parsing and their errors are handled
 * by the base class before this mapping runs.
 */
package app.alarm.request;

import android.content.Context;
import android.text.TextUtils;

import app.api.callback.InitializeClientResponseCallback;

import com.obrazo.alarmnew.model.request.InitializeClientRequest;
import com.obrazo.alarmnew.model.response.InitializeClientResponse;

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

public class InitializeClientCommand extends HttpCommand<InitializeClientResponseCallback, InitializeClientResponse> {


    /**
     * Kept after sending so that handleResponse can compare the phone number in the reply with the
     * one that was sent.
     */
    private final InitializeClientRequest request;

    public InitializeClientCommand(Context context, InitializeClientRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:" + request.toString());
        return apiService.requestInitializeClient(request);
    }

    @Override
    protected InitializeClientResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // strict is false only on doWork's final fallback attempt.
        final InitializeClientResponse initializeClientResponse = serializer.read(InitializeClientResponse.class, response.getBody().in(), strict);
        return initializeClientResponse;
    }

    @Override
    protected void handleResponse(InitializeClientResponse response) {
        String result =  response.getResult();
        String respEnabled =  response.getRespenabled();

        // TextUtils.isEmpty is true for both null and "", so either one goes to the
        // communication-error branch.
        if(!TextUtils.isEmpty(result)){
            // Result codes are compared case-sensitively, unlike the enabled flag. For example,
            // "ok" matches no branch and ends as a communication error.
            if("OK".equals(result)){
                // The number is checked before the enabled flag, so a mismatch reports a
                // communication error even if the subscription is also disabled. A null phone
                // number in the reply throws here, and doWork reports that as a parse failure.
                if(!response.getPhoneno().equals(request.getPhonenumber())){
                    listener.postFailure(requestId, context.getString(R.string.login_error_communication_with_the_server));
                } else if ("no".equalsIgnoreCase(respEnabled)) {
                    // The enabled flag is compared ignoring case, with the literal first, so a
                    // null flag counts as enabled.
                    listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
                }  else
                    listener.postSuccess(getRequestId(), response);
            }else if ("WRONG PIN".equals(result)){
                listener.postFailure(requestId, context.getString(R.string.WrongPin));
            }  else if ("NOT ACTIVE".equals(result)){
                // NOT ACTIVE uses the same message as a disabled subscription.
                listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
            }else if ("NOT REGISTERED".equals(result)){
                listener.postFailure(requestId,context.getString(R.string.UserNotRegistered));
            }else{
                // Any other non-empty result is reported as a communication error.
                listener.postFailure(requestId, context.getString(R.string.login_error_communication_with_the_server));
            }
        }else{
            listener.postFailure(requestId, context.getString(R.string.login_error_communication_with_the_server));
        }
    }
}
