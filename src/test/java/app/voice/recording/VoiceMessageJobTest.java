/*
 * Exercises the personal voice message and the ambient voice buffer through the UI and the alarm
 * flow, with the media framework replaced by two shadows. Microphone keeps the output paths of
 * running recorders in a static set and, on stop, writes a fixed three-second AMR file, so the
 * buffering check and the file contents are predictable. Speaker fails preparation whenever the
 * personal message file is empty. setUp logs in, starts the foreground service and waits until the
 * buffer records to voice_buffer_recording.amr beside the message file. Tests record, play and
 * delete on the record screen, upload media during an alarm, and hand the microphone between the
 * buffer, a phone call and a failed recording.
 */
package app.voice.recording;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import alarm.controller.AlarmController;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9 the personal voice message (RecordFragment, VoiceMessage) and J7's sound: the message and
 * the ambient voice buffer uploaded during an alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceMessageJobTest.Microphone.class, VoiceMessageJobTest.Speaker.class})
public class VoiceMessageJobTest {
    /** 3 s of AMR-NB as a recorder leaves it: the header, then 1600 bytes a second. */
    private static final int RECORDED_BYTES = 6 + 3 * 1600;

    /** The microphone: what a recorder records is in its file when it stops; a start can fail. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Output paths of recorders started and not yet stopped. It is static, so it outlives each
         * recorder and setUp can clear it between tests.
         */
        static final Set<String> recording = ConcurrentHashMap.newKeySet();
        /**
         * A path whose start throws, set by the failed-recording test; while it is null every
         * start succeeds.
         */
        static volatile String failStartFor;

        @Implementation
        @Override
        protected void start() {
            // Throwing before super.start keeps the path out of recording, so the matching stop
            // writes nothing.
            if (getOutputPath().equals(failStartFor)) {
                throw new RuntimeException("start failed");
            }
            super.start();
            recording.add(getOutputPath());
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // Only a path that was recording gets a file, so stopping a recorder that never
            // started leaves its file as it was.
            if (recording.remove(getOutputPath())) {
                byte[] amr = new byte[RECORDED_BYTES];
                // The six bytes of "#!AMR\n" are the AMR file header and the remaining 4800 stay
                // zero, giving 4806 bytes in all.
                System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
                try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                    out.write(amr);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The speaker: as on a device, an empty file does not prepare and leaves the player in its
     * error state, where calls other than reset and release are refused.
     */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepare() {
            // Checks the personal message file, not the player's data source, so any player
            // prepared while that file is empty fails, including a play with nothing recorded.
            if (AppComponents.getInstance().getVoiceMessage().getPmFile().length() == 0) {
                setState(State.ERROR);
                // EMULATE makes later calls in the error state behave as the platform's would,
                // instead of passing silently.
                setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
                // On a device prepare throws a checked IOException, but this override declares
                // none, so the exception is rethrown unchecked and super.prepare is not reached.
                throwUnchecked(new IOException("Prepare failed.: status=0x1"));
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
            // The cast to the inferred type parameter is unchecked and erased, so any Throwable
            // leaves here without the compiler requiring a throws clause for it.
            throw (T) t;
        }
    }

    private AlarmServerStub server;
    private VoiceMessage voice;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        // Shadow statics survive from one test to the next, so recorder state is reset before the
        // service starts buffering.
        Microphone.recording.clear();
        Microphone.failStartFor = null;
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
        AppHarness.login();
        voice = AppComponents.getInstance().getVoiceMessage();
        // The service, as after login: it starts the ambient voice buffer.
        Robolectric.buildService(ObrazoForegroundService.class).create().startCommand(0, 1);
        // The buffer starts asynchronously after the service starts, and every test relies on it
        // running before it begins.
        AppHarness.waitUntil(this::buffering);
    }

    @After
    public void tearDown() {
        AppComponents.getInstance().getAlarmController().stopOperation();
        server.stop();
    }

    private boolean buffering() {
        // True while the buffer's recorder, writing to voice_buffer_recording.amr in the message
        // file's directory, has started and not stopped.
        return Microphone.recording.contains(new File(voice.getPmFile().getParentFile(), "voice_buffer_recording.amr").getAbsolutePath());
    }

    private static MainActivity screen(int drawerId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, drawerId);
        return activity;
    }

