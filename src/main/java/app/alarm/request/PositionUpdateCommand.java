/*
 * Sends a position-update request and parses the XML reply. It reports a success only when the
 * reply's result text is exactly OK. Every other result, including a missing or empty one, is
 * posted as ERROR_PARSE_SERVER_RESPONSE together with the parsed response, so the listener can
 * still see the server's answer. The order of send, parse and handle, and all transport and parse
 * failures, are managed by the base class's doWork.
 */
package app.alarm.request;

import android.content.Context;
import android.text.TextUtils;

import app.api.callback.PositionUpdateResponseCallback;

import com.obrazo.alarmnew.model.request.PositionUpdateRequest;
import com.obrazo.alarmnew.model.response.PositionUpdateResponse;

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

public class PositionUpdateCommand extends HttpCommand<PositionUpdateResponseCallback, PositionUpdateResponse> {

    public static final String RESULT_ALARM_NOT_ACTIVE = "NOT_ACTIVE";
    /**
     * Set once at construction and reused by each sendRequest call.
     */
    private final PositionUpdateRequest request;


    public PositionUpdateCommand(Context context, PositionUpdateRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:" + request.toString());
        // A RetrofitError from this call is mapped to a failure type in doWork, and parsing is
        // then skipped.
        return apiService.requestPositionUpdate(request);
    }

    @Override
    protected PositionUpdateResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // strict is true on the first attempt and false only on doWork's last fallback, after the
        // error-body parse fails.
        final PositionUpdateResponse positionUpdateResponse = serializer.read(PositionUpdateResponse.class, response.getBody().in(), strict);
        return positionUpdateResponse;
    }

    @Override
    protected void handleResponse(PositionUpdateResponse response) {
        String result =  response.getResult();
        // isEmpty covers both null and "", so a reply without a result is a failure.
        if(!TextUtils.isEmpty(result)){
            // The comparison is exact and case-sensitive, so any other spelling fails.
            if("OK".equals(result)){
                listener.postSuccess(requestId, response);
            }else{
                // The parsed response goes to the listener with the failure, so the actual result
                // text is not lost.
                listener.postFailure(requestId, response, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            }
        }else{
            // A missing result gets the same error type as an unrecognized one.
            listener.postFailure(requestId, response, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
        }
    }
}
