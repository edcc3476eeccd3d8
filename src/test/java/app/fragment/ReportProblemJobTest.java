/*
 * Robolectric tests for reporting a problem from About: the menu item opens ReportProblemDialog,
 * submitting shows a progress fragment, and the app zips its logs with AES encryption and uploads
 * them as a multipart request to an AlarmServerStub on port 8080. setUp logs in, builds
 * MainActivity and opens About from the drawer; tearDown destroys the screen, stops the server and
 * clears the stored credentials. The helpers find dialogs by fragment tag, and checkWinZipAes
 * walks the zip local headers and checks each entry's password verifier against one derived with
 * PBKDF2. One test covers a report pending across a screen recreation, one a failed upload with a
 * resend, and one an error with no network.
 */
package app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.dialog.ReportProblemDialog;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15 (report a problem) and J19 (the log files it sends): About -> menu "Report a problem" ->
 * comment -> WinZip-AES zip of the logs -> multipart upload to the report server, whose URL is
 * fixed in strings.xml (127.0.0.1:8080).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemJobTest {
    /** The password ErrorReportTask gives ZipCompressor. */
    private static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";

    /**
     * Reassigned in the resend test when a new stub is started on the same port.
     */
    private AlarmServerStub server;
    /**
     * Kept so a test can recreate the activity and tearDown can run it through pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> screen;
    /**
     * Replaced after recreate so the helpers search the new activity's fragment manager.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.grantAll();
        // A fixed port, unlike the port 0 the other test classes use, because the report upload
        // goes to a URL taken from resources rather than from key_server_url.
        server = AppHarness.startServer(8080);
        AppHarness.login();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The user opens About from the drawer.
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_about, 0);
        // Runs the queued fragment transaction so About is on screen before each test starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        server.stop();
        // setUp logged in, so the credentials are cleared for the next test.
        AppComponents.getInstance().getLoginPresenter().clearCredentials();
    }


    private FragmentManager fm() {
        return main.getSupportFragmentManager();
    }

    /**
     * Returns null when no fragment has the tag, which lets waitUntil conditions poll for a dialog
     * appearing or going away.
     */
    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) fm().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Menu "Report a problem", a comment, submit. */
    private void reportFromMenu(String comment) {
        // Clicks the options menu item the way the toolbar would, then idles so the report dialog
        // fragment is added.
        shadowOf(main).clickMenuItem(R.id.menu_report_problem);
        ShadowLooper.idleMainLooper();
        submit(comment);
    }

    private void submit(String comment) {
        // The report dialog fragment is tagged with ReportProblemDialog's class name.
        AlertDialog report = dialog(ReportProblemDialog.class.getName());
        ((EditText) report.findViewById(R.id.editComment)).setText(comment);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Progress is judged by the fragment's presence, not by any view being visible.
     */
    private boolean progressShown() {
        return fm().findFragmentByTag("PROGRESS_FRAGMENT_TAG") != null;
    }

    @Test
    public void reportFromAboutUploadsTheEncryptedLogs() throws Exception {
        reportFromMenu("The alarm button did not react");
        assertTrue(progressShown());
        // The screen is recreated (turned) while the report is pending: the new screen's progress
        // goes once the report is sent.
        screen.recreate();
        main = screen.get();
        assertTrue(progressShown());

        // Waits for both the upload to arrive and the progress to go away.
        AppHarness.waitUntil(() -> !server.uploads().isEmpty() && !progressShown());
        AlarmServerStub.Upload upload = server.uploads().get(0);
        assertEquals("3.3.24-p4", upload.version);
        assertNotNull(upload.brand);
        // The username must not contain the phone number even without its first character.
        assertFalse(upload.username.contains(AppHarness.PHONE.substring(1)));
        String meta = new String(upload.part("metainfo").data, StandardCharsets.UTF_8);
        assertTrue(meta, meta.contains("Comment:\nThe alarm button did not react"));
        // A report the user asked for must not carry the "by demand" marking.
        assertFalse(meta, meta.contains("by demand"));

        // J19: today's daily log, the logcat file and the settings without the access code.
        List<String> entries = checkWinZipAes(upload.part("appfiles").data);
        // The daily log name uses today's date in yyyy-MM-dd, formatted in Locale.US so the digits
        // match whatever the device locale is.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertTrue(entries.toString(), entries.contains("application-log." + today + ".log"));
        assertTrue(entries.toString(), entries.contains("logcat.txt"));
        assertTrue(entries.toString(), entries.contains("safe_preferences.txt"));
        // The local copies are gone once sent.
        File files = AppHarness.app().getFilesDir();
        // Local files starting with report_ must be deleted once the upload succeeded; zero
        // remaining.
        assertEquals(0, files.list((dir, name) -> name.startsWith("report_")).length);
    }

    @Test
    public void failedUploadShowsTheErrorDialogWhoseSendAgainReachesTheServer() throws Exception {
        // With the server stopped before submitting, the upload fails and the error dialog
        // replaces the progress.
        server.stop();
        reportFromMenu("first try");
        AppHarness.waitUntil(() -> dialog("ERROR_FRAGMENT_TAG") != null && !progressShown());
        AlertDialog error = dialog("ERROR_FRAGMENT_TAG");
        assertEquals(main.getString(R.string.error_during_reporting_problem),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        // Send again from the error dialog, with the server back.
        server = new AlarmServerStub(8080).start();
        // The neutral button is send again: it reopens the report dialog, which submit then fills
        // in.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        submit("second try");
        assertTrue(progressShown());
        AppHarness.waitUntil(() -> !server.uploads().isEmpty() && !progressShown());
        String meta = new String(server.uploads().get(0).part("metainfo").data, StandardCharsets.UTF_8);
        assertTrue(meta, meta.contains("Comment:\nsecond try"));
        // The resent report carries the earlier error message as well as the new comment.
        assertTrue(meta, meta.contains("ErrorMessage:\n" + main.getString(R.string.error_during_reporting_problem)));
        // After a successful resend the error dialog is gone.
        AppHarness.waitUntil(() -> dialog("ERROR_FRAGMENT_TAG") == null);
    }

    @Test
    public void withoutNetworkTheErrorTellsTheHostCannotBeReachedAndOffersNoResend() throws Exception {
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // the network went as the report failed: still named active, it has no capabilities left
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        reportFromMenu("offline");
        AppHarness.waitUntil(() -> dialog("ERROR_FRAGMENT_TAG") != null && !progressShown());
        AlertDialog error = dialog("ERROR_FRAGMENT_TAG");
        assertEquals(main.getString(R.string.error_unknown_host),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Not VISIBLE accepts either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, error.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * Walks the local headers: each entry is WinZip AES (flag bit 0, method 99, extra 0x9901 "AE"
     * strength 3) and its password verifier is the one PBKDF2 gives for the app's password. Returns the entry names.
     */
    private static List<String> checkWinZipAes(byte[] zip) throws Exception {
        // Zip fields are little-endian, so the buffer order is set before any multi-byte read.
        ByteBuffer b = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        List<String> names = new ArrayList<>();
        int pos = 0;
        // 0x04034b50 is the local file header signature; the loop stops at the first position that
        // does not start another entry.
        while (b.getInt(pos) == 0x04034b50) {
            // Fixed header offsets: flags at 6, method at 8, compressed size at 18, name length at
            // 26, extra length at 28; the name begins at 30. Masks read the fields as unsigned.
            int flag = b.getShort(pos + 6) & 0xffff;
            int method = b.getShort(pos + 8) & 0xffff;
            long compressed = b.getInt(pos + 18) & 0xffffffffL;
            int nameLength = b.getShort(pos + 26) & 0xffff;
            int extraLength = b.getShort(pos + 28) & 0xffff;
            String name = new String(zip, pos + 30, nameLength, StandardCharsets.ISO_8859_1);
            int extra = pos + 30 + nameLength;
            // Bit 0 of the flags marks the entry as encrypted, and method 99 is the AES method.
            assertEquals(name, 1, flag & 1);
            assertEquals(name, 99, method);
            // The AES extra field: header id 0x9901, then a two-byte size and a two-byte version,
            // the vendor id "AE" at offset 6 and the strength byte at offset 8, where 3 means
            // 256-bit AES.
            assertEquals(name, 0x9901, b.getShort(extra) & 0xffff);
            assertEquals(name, "AE", new String(zip, extra + 6, 2, StandardCharsets.US_ASCII));
            assertEquals(name, 3, zip[extra + 8]);
            int data = extra + extraLength;
            // For 256-bit strength the data starts with a 16-byte salt followed by a 2-byte
            // password verifier.
            byte[] salt = Arrays.copyOfRange(zip, data, data + 16);
            byte[] verifier = Arrays.copyOfRange(zip, data + 16, data + 18);
            assertTrue(name, Arrays.equals(verifier, verifier(ZIP_PASSWORD, salt)));
            names.add(name);
            // In this format the compressed size covers salt, verifier, encrypted data and
            // authentication code, so data plus that size is the next header; this relies on the
            // size being present in the local header.
            pos = (int) (data + compressed);
        }
        // After the last entry the central directory signature 0x02014b50 must follow directly.
        assertEquals("central directory follows the entries", 0x02014b50, b.getInt(pos));
        return names;
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1000 iterations and 66 bytes of output: 32 bytes of encryption key,
     * 32 of authentication key, then the 2-byte verifier at bytes 64 and 65.
     */
    private static byte[] verifier(String password, byte[] salt) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 66 * 8)).getEncoded();
        return Arrays.copyOfRange(key, 64, 66);
    }
}
