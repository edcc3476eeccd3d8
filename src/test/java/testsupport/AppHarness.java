package testsupport;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.core.AppComponents;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import stub.server.AlarmServerStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the user's grants, the stand-in server, login, waiting. */
public final class AppHarness {
    public static final String PHONE = "+46701234567";
    public static final String PIN = "1234";

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * AppComponents outlives a test while each test has a new Application: drop the parts it
     * built lazily for an earlier test (they hold that test's context, preferences and database)
     * and its count of resumed activities, as a new process would start.
     */
    public static void freshComponents() {
        for (Field f : AppComponents.class.getDeclaredFields()) {
            if ((Modifier.isVolatile(f.getModifiers()) && !f.getName().equals("deviceId"))
                    || f.getName().equals("preferenceStore")) {
                ReflectionHelpers.setField(AppComponents.getInstance(), f.getName(), null);
            }
        }
        ReflectionHelpers.setField(AppComponents.getInstance(), "resumedActivityCount", 0L);
    }

    /** What the user grants in the setup wizard. */
    public static void grantAll() {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the stand-in server with one account and points the app at it (key_server_url). */
    public static AlarmServerStub startServer(int port) throws java.io.IOException {
        AlarmServerStub server = new AlarmServerStub(port).start();
        server.addAccount(PHONE, PIN);
        AppComponents.getInstance().getSettings().putString("key_server_url", server.getUrl());
        ObrazoApiClient.needRebuildApiClient();
        return server;
    }

    /** Logs in through the app's own presenter, as the login form does. */
    public static void login() {
        AppComponents.getInstance().getLoginPresenter().login(PHONE, PIN);
        waitUntil(() -> AppComponents.getInstance().getLoginPresenter().isLoggedIn());
    }

    /** Runs the main looper until the condition holds (background threads run on their own). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts a user sees on the activity's screen, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                out.append("\n  [").append(textView.getText()).append(']');
            } else if (textView.getHint() != null) {
                out.append("\n  (").append(textView.getHint()).append(')');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
