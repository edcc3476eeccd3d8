/*
 * Sends a location-update request, parses the XML reply and reports it as a success only when its
 * result field is exactly OK. Any other result, including null or empty, becomes a
 * parse-server-response failure. That failure still carries the parsed response, so the listener
 * can read what the server sent. Sending the request, the parse fallbacks and transport errors are
 * all handled by the base class before this check.
 */
package app.alarm.request;

import android.content.Context;
import android.text.TextUtils;

import app.api.callback.LocationUpdateResponseCallback;

import com.obrazo.alarmnew.model.request.LocationUpdateRequest;
import com.obrazo.alarmnew.model.response.LocationUpdateResponse;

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

public class LocationUpdateCommand extends HttpCommand<LocationUpdateResponseCallback, LocationUpdateResponse> {
    public static final String CAN_NOT_FIND_ALARM = "Cant find alarm";

    /**
     * Set at construction and sent unchanged each time sendRequest runs.
     */
    private final LocationUpdateRequest request;


    public LocationUpdateCommand(Context context, LocationUpdateRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        log.trace("request:" + request.toString());
        // A RetrofitError thrown here never reaches handleResponse. doWork catches it and posts a
        // failure for its kind.
        return apiService.requestLocationUpdate(request);
    }

    @Override
    protected LocationUpdateResponse parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // doWork tries strict parsing first and uses strict false only after the error-body parse
        // has also failed.
        final LocationUpdateResponse locationUpdateResponse = serializer.read(LocationUpdateResponse.class, response.getBody().in(), strict);
        return locationUpdateResponse;
    }

    @Override
    protected void handleResponse(LocationUpdateResponse response) {
        String result =  response.getResult();
        // Both null and "" are treated as empty and lead to the failure branch below.
        if(!TextUtils.isEmpty(result)){
            // The match is case-sensitive, so "ok" or "OK " count as failures.
            if("OK".equals(result)){
                listener.postSuccess(requestId, response);
            }else{
                // Unlike the base class's failures, this one passes the parsed response instead of
                // null, so the listener can look at the server's result.
                listener.postFailure(requestId, response, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            }
        }else{
            // An empty result is reported with the same error type as an unexpected one.
            listener.postFailure(requestId, response, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
        }
    }
}
