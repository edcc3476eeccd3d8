/*
 * Sends a repeat-alarm request through HttpCommand and deserializes the body into
 * RepeatAlarmResponse. handleResponse posts success only when the result equals OK exactly. An
 * empty result or any other value posts failure with ERROR_PARSE_SERVER_RESPONSE, and the parsed
 * data is passed along either way.
 */
package app.alarm.request;

import android.content.Context;
import android.text.TextUtils;

import com.obrazo.alarmnew.model.request.RepeatAlarmRequest;
import com.obrazo.alarmnew.model.response.RepeatAlarmResponse;

import app.api.callback.RepeatAlarmResponseCallback;
import app.command.Command;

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

public class RepeatAlarmTask extends HttpCommand<RepeatAlarmResponseCallback, RepeatAlarmResponse> {

    public static final String COULD_NOT_FIND_ALARM_WITH_ALARM_ID = "Could not find alarm with alarm id: ";
	private final RepeatAlarmRequest request;

	public RepeatAlarmTask(Context context, RepeatAlarmRequest request) {
		super(context, null);
		this.request = request;
	}
	
	@Override
	protected Response sendRequest() {
		log.trace("request:" + request.toString());
		return apiService.requestRepeatAlarm(request);
	}
	
	@Override
	protected RepeatAlarmResponse parseResponse(Response response, boolean needValidation) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		return serializer.read(RepeatAlarmResponse.class, response.getBody().in(), needValidation);
	}
	
	@Override
	protected void handleResponse(RepeatAlarmResponse data) {
		String result = data.getResult();
		// Null and empty results are both caught here before the OK comparison.
		if (TextUtils.isEmpty(result)) {
			listener.postFailure(requestId, data, Command.ErrorType.ERROR_PARSE_SERVER_RESPONSE);
			return;
		}
		// The comparison is case-sensitive, so a result such as ok falls to the failure branch
		// with the same error type as an empty result.
		if ("OK".equals(result)) {
			listener.postSuccess(requestId, data);
		} else {
			listener.postFailure(requestId, data, Command.ErrorType.ERROR_PARSE_SERVER_RESPONSE);
		}
	}
}
