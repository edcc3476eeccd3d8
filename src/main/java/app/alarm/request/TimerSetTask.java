/*
 * Sends a timer-set request through HttpCommand and deserializes the body into TimerSetResponse.
 * handleResponse posts success for every parsed response and does not inspect its contents, so
 * only errors raised while sending or parsing can lead to failure.
 */
package app.alarm.request;

import android.content.Context;

import com.obrazo.alarmnew.model.request.TimerSetRequest;
import com.obrazo.alarmnew.model.response.TimerSetResponse;

import app.api.callback.TimerSetResponseCallback;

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

public class TimerSetTask extends HttpCommand<TimerSetResponseCallback, TimerSetResponse> {

	private final TimerSetRequest request;

	public TimerSetTask(Context context, TimerSetRequest request) {
		super(context, null);
		this.request = request;
	}

	@Override
	protected Response sendRequest() {
		log.trace("request:" + request.toString());
		return apiService.requestTimerSet(request);
	}
	
	@Override
	protected TimerSetResponse parseResponse(Response response, boolean needValidation) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		// The validation flag comes from the HttpCommand caller and is passed straight to the
		// serializer.
		return serializer.read(TimerSetResponse.class, response.getBody().in(), needValidation);
	}
	
	@Override
	protected void handleResponse(TimerSetResponse data) {
        // Any response that parsed is treated as success; no result value is checked.
        listener.postSuccess(requestId, data);
	}
}
