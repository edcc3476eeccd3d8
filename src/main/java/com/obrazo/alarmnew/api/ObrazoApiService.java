package com.obrazo.alarmnew.api;

import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.request.AlarmStateRequest;
import com.obrazo.alarmnew.model.request.CallResultRequest;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.request.InitializeClientRequest;
import com.obrazo.alarmnew.model.request.LocationUpdateRequest;
import com.obrazo.alarmnew.model.request.PositionUpdateRequest;
import com.obrazo.alarmnew.model.request.RegisterClientRequest;
import com.obrazo.alarmnew.model.request.RepeatAlarmRequest;
import com.obrazo.alarmnew.model.request.TimerClearRequest;
import com.obrazo.alarmnew.model.request.TimerRequest;
import com.obrazo.alarmnew.model.request.TimerSetRequest;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.mime.TypedFile;

/**
 * Every call posts to the endpoint root and returns the raw response synchronously. Calls block
 * the calling thread, so they must stay off the Android main thread.
 */
public interface ObrazoApiService {
    public static final String OBRAZO_PRODUCT_ID = "Android_2";

    /**
     * Uploads are told apart only by the obrazo-type header and the identifying headers; the body
     * is the file itself.
     */
    @Headers({
            "obrazo-type: profilephoto"
    })
    @POST("/")
    Response uploadProfilePhoto(@Header("obrazo-phoneid") String phoneId,
                                @Header("obrazo-simid") String simId,
                                @Body TypedFile attachment);

    /**
     * Sound and image uploads send the same type and headers; only the attachment differs.
     */
    @Headers({
            "obrazo-type: alarmmedia"
    })
    @POST("/")
    Response uploadSound(@Header("obrazo-alarmid") String alarmId,
                         @Header("obrazo-time") String time,
                         @Body TypedFile attachment);

    @Headers({
            "obrazo-type: alarmmedia"
    })
    @POST("/")
    Response uploadImage(@Header("obrazo-alarmid") String alarmId,
                         @Header("obrazo-time") String time,
                         @Body TypedFile attachment);

    /**
     * The XML calls share one fixed content type. The request class decides what XML the shared
     * serializer writes.
     */
    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestInitializeClient(@Body InitializeClientRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestTimerSet(@Body TimerSetRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestTimer(@Body TimerRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestTimerClear(@Body TimerClearRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestAlarm(@Body AlarmRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestRepeatAlarm(@Body RepeatAlarmRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestCallResult(@Body CallResultRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestStateAlarm(@Body AlarmStateRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestLocationUpdate(@Body LocationUpdateRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestPositionUpdate(@Body PositionUpdateRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestRegisterClient(@Body RegisterClientRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestClientSettings(@Body ClientSettingsRequest request);

    @Headers({
            "Content-Type: text/xml"
    })
    @POST("/")
    Response requestClientUpdate(@Body ClientUpdateRequest request);

}
