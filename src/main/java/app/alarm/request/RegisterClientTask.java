/*
 * Registers this client with the server through the HttpCommand hooks. sendRequest fills the
 * request with phone, device, product and version ids, waits for the push token lookup to succeed
 * or fail, and then sends it. parseResponse deserializes the body. handleResponse checks the
 * result, the echoed phone number and the enabled flag, then reports to the listener.
 */
package app.alarm.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.request.RegisterClientRequest;
import com.obrazo.alarmnew.model.response.RegisterClientResponse;

import app.api.callback.RegisterClientResponseCallback;
import app.command.Command;
import app.device.AppUtils;
import app.device.IdUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.client.Response;

import se.sensec.personlarm.R;

public class RegisterClientTask extends HttpCommand<RegisterClientResponseCallback, RegisterClientResponse> {

    private final RegisterClientRequest request;

    public RegisterClientTask(Context context, RegisterClientRequest request) {
        super(context, null);
        this.request = request;
    }

    /**
     * Runs on success. It puts the token on the request before the request is sent and saves it
     * under PUSH_TOKEN, then releases the latch.
     */
    private void storePushToken(CountDownLatch latch, InstanceIdResult pushToken) {
        String token = pushToken.getToken();
        log.trace("onSuccess GCM Registration Token: " + token);
        request.setDevicetoken(token);
        AppComponents.getInstance().getSettings().putString("PUSH_TOKEN", token);
        latch.countDown();
    }

    /**
     * Only logs the error, so the request goes out without a device token from this lookup.
     * Counting down here as well keeps sendRequest from waiting forever on failure.
     */
    private void onTokenFailure(CountDownLatch latch, Exception pushToken) {
        log.logError("onFailure GCM Registration Token: ", pushToken);
        latch.countDown();
    }

    @Override
    protected Response sendRequest() {
        String phoneNumber = settings.getString("phonenumber");

        request.setSimid(IdUtils.getPaddedId(phoneNumber));
        request.setPhoneid(IdUtils.getDeviceId());
        request.setProductid("Android_2");
        request.setVersion(AppUtils.getVersionName());
        // A count of one is released by a single countDown from either the success or the failure
        // listener.
        CountDownLatch latch = new CountDownLatch(1);

        // wait until the push token request has either succeeded or failed
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(pushToken -> storePushToken(latch, pushToken)).addOnFailureListener(pushToken -> onTokenFailure(latch, pushToken));

        // Waits with no timeout and blocks the calling thread. If interrupted, it logs the error
        // and still sends the request.
        try {
            latch.await();
        } catch (InterruptedException pushToken) {
            log.logError("interrupted exception in during of awaiting countDownLatch ", pushToken);
        };

        log.trace("request:" + request.toString());
        return apiService.requestRegisterClient(request);
    }

    @Override
    protected RegisterClientResponse parseResponse(Response response, boolean needValidation)
            throws IOException,
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            ParseException,
            ParserConfigurationException,
            XMLStreamException,
            ConvertException,
            PersistenceException,
            NodeException,
            SAXException,
            XmlPullParserException, Exception {
        return serializer.read(RegisterClientResponse.class, response.getBody().in(), needValidation);
    }

    @Override
    protected void handleResponse(RegisterClientResponse data) {
        // Checks run in order. An empty result gives a parse error, a result other than OK gives
        // not registered, and a phone number that differs from the stored one also gives not
        // registered. A respenabled of no, in any case, gives subscription canceled; anything else
        // is success.
        String result = data.getResult();
        String enabled = data.getRespenabled();
        if (TextUtils.isEmpty(result)) {
            listener.postFailure(requestId, data, Command.ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            return;
        }
        if (!"OK".equals(result)) {
            listener.postFailure(requestId, context.getString(R.string.UserNotRegistered));
            return;
        }
        String phoneNumber = settings.getString("phonenumber");
        if (!data.getPhoneno().equals(settings.getString("phonenumber"))) {
            listener.postFailure(requestId, context.getString(R.string.UserNotRegistered));
            return;
        }
        if ("no".equalsIgnoreCase(enabled)) {
            listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
        } else {
            listener.postSuccess(getRequestId(), data);
            // The token-sent flag is set only after success, and only when a non-empty token was
            // attached to this request.
            if (!TextUtils.isEmpty(request.getDevicetoken())) {
                settings.putBoolean("IS_PUSH_TOKEN_SENT", true);
            }
        }
    }
}
