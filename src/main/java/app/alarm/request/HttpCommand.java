/*
 * Base for the XML-over-HTTP commands. Subclasses supply the request call, the typed parse and the
 * response handling, and doWork runs these three steps in that order. The constructor gets the API
 * service, the serializer and the settings store once, and subclasses use them through protected
 * fields. A reply is parsed strictly first. If that fails, the body is read as the server's error
 * reply, and if that also fails, a lenient parse is tried. The parseStep flag makes sure that a
 * stage which has already posted a failure stops the later stages from running.
 */
package app.alarm.request;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.settings.PreferenceStore;

import app.command.BaseListener;
import app.command.Command;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.api.ObrazoApiService;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.servercontroller.command.exception.CommandCanceledException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class HttpCommand<T extends BaseListener, V> extends Command<T> {

    /**
     * Shared text constant for a server message, kept public for other code to compare against.
     */
    public static final String USER_DOES_NOT_EXISTS = "User doesnt exist";

    /**
     * Retrofit service built for this command's context. Subclasses call their endpoint on it from
     * sendRequest.
     */
    protected final ObrazoApiService apiService;

    /**
     * XML serializer used for the typed parses and for the error-body parse.
     */
    protected final Serializer serializer;

    /**
     * Taken from the app-wide components holder when the command is built.
     */
    protected final PreferenceStore settings;

    public HttpCommand(Context context, Bundle extras) {
        super(context, extras);

        this.apiService = ObrazoApiClient.getRestApiClient(context);
        this.serializer = ObrazoApiClient.getSerializer();
        this.settings = AppComponents.getInstance().getSettings();
    }

    /**
     * Performs the blocking call. A CommandCanceledException is reported as ERROR_CANCELED and a
     * RetrofitError by its kind, and in both cases parsing is skipped.
     */
    protected abstract Response sendRequest() throws CommandCanceledException;



    /**
     * Reads the body as the server's error reply, using the serializer's default strictness. Its
     * message is logged and the object is returned. If this parse throws, the exception goes back
     * to doWork, which then tries a lenient parse.
     */
    private ErrorResponse parseError(Response response) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        ErrorResponse errorResponse = serializer.read(ErrorResponse.class, response.getBody().in());
        if(errorResponse!=null){
            log.trace("errorResponse, msg:"+errorResponse.getMessage());
        }else{
            log.trace("errorResponse is null");
        }
        return errorResponse;
    }

    /**
     * Called with strict true first. It is called with false only after the strict parse and the
     * error-body parse have both failed.
     */
    protected abstract V parseResponse(Response response, boolean strict) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, CommandCanceledException, Exception;

    /**
     * Runs only after a parse has produced an object. Any exception it throws is caught in doWork
     * and reported as a parse failure.
     */
    protected abstract void handleResponse(V response);

    @Override
    protected void doWork(){
        Response response = null;
        // Becomes true only once sendRequest returns. Each failure branch clears it, so after a
        // failure has been posted, no later stage runs or posts a second outcome.
        boolean parseStep = false;

        try {
            response = sendRequest();
            parseStep = true;
        } catch (RetrofitError e) {
            parseStep = false;
            log.logError("RetrofitError in httpcommand", e);
            // Kinds map to failure types as follows: NETWORK to connection error, HTTP to HTTP
            // error, CONVERSION to parse error and UNEXPECTED to unknown error.
            RetrofitError.Kind kind = e.getKind();
            if(e.getMessage()!=null){
                log.trace(e.getMessage());
            }

            if (kind == RetrofitError.Kind.NETWORK) {
                listener.postFailure(requestId, null, ErrorType.ERROR_CONNECTION);
            } else if (kind == RetrofitError.Kind.HTTP) {
                listener.postFailure(requestId, null, ErrorType.ERROR_HTTP);
            } else if (kind == RetrofitError.Kind.CONVERSION) {
                listener.postFailure(requestId, null, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            } else if(kind == RetrofitError.Kind.UNEXPECTED) {
                listener.postFailure(requestId, null, ErrorType.ERROR_UNKNOWN);
            }

        } catch (CommandCanceledException e) {
            log.logError("CommandCanceledException in httpcommand", e);
            listener.postFailure(requestId, null, ErrorType.ERROR_CANCELED);
            parseStep = false;
        }

        V parsedObject = null;
        if (parseStep) {
            try {
                // First attempt is strict, so unmapped elements in the reply make it throw and the
                // fallbacks below run.
                parsedObject = parseResponse(response, true);
            } catch (CommandCanceledException e) {
                log.logError("CommandCanceledException in httpcommand", e);
                listener.postFailure(requestId, null, ErrorType.ERROR_CANCELED);
                parseStep = false;
                parsedObject = null;
            }catch(Exception e1){
                log.trace(e1.getMessage());
                Log.d(getClass().getSimpleName(), "*** ERROR e1= ***" + e1.getMessage());

                // Strict parsing failed: try the server's error body, then a lenient parse
                ErrorResponse errorResponse = null;
                try{
                    // For example, a reply whose body is the server's error reply instead of the
                    // expected model fails the strict parse, parses here and is posted as a
                    // failure carrying that error reply.
                    errorResponse = parseError(response);
                    listener.postFailure(requestId, errorResponse);
                    parseStep = false;

                }catch (Exception e2){
                    log.trace(e2.getMessage());
                    Log.d(getClass().getSimpleName(), "*** ERROR e2= ***" + e2.getMessage());
                    try {
                        // If this lenient parse succeeds, parseStep stays true and the object goes
                        // to handleResponse, exactly as if the strict parse had worked.
                        parsedObject = parseResponse(response, false);
                    }catch(Exception e3){
                        log.logError("ParseErrorOfResponseException in httpcommand", e3);
                        Log.d(getClass().getSimpleName(), "*** ERROR e3= ***" +e3.getMessage());
                        parseStep = false;
                        parsedObject = null;
                        // Posted only after all three parse attempts have failed.
                        listener.postFailure(requestId, null, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
                    }
                }
            }
        }

        // True here only if sendRequest returned and the strict or lenient parse produced an
        // object.
        if (parseStep) {
            try {
                handleResponse(parsedObject);
            }catch(Exception e){
                log.logError("ParseErrorOfResponseException in httpcommand", e);
                Log.d(getClass().getSimpleName(), "*** ERROR e4= ***" +e.getMessage());
                // Errors thrown by a subclass's handling are reported as parse failures too, so
                // the listener still receives an outcome.
                listener.postFailure(requestId, null, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            }
        }
    }
}
