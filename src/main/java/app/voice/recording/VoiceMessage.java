package app.voice.recording;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.joda.time.DateTime;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.logging.LogWrapper;

/**
 * Owns the personal message (PM) file that RecordFragment records and an ambient voice buffer
 * recorded from the microphone while the service runs. The buffer pauses during calls, while the
 * user records the PM and in power save mode. Both files are AMR-NB, as RecordFragment records.
 */
public class VoiceMessage {
    /**
     * Told when the PM has changed (recorded or deleted).
     */
    public interface DurationListener {
        void onDurationChanged();
    }

    // The buffer recorder starts over after this long, so the buffer never grows past it.
    private static final int MAX_BUFFER_MS = (int) TimeUnit.MINUTES.toMillis(5);
    // AMR-NB at 12.2 kbit/s: the "#!AMR\n" header, then one 32-byte frame per 20 ms.
    private static final int AMR_HEADER_BYTES = 6;
    private static final int AMR_BYTES_PER_SECOND = 1600;

    private final LogWrapper log = LogWrapper.forClass(VoiceMessage.class);
    private final File pmFile;
    private final File voiceBufferFile;
    private final File recordingFile;
    private MediaRecorder recorder;
    private boolean started;
    private boolean inCall;
    private boolean recordingPm;
    private boolean powerSave;
    private long durationSeconds;
    private DateTime recordedAt;
    private DurationListener listener;

    public VoiceMessage(Context context) {
        File dir = context.getFilesDir();
        pmFile = new File(dir, "personal_message.amr");
        voiceBufferFile = new File(dir, "voice_buffer.amr");
        recordingFile = new File(dir, "voice_buffer_recording.amr");
        readPmFile();
    }

    public File getPmFile() {
        return pmFile;
    }

    public File getVoiceBufferFile() {
        return voiceBufferFile;
    }

    /**
     * PM length in seconds, 0 when there is none.
     */
    public synchronized long getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Time the PM was recorded, null when there is none.
     */
    public synchronized DateTime getRecordedAt() {
        return recordedAt;
    }

    public synchronized void setListener(DurationListener listener) {
        this.listener = listener;
    }

    public void onRecordChanged() {
        DurationListener current;
        synchronized (this) {
            readPmFile();
            current = listener;
        }
        if (current != null) {
            current.onDurationChanged();
        }
    }

    public synchronized void start() {
        started = true;
        updateRecorder();
    }

    public synchronized void stop() {
        started = false;
        updateRecorder();
    }

    // Line idle again: resume the buffer.
    public synchronized void startRecording() {
        inCall = false;
        updateRecorder();
    }

    // Ringing or in a call: pause the buffer.
    public synchronized void stopRecording() {
        inCall = true;
        updateRecorder();
    }

    // The user records the PM: the microphone is theirs.
    public synchronized void onRecordingStarted() {
        recordingPm = true;
        updateRecorder();
    }

    public synchronized void onRecordingStopped() {
        recordingPm = false;
        updateRecorder();
    }

    public synchronized void onPowerSaveEnabled() {
        powerSave = true;
        updateRecorder();
    }

    public synchronized void onPowerSaveDisabled() {
        powerSave = false;
        updateRecorder();
    }

    /**
     * Closes what was buffered so far into getVoiceBufferFile() (replacing an earlier one), then
     * goes on buffering into a new file. Synchronous: the caller uploads the file right after.
     */
    public synchronized void prepareVoiceBuffer() {
        if (recorder != null) {
            stopBuffer();
        }
        if (recordingFile.exists() && recordingFile.length() > 0) {
            voiceBufferFile.delete();
            if (!recordingFile.renameTo(voiceBufferFile)) {
                log.trace("prepareVoiceBuffer, rename failed");
            }
        }
        updateRecorder();
    }

    private void updateRecorder() {
        boolean wanted = started && !inCall && !recordingPm && !powerSave;
        if (wanted && recorder == null) {
            startBuffer();
        } else if (!wanted && recorder != null) {
            stopBuffer();
        }
    }

    private void startBuffer() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setAudioEncodingBitRate(12200);
            mediaRecorder.setMaxDuration(MAX_BUFFER_MS);
            mediaRecorder.setOnInfoListener((mr, what, extra) -> onRecorderInfo(mr, what));
            mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            recorder = mediaRecorder;
            log.trace("voice buffer started");
        } catch (Exception err) {
            // No microphone, no permission or the microphone is busy: no buffer this time.
            log.logError("startBuffer", err);
            mediaRecorder.release();
        }
    }

    private void stopBuffer() {
        try {
            recorder.stop();
        } catch (RuntimeException err) {
            // Nothing was recorded yet.
            recordingFile.delete();
        }
        recorder.release();
        recorder = null;
        log.trace("voice buffer stopped");
    }

    private synchronized void onRecorderInfo(MediaRecorder mr, int what) {
        if (mr == recorder && what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // The recorder stopped itself; start over.
            recorder.release();
            recorder = null;
            updateRecorder();
        }
    }

    private void readPmFile() {
        if (!pmFile.exists() || pmFile.length() == 0) {
            durationSeconds = 0;
            recordedAt = null;
            return;
        }
        recordedAt = new DateTime(pmFile.lastModified());
        durationSeconds = readDurationSeconds();
    }

    private long readDurationSeconds() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(pmFile.getAbsolutePath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis != null) {
                return Math.round(Long.parseLong(millis) / 1000.0);
            }
        } catch (RuntimeException err) {
            log.trace("readDurationSeconds, no metadata: " + err);
        } finally {
            try {
                retriever.release();
            } catch (Exception err) {
                log.trace("readDurationSeconds, release: " + err);
            }
        }
        // Without metadata the length follows from the AMR frame size.
        return Math.max(0, (pmFile.length() - AMR_HEADER_BYTES) / AMR_BYTES_PER_SECOND);
    }
}
