/*
 * Application entry point that sets up logging and starts the app's core services. onCreate stops
 * early if required app splits are missing. Otherwise it configures logback to write daily rolling
 * files, enables Crashlytics and initialises AppComponents. It then starts logcat capture and the
 * foreground service, and finally sets the Crashlytics user id from the stored phone number. The
 * other lifecycle callbacks only log, and they skip logging if onCreate ended before the logger
 * was created.
 */
package com.obrazo.alarmnew.core;

import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import app.logging.LogWrapper;
import app.settings.PreferenceStore;
import app.device.IdUtils;

import java.io.File;

import org.slf4j.LoggerFactory;

public class ObrazoApplication extends MultiDexApplication {
    private LogWrapper logger;

    /**
     * reset discards any earlier logback configuration. Because no explicit file is set, the
     * active file name comes from the rolling pattern.
     */
    private void configureFileLogging() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();

        String logFolderPath = new File(getFilesDir(), "logs").getAbsolutePath();

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(loggerContext);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        // %d without a format rolls daily, giving names such as application-log.<day>.log in
        // files/logs. setMaxHistory(7) keeps seven rolled files.
        rollingPolicy.setFileNamePattern(logFolderPath+"/application-log.%d.log");
        rollingPolicy.setMaxHistory(7);
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(loggerContext);
        // The policy is started and attached before the appender is started, because the appender
        // relies on it to resolve its file.
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();

        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        // add the newly created appender to the root logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE lets every level through to the file.
        root.setLevel(Level.TRACE);
        root.addAppender(rollingFileAppender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(loggerContext);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The logger is null if onCreate returned early because of missing splits.
        if (logger != null) logger.trace("ObrazoAlarmApplication onConfigurationChanged:" + this);
    }

    @Override
    public void onCreate() {
        // Returning here skips super.onCreate, logging setup and AppComponents.init, so nothing
        // else in the app is initialised.
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            Log.d("AlarmApplication", "exit missing required splits");
            return;
        }
        super.onCreate();
        configureFileLogging();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        logger = LogWrapper.forClass(getClass());
        logger.trace("ObrazoAlarmApplication onCreate:" + this);
        // init must come before startLogcat, which reads the context that init stores.
        AppComponents.getInstance().init(this);
        AppComponents.getInstance().startLogcat();
        ObrazoForegroundService.startSelf(this);

        final PreferenceStore preferenceStore = AppComponents.getInstance().getSettings();
        String phoneNumber = preferenceStore.getString("phonenumber");
        // Replaces the anonymous Crashlytics id set during init with one derived from the stored
        // phone number.
        FirebaseCrashlytics.getInstance().setUserId(IdUtils.encodeAndReverse(phoneNumber));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (logger != null) logger.trace("ObrazoAlarmApplication onLowMemory:" + this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (logger != null) logger.trace("ObrazoAlarmApplication onTrimMemory:" + this + ",level:" + level);
    }
}
