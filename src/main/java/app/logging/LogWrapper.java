/*
 * Wraps an SLF4J logger so messages also reach Firebase Crashlytics: trace adds a breadcrumb
 * prefixed with the logger name, and logError records the throwable as a non-fatal exception.
 */
package app.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogWrapper {
    private final Logger delegate;

    private LogWrapper(Logger delegate) {
        this.delegate = delegate;
    }

    public static LogWrapper forClass(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new LogWrapper(logger);
    }

    public static LogWrapper forName(String name) {
        Logger logger = LoggerFactory.getLogger(name);
        return new LogWrapper(logger);
    }

    public void trace(String message) {
        delegate.trace(message);
        // This is sent to Crashlytics even when the SLF4J trace level is disabled.
        FirebaseCrashlytics.getInstance().log(delegate.getName() + " " + message);
    }

    public void logError(String message, Throwable ex) {
        delegate.error(message, ex);
        FirebaseCrashlytics.getInstance().recordException(ex);
    }
}
