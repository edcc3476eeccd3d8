/*
 * Sends a timer-clear request through HttpCommand and deserializes the body into
 * TimerClearResponse. handleResponse posts success for any parsed response without looking at its
 * contents, so only errors raised while sending or parsing can lead to failure.
 */
package app.alarm.request;

import android.content.Context;

import com.obrazo.alarmnew.model.request.TimerClearRequest;
import com.obrazo.alarmnew.model.response.TimerClearResponse;

import app.api.callback.TimerClearResponseCallback;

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

public class TimerClearTask extends HttpCommand<TimerClearResponseCallback, TimerClearResponse> {

	private final TimerClearRequest request;

	public TimerClearTask(Context context, TimerClearRequest request) {
		super(context, null);
		this.request = request;
	}

	@Override
	protected Response sendRequest() {
		log.trace("request:" + request.toString());
		return apiService.requestTimerClear(request);
	}
	
	@Override
	protected TimerClearResponse parseResponse(Response response, boolean needValidation) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		// The validation flag comes from the HttpCommand caller and is passed straight to the
		// serializer.
		return serializer.read(TimerClearResponse.class, response.getBody().in(), needValidation);
	}
	
	@Override
	protected void handleResponse(TimerClearResponse data) {
        // No result field is checked, unlike RepeatAlarmTask.
        listener.postSuccess(requestId, data);
	}
}
