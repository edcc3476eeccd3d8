package com.obrazo.alarmnew.api;

import android.content.Context;

import app.logging.LogWrapper;

import com.commonsware.cwac.security.trust.TrustManagerBuilder;
import com.obrazo.alarmnew.core.AppComponents;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.SimpleXMLConverter;

import se.sensec.personlarm.R;

/**
 * Builds Retrofit services lazily for the whole process. All lazy fields share the class lock, and
 * needRebuildApiClient forces the next get call to rebuild.
 */
public class ObrazoApiClient {

    public static final String LOG_TAG = "RETROFIT_API_CLIENT";

    private static final int CONNECTION_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 60;

    /**
     * volatile keeps the double-checked initialisation below from publishing a half-built service.
     */
    private static volatile ObrazoApiService restApiClient;

    private static volatile ObrazoErrorReportApiService errorReportApiClient;

    private static ExecutorService errorReportExecutor;

    private static volatile Serializer serializer;

    /**
     * When set, it replaces the real HTTP client in services built afterwards.
     */
    private static Client mockClient;

    /**
     * Holds the client from the latest real build; it stays null until a real client has been
     * built.
     */
    private static OkHttpClient okHttpClient;

    private static LogWrapper LOG;

    public static ObrazoErrorReportApiService getErrorReportApiClient(Context context) {
        if (errorReportApiClient == null) {
            synchronized (ObrazoApiClient.class) {
                if (errorReportApiClient == null) {
                    // The logging lambda reads LOG at log time, so the field must be set before
                    // any request runs.
                    LOG = LogWrapper.forClass(ObrazoApiClient.class);
                    // Report uploads get their own single-thread pool, separate from the main
                    // service's executor; it is made once and kept across rebuilds.
                    if (errorReportExecutor == null) {
                        errorReportExecutor = Executors.newFixedThreadPool(1);
                    }
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setLogLevel(RestAdapter.LogLevel.HEADERS_AND_ARGS)
                            .setLog(x -> LOG.trace(x))
                            .setConverter(new SimpleXMLConverter(getSerializer()))
                            .setEndpoint(context.getString(R.string.report_problem_server_uri))
                            .setExecutors(errorReportExecutor, null)
                            .setClient(getRetrofitClient())
                            .build();
                    errorReportApiClient = restAdapter.create(ObrazoErrorReportApiService.class);
                }
            }
        }
        return errorReportApiClient;
    }

    public static Client getMockClient() {
        return mockClient;
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static ObrazoApiService getRestApiClient(Context context) {
        if (restApiClient == null) {
            synchronized (ObrazoApiClient.class) {
                if (restApiClient == null) {
                    LOG = LogWrapper.forClass(ObrazoApiClient.class);
                    RestAdapter.Log log = x -> LOG.trace(x);
                    // Settings are read only here. The extended-log flag picks FULL logging, and
                    // key_server_url overrides the bundled server_uri default. Changes take effect
                    // after needRebuildApiClient.
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setLogLevel(AppComponents.getInstance().getSettings().getBoolean("key_extended_logs_enabled", false)
                                    ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.HEADERS_AND_ARGS)
                            .setLog(log)
                            .setConverter(new SimpleXMLConverter(getSerializer()))
                            .setEndpoint(AppComponents.getInstance().getSettings().getStringOrDefault("key_server_url", context.getString(R.string.server_uri)))
                            .setExecutors(AppComponents.getInstance().getHttpClient().getExecutorService(), null)
                            .setClient(getRetrofitClient())
                            .build();
                    restApiClient = restAdapter.create(ObrazoApiService.class);
                }
            }
        }
        return restApiClient;
    }

    /**
     * A mock client, if set, wins over building a real one. Security setup failures are printed,
     * and the method returns null.
     */
    private static Client getRetrofitClient() {
        if (mockClient != null) {
            return mockClient;
        }
        try {
            TrustManagerBuilder trustManager = new TrustManagerBuilder();
            trustManager.useDefault();
            // Null key managers and a null random source mean the provider defaults are used for
            // both.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManager.buildArray(), null);
            // A fresh OkHttpClient is made on each real build, with 60-second connect and read
            // timeouts, redirects followed, and the header logger.
            okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
            okHttpClient.setFollowRedirects(true);
            okHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
            okHttpClient.networkInterceptors().add(new ApiInterceptor());
            okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
            return new OkClient(okHttpClient);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shared by both services; Date values go through DateFormatTransformer in both directions.
     */
    public static Serializer getSerializer() {
        if (serializer == null) {
            synchronized (ObrazoApiClient.class) {
                if (serializer == null) {
                    RegistryMatcher registryMatcher = new RegistryMatcher();
                    registryMatcher.bind(Date.class, new DateFormatTransformer());

                    Format format = new Format();
                    serializer = new Persister(registryMatcher, format);
                }
            }
        }
        return serializer;
    }

    /**
     * Only the services are dropped; the serializer and mock client stay. Each service is rebuilt
     * on its next get call.
     */
    public static void needRebuildApiClient() {
        restApiClient = null;
        errorReportApiClient = null;
    }

    /**
     * Applies to services built afterwards. Call needRebuildApiClient to apply it to services
     * already built.
     */
    public static void setMockClient(Client mockClient) {
        ObrazoApiClient.mockClient = mockClient;
    }
}
