/*
 * Sends a call-result request, turns the XML reply into a call-result response and posts it to the
 * listener as a success without looking at its content. The send, the strict-then-lenient parse
 * and the mapping of errors to failure types all happen in the base class's doWork, which calls
 * these overrides in order.
 */
package app.alarm.request;

import android.content.Context;

import app.api.callback.CallResultResponseCallback;

import com.obrazo.alarmnew.model.request.CallResultRequest;
import com.obrazo.alarmnew.model.response.CallResultResponse;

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

public class CallResultCommand extends HttpCommand<CallResultResponseCallback, CallResultResponse> {

    /**
     * Kept for sending and for toString, so log output shows which request the command carried.
     */
    private final CallResultRequest request;
    public static final String NON_EXISTING_ALARM_ID = "Non existing alarmid";

    public CallResultCommand(Context context, CallResultRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:" + request.toString());
        // A RetrofitError thrown here is caught in doWork and reported as a connection, HTTP,
        // parse or unknown failure, depending on its kind.
        return apiService.requestCallResult(request);
    }

    @Override
    protected CallResultResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // With strict false, the serializer ignores XML elements that the model does not map, so a
        // reply with extra fields can still be parsed on the fallback attempt.
        final CallResultResponse callResultResponse = serializer.read(CallResultResponse.class, response.getBody().in(), strict);
        return callResultResponse;
    }

    @Override
    protected void handleResponse(CallResultResponse response) {
        // Success is posted for any reply that parsed, even one whose fields report a problem.
        listener.postSuccess(requestId, response);
    }

    @Override
    public String toString() {
        // Embeds the request's own toString, so the command's log text is only as detailed as the
        // request class makes it.
        return "CallResultCommand{" +
                "request=" + request +
                '}';
    }
}
