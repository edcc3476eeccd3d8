/*
 * Sends a timer request through the shared API service and reads the XML reply into a
 * TimerResponse. The request, the parsing and the success report are each supplied as an override
 * of HttpCommand.
 */
package app.alarm.client.controller.network.request;

import android.content.Context;

import com.obrazo.alarmnew.model.request.TimerRequest;
import com.obrazo.alarmnew.model.response.TimerResponse;

import app.alarm.request.HttpCommand;
import app.api.callback.TimerResponseCallback;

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

/**
 * Sends a timer request and hands the parsed response to the listener unchanged.
 */
public class TimerQueryTask extends HttpCommand<TimerResponseCallback, TimerResponse> {

	private final TimerRequest request;

	public TimerQueryTask(Context context, TimerRequest request) {
		// The request is kept for sendRequest.
		super(context, null);
		this.request = request;
	}

	@Override
	protected Response sendRequest() {
		// The whole request is logged through its toString.
		log.trace("request:" + request.toString());
		return apiService.requestTimer(request);
	}
	
	@Override
	protected TimerResponse parseResponse(Response response, boolean needValidation) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		// The body stream is read straight into a TimerResponse, and needValidation is passed
		// through to the serializer unchanged.
		return serializer.read(TimerResponse.class, response.getBody().in(), needValidation);
	}
	
	/**
	 * The response's result is never inspected here. Any response that parsed is reported as
	 * success, with no "OK" check as in RepeatAlarmTask.
	 */
	@Override
	protected void handleResponse(TimerResponse data) {
        // The requestId passed here is the one held by the base command.
        listener.postSuccess(requestId, data);
	}
}
