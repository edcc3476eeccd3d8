/*
 * Sends an alarm request, reads the XML reply into an alarm response and passes it to the listener
 * as a success without checking any of its fields. Sending, the strict-then-lenient parsing and
 * all failure reporting are done by the base class's doWork, which calls these three overrides in
 * order.
 */
package app.alarm.request;

import android.content.Context;

import app.api.callback.AlarmResponseCallback;

import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.response.AlarmResponse;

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

public class RequestAlarmCommand extends HttpCommand<AlarmResponseCallback, AlarmResponse> {

    /**
     * Set at construction and passed unchanged to the API service on each send.
     */
    private final AlarmRequest request;

    public RequestAlarmCommand(Context context, AlarmRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:" + request.toString());
        // Retrofit errors from this call are caught in doWork and reported by their kind.
        return apiService.requestAlarm(request);
    }

    @Override
    protected AlarmResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // With strict false, unmapped XML elements are ignored. doWork asks for that only as its
        // last fallback.
        final AlarmResponse alarmResponse = serializer.read(AlarmResponse.class, response.getBody().in(), strict);
        return alarmResponse;
    }

    @Override
    protected void handleResponse(AlarmResponse response) {
        // Any reply that parsed becomes a success, because this override posts no failure of its
        // own.
        listener.postSuccess(requestId, response);
    }
}
