/*
 * Sends an alarm-state request through the shared API service, reads the XML reply into an
 * alarm-state response and reports it to the listener as a success. The base class's doWork sets
 * the order of these steps: sendRequest, then parseResponse (strict first, lenient as a last
 * fallback), then handleResponse. Transport, cancel and parse failures are reported in doWork, so
 * this class never posts a failure itself.
 */
package app.alarm.request;

import android.content.Context;

import app.api.callback.AlarmStateResponseCallback;

import com.obrazo.alarmnew.model.request.AlarmStateRequest;
import com.obrazo.alarmnew.model.response.AlarmStateResponse;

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

public class AlarmStateCommand extends HttpCommand<AlarmStateResponseCallback, AlarmStateResponse> {

    /**
     * Set once at construction and sent unchanged by every call to sendRequest.
     */
    private final AlarmStateRequest request;

    public AlarmStateCommand(Context context, AlarmStateRequest request) {
        // No extras bundle is passed to the base command.
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:"+request.toString());
        return apiService.requestStateAlarm(request);
    }

    @Override
    protected AlarmStateResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // strict is true on the first attempt; doWork passes false only after both the strict
        // parse and the error-body parse have failed.
        final AlarmStateResponse alarmStateResponse = serializer.read(AlarmStateResponse.class, response.getBody().in(), strict);
        return alarmStateResponse;
    }

    @Override
    protected void handleResponse(AlarmStateResponse response) {
        // Every parsed reply counts as a success, because nothing in the response is checked here.
        listener.postSuccess(requestId, response);
    }
}