    private static void show(MainActivity activity, int drawerId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(drawerId, 0);
        AppHarness.waitUntil(() -> true);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordPlayAndDeleteOnTheRecordScreen() {
        // Every source reports a 3000 ms duration and no preparation delay, matching the
        // recorder's three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity activity = screen(R.id.drawer_record);
        assertEquals(activity.getString(R.string.no_recording), text(activity, R.id.textViewRecordMessageLabel));
        // Play with nothing recorded yet: the empty file does not prepare and nothing plays.
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals(activity.getString(R.string.no_recording), text(activity, R.id.textViewRecordMessageLabel));
        // A button disabled and then enabled again is drawn at full strength.
        View play = activity.findViewById(R.id.buttonPlay);
        play.setEnabled(false);
        play.setEnabled(true);
        assertEquals(255, play.getBackground().getAlpha());

        // Record: the ambient buffer gives the user the microphone, and has it back after.
        activity.findViewById(R.id.buttonStartRecording).performClick();
        assertEquals(activity.getString(R.string.record_recording), text(activity, R.id.textViewRecordMessageLabel));
        // The set holds only the message file, so the buffer's recorder was stopped to free the
        // microphone.
        assertEquals(Collections.singleton(voice.getPmFile().getAbsolutePath()), Microphone.recording);
        activity.findViewById(R.id.buttonStopRecording).performClick();
        assertEquals(activity.getString(R.string.recording_exists), text(activity, R.id.textViewRecordMessageLabel));
        // The stopped recorder wrote 4806 bytes, three seconds' worth, shown as 00:03.
        assertEquals("00:03", text(activity, R.id.textViewTimeText));
        assertEquals(3, voice.getDurationSeconds());
        // Once the user's recording stops, the buffer's recorder runs again.
        assertTrue(buffering());

        // Play, with progress, until the player completes.
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals(activity.getString(R.string.record_playing), text(activity, R.id.textViewRecordMessageLabel));
        // 1500 of the 3000 ms played is half, so the progress bar reaches 50 and the elapsed 1.5 s
        // is shown as 00:01.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ProgressBar progress = activity.findViewById(R.id.progressBar1);
        AppHarness.waitUntil(() -> progress.getProgress() == 50);
        assertEquals("00:01", text(activity, R.id.textViewTimeText));
        // Two more seconds carry playback past the 3000 ms end, so the player completes and the
        // label returns to recording_exists.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.recording_exists), text(activity, R.id.textViewRecordMessageLabel));

        // The main screen shows its length.
        show(activity, R.id.drawer_main);
        assertEquals("3 s", text(activity, R.id.textViewMessageText));

        // Delete.
        show(activity, R.id.drawer_record);
        View delete = activity.findViewById(R.id.buttonDelete);
        assertTrue(delete.isEnabled());
        delete.performClick();
        // Deleting removes the file and resets the stored duration to 0.
        assertFalse(voice.getPmFile().exists());
        assertEquals(activity.getString(R.string.no_recording), text(activity, R.id.textViewRecordMessageLabel));
        assertEquals(0, voice.getDurationSeconds());
    }

    @Test
    public void anActiveAlarmUploadsThePersonalMessageThenTheVoiceBuffer() throws Exception {
        byte[] message = new byte[RECORDED_BYTES];
        // Filled with 7s, so this message differs from the buffer's header-and-zeros file of the
        // same length, and the two uploads can be told apart.
        Arrays.fill(message, (byte) 7);
        Files.write(voice.getPmFile().toPath(), message);
        // Tells the voice message component the file changed, as a finished recording would.
        voice.onRecordChanged();

        // Activates an alarm by broadcast; the personal message and then the buffer are uploaded
        // as media of that alarm.
        AppHarness.app().sendBroadcast(new Intent("com.obrazo.alarmnew.service.ActivateAlarmEvent"));
        AppHarness.waitUntil(() -> !server.received("T_Alarm").isEmpty());
        String alarmId = server.received("T_Alarm").get(0).attr("id");
        // Media follow the alarm report, so both are awaited before they are read in order.
        AppHarness.waitUntil(() -> server.alarm(alarmId).media.size() >= 2);

        List<AlarmServerStub.Media> media = server.alarm(alarmId).media;
        assertEquals("audio/AMR", media.get(0).contentType);
        assertArrayEquals(message, media.get(0).data);
        assertEquals("audio/AMR", media.get(1).contentType);
        assertEquals(RECORDED_BYTES, media.get(1).data.length);
        // Same length as the message but different bytes, so the second upload is the buffer's
        // recording, not the message twice.
        assertFalse(Arrays.equals(message, media.get(1).data));
        // The message is marked sent for this alarm and stays for the next one; the buffer is gone
        // once sent, and buffering goes on.
        assertNotNull(AppComponents.getInstance().getStorageManager().findRootAlarm().getLastModifiedDateOfPrivateAudioMessage());
        assertTrue(voice.getPmFile().exists());
        AppHarness.waitUntil(() -> !voice.getVoiceBufferFile().exists());
        assertTrue(buffering());
        // Checked after the buffer file is gone, so no further upload followed the two.
        assertEquals(2, server.alarm(alarmId).media.size());
    }

    @Test
    public void theBufferGivesWayToACallAndGetsTheMicrophoneBackAfterAFailedRecording() {
        TelephonyManager phone = (TelephonyManager) AppHarness.app().getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call must stop the buffer to free the microphone, and once the call state is
        // idle again the buffer records again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHarness.waitUntil(() -> !buffering());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHarness.waitUntil(this::buffering);

        // Makes the user's recording fail at start, after which the buffer must get the microphone
        // back.
        Microphone.failStartFor = voice.getPmFile().getAbsolutePath();
        MainActivity activity = screen(R.id.drawer_record);
        activity.findViewById(R.id.buttonStartRecording).performClick();

        // The failed start leaves no recording, and the buffer is running again.
        assertEquals(activity.getString(R.string.no_recording), text(activity, R.id.textViewRecordMessageLabel));
        assertTrue(buffering());
    }
}
