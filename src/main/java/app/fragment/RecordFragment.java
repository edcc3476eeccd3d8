/*
 * Records a short voice message from the microphone into the file given by the app's voice-message
 * component and plays it back, with play, record, stop and delete buttons. RecordState keeps
 * recording and playback apart: the click handlers start either one only from E_Stopped, and both
 * stop methods return to it. While either runs, a java.util.Timer ticks once a second, posts to
 * the UI thread and moves the progress bar and time label; recording stops itself after 20 ticks.
 * The voice-message component is told when recording starts and stops and when the file changes,
 * and its stored duration drives the idle labels.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.customview.SAutoBgButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import se.sensec.personlarm.R;

public class RecordFragment extends LoggingFragment {
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * True once the player holds the record file as its data source; cleared whenever the player
     * is reset, so that startPlayback sets the source again.
     */
    private boolean dataSourceSet = false;
    private File recordFile;
    RecordState recordState;
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Seconds counted by the running timer task; zeroed whenever a timer starts or is cancelled.
     */
    private int elapsedTicks = 0;
    private ProgressBar progressBar = null;
    private TextView timeText = null;
    private TextView messageLabel = null;
    private ImageButton deleteButton;

    /**
     * Ends playback through stopPlayback when the player reaches the end of the file.
     */
    private MediaPlayer.OnCompletionListener completionListener = mediaPlayer -> onPlaybackCompleted(mediaPlayer);

    View rootView = null;

    enum RecordState {
        E_Stopped,
        E_Recording,
        E_Playing
    }

    /**
     * Sets the status label for the current state. In E_Stopped it also shows the stored message
     * length as mm:ss; for example 75 seconds gives 75 / 60 = 1 minute and 75 - 60 = 15 seconds,
     * shown as 01:15. Zero or less shows the no-recording text and 00:00. The E_Stopped branch is
     * skipped while the fragment has no activity.
     */
    @SuppressLint("SetTextI18n")
    private void updateLabels() {
        switch (recordState) {
            case E_Playing:
                messageLabel.setText(getString(R.string.record_playing));
                break;
            case E_Recording:
                messageLabel.setText(getString(R.string.record_recording));
                break;
            case E_Stopped:
                if (getActivity() != null) {
                    int recordedSeconds = (int) AppComponents.getInstance().getVoiceMessage().getDurationSeconds();

                    if (recordedSeconds > 0) {
                        messageLabel.setText(getString(R.string.recording_exists));

                        int minutes = recordedSeconds / 60;
                        int seconds = recordedSeconds - minutes * 60;

                        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                    } else {
                        messageLabel.setText(getString(R.string.no_recording));
                        timeText.setText("00:00");
                    }
                }
                break;
        }
    }

    /**
     * Plays the record file, starting only from E_Stopped. A cancelled java.util.Timer cannot
     * schedule again, so a new one is made for each call. The data source is set only while
     * dataSourceSet is false, and then the player is prepared. Any failure returns with the state
     * still E_Stopped. On success the state, labels and delete button are updated before start,
     * and the tick task first runs after one second.
     */
    @SuppressLint("SetTextI18n")
    private void startPlayback() {
        logger.trace("Play Message");

        if (recordState != RecordState.E_Stopped) {
            return;
        }

        if (timer == null) {
            timer = new Timer("Recording Timer");
        } else {
            timer.cancel();
            timer = null;
            timer = new Timer("Recording Timer");
        }

        timerTask = new TimerTask() {

            @Override
            public void run() {
                // The task runs on the timer thread and changes views only inside runOnUiThread.
                // The activity is checked again there because it can be gone by the time the
                // runnable runs.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(() -> {

                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (player.isPlaying()) {
                        ++elapsedTicks;
                        int currentPosition = player.getCurrentPosition();
                        int duration = player.getDuration();

                        int minutes = (currentPosition / 1000) / 60;
                        int seconds = (currentPosition / 1000) - minutes * 60;

                        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                        // Progress is the played fraction as a percentage; for example, position
                        // 4500 ms of 9000 ms gives 0.5, so the bar shows 50 and the label 00:04.
                        float progress = (float) currentPosition / (float) duration;

                        progressBar.setProgress((int) (progress * 100f));

                        if (currentPosition >= duration) {
                            timer.cancel();

                            if (recordState == RecordState.E_Playing) {
                                stopPlayback();
                            } else if (recordState == RecordState.E_Recording) {
                                stopRecording();
                            }

                            elapsedTicks = 0;
                        }
                    } else {
                        // Once the player has stopped playing, this branch only sets the state
                        // back to E_Stopped; the labels and the timer are not touched here.
                        recordState = RecordState.E_Stopped;
                    }
                });
            }
        };


        elapsedTicks = 0;


        progressBar.setProgress(0);
        timeText.setText("00:00");

        // The stream only lends its file descriptor. It is closed in the finally block once
        // setDataSource returns or fails, and any failure leaves dataSourceSet false.
        if (!dataSourceSet) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(recordFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            try {
                player.setDataSource(inputStream.getFD());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            dataSourceSet = true;
        }

        try {
            // If prepare fails, the player is reset for a new data source, the method returns and
            // the state stays E_Stopped.
            player.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            player.reset();
            dataSourceSet = false;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            player.reset();
            dataSourceSet = false;
            return;
        }


        recordState = RecordState.E_Playing;
        updateLabels();
        setDeleteEnabled(false);
        player.start();


        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    /**
     * Records into the record file as AMR narrowband at 12200 bit/s. The file is deleted and
     * created again so that recording starts from an empty file, and the record button switches to
     * its active background. A failure while setting up, preparing or starting releases the
     * recorder and returns. The E_Stopped check, the new timer and the switch to E_Recording come
     * only after the recorder is running.
     */
    @SuppressLint("SetTextI18n")
    private void startRecording() {

        // The download manager is notified before any of the steps below that may return early;
        // each early return tells it the recording stopped, so the voice buffer resumes.
        AppComponents.getInstance().getVoiceMessage().onRecordingStarted();

        // A new recorder is made on each call because stopRecording and every failure path release
        // the previous one.
        recorder = new MediaRecorder();

        try {
            if (recordFile.exists()) {
                try {
                    recordFile.delete();
                    recordFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    recordFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            SAutoBgButton startRecordingButton = rootView.findViewById(R.id.buttonStartRecording);

            startRecordingButton.setBackgroundResource(R.drawable.recknapp2);

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setOutputFile(recordFile.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
            AppComponents.getInstance().getVoiceMessage().onRecordingStopped();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            AppComponents.getInstance().getVoiceMessage().onRecordingStopped();
            return;
        }

        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
            AppComponents.getInstance().getVoiceMessage().onRecordingStopped();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            AppComponents.getInstance().getVoiceMessage().onRecordingStopped();
            return;
        }

        try {
            recorder.start();

            setDeleteEnabled(false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
            AppComponents.getInstance().getVoiceMessage().onRecordingStopped();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            AppComponents.getInstance().getVoiceMessage().onRecordingStopped();
            return;
        }

        if (recordState != RecordState.E_Stopped) {
            return;
        }

        if (timer == null) {
            timer = new Timer("Recording Timer");
        } else {
            timer.cancel();
            timer = null;
            timer = new Timer("Recording Timer");
        }

        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    ++elapsedTicks;

                    // Each tick adds 5 to the bar, and the label shows 00:ss. Tick 7 gives 35 and
                    // 00:07; tick 20 fills the bar to 100 and stops the recording.
                    progressBar.setProgress(elapsedTicks * 5);
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, elapsedTicks));

                    if (elapsedTicks == 20) {
                        timer.cancel();

                        if (recordState == RecordState.E_Playing) {
                            stopPlayback();
                        } else if (recordState == RecordState.E_Recording) {
                            stopRecording();
                        }
                    }
                });
            }
        };

        elapsedTicks = 0;

        progressBar.setProgress(0);
        timeText.setText("00:00");

        recordState = RecordState.E_Recording;
        updateLabels();

        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    /**
     * Cancels the timer and drops it, returns to E_Stopped, then stops and resets the player. The
     * reset means the player needs a data source again, which is why dataSourceSet is cleared; the
     * bar and labels return to idle and delete is enabled.
     */
    @SuppressLint("SetTextI18n")
    private void stopPlayback() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            elapsedTicks = 0;
        }

        recordState = RecordState.E_Stopped;

        player.stop();
        player.reset();

        dataSourceSet = false;

        progressBar.setProgress(0);
        timeText.setText("00:00");

        updateLabels();

        setDeleteEnabled(true);
    }

    /**
     * Ends recording and returns to E_Stopped: the voice-message component is told first, the
     * record button gets its idle background and the timer is cancelled.
     */
    @SuppressLint("SetTextI18n")
    private void stopRecording() {
        AppComponents.getInstance().getVoiceMessage().onRecordingStopped();

        SAutoBgButton startRecordingButton = rootView.findViewById(R.id.buttonStartRecording);

        startRecordingButton.setBackgroundResource(R.drawable.recknapp1);

        recordState = RecordState.E_Stopped;

        if (timer != null) {
            timer.cancel();
            timer = null;
            elapsedTicks = 0;
        }

        try {
            progressBar.setProgress(0);
            timeText.setText("00:00");

            // MediaRecorder.stop throws a RuntimeException when no valid audio has been captured
            // yet, so failures here are only logged, and the recorder is still reset and released
            // below.
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        recorder.reset();
        recorder.release();

        // The component is told about the changed file before updateLabels reads its duration.
        AppComponents.getInstance().getVoiceMessage().onRecordChanged();

        setDeleteEnabled(true);

        updateLabels();
    }

    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        stopPlayback();
    }

    /**
     * Play and record start only from E_Stopped, so a tap while busy is ignored.
     */
    private void onPlayClicked(View view) {
        if (recordState == RecordState.E_Stopped) {
            startPlayback();
        }
    }

    private void onRecordClicked(View view) {
        if (recordState == RecordState.E_Stopped) {
            startRecording();
        }
    }

    /**
     * Stop ends whichever activity is running and does nothing in E_Stopped.
     */
    private void onStopClicked(View view) {
        if (recordState == RecordState.E_Playing) {
            stopPlayback();
        } else if (recordState == RecordState.E_Recording) {
            stopRecording();
        }
    }

    /**
     * Shows a text-input dialog that cannot be dismissed from outside. OK has an empty handler and
     * Cancel cancels, so either button only closes it. The button that opens it is hidden in
     * onCreateView.
     */
    private void onTextMessageClicked(View view) {
        if (getActivity() == null) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View inputTextView = layoutInflater.inflate(R.layout.input_text_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(inputTextView);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {

        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        AlertDialog inputDialog = alertDialogBuilder.create();
        inputDialog.show();
    }

    /**
     * Deletes the record file if it exists, reports the change and refreshes the labels. Delete
     * then stays disabled until stopPlayback or stopRecording enables it again.
     */
    private void onDeleteClicked(View view) {
        if (recordFile.exists()) {
            recordFile.delete();

            AppComponents.getInstance().getVoiceMessage().onRecordChanged();
            updateLabels();

            setDeleteEnabled(false);
        }
    }

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    /**
     * Enables or disables the delete button. While it is disabled, its drawable is tinted with a
     * multiply filter; enabling clears the filter.
     */
    private void setDeleteEnabled(boolean enabled) {

        deleteButton.setEnabled(enabled);

        if (!enabled) {
            deleteButton.getDrawable().setColorFilter(0xaaFFFFFF, PorterDuff.Mode.MULTIPLY);
        } else {
            deleteButton.getDrawable().setColorFilter(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view in E_Stopped. The record file comes from the voice-message component and is
     * created if it is missing. The text-message button is hidden, each button is wired to its
     * handler, and a new player with the completion listener is made for this view. Delete starts
     * enabled only if the file exists and is non-empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_record, container, false);
        recordState = RecordState.E_Stopped;

        recordFile = AppComponents.getInstance().getVoiceMessage().getPmFile();

        if (!recordFile.exists()) {
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        progressBar = rootView.findViewById(R.id.progressBar1);

        progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        SAutoBgButton playButton = rootView.findViewById(R.id.buttonPlay);
        SAutoBgButton recordButton = rootView.findViewById(R.id.buttonStartRecording);
        SAutoBgButton stopButton = rootView.findViewById(R.id.buttonStopRecording);
        SAutoBgButton textMessageButton = rootView.findViewById(R.id.buttonTextMessage);

        textMessageButton.setVisibility(View.GONE);

        timeText = rootView.findViewById(R.id.textViewTimeText);

        messageLabel = rootView.findViewById(R.id.textViewRecordMessageLabel);

        playButton.setOnClickListener(view -> onPlayClicked(view));

        recordButton.setOnClickListener(view -> onRecordClicked(view));

        stopButton.setOnClickListener(view -> onStopClicked(view));

        textMessageButton.setOnClickListener(view -> onTextMessageClicked(view));

        player = new MediaPlayer();

        if (player != null) {
            player.setOnCompletionListener(completionListener);
        }

        deleteButton = rootView.findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(view -> onDeleteClicked(view));

        if (!recordFile.exists() || recordFile.length() == 0) {
            setDeleteEnabled(false);
        } else {
            setDeleteEnabled(true);
        }

        updateLabels();
        return rootView;
    }

    /**
     * Ends any playback or recording when the fragment stops, cancelling the timer and stopping
     * the player or recorder.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (recordState == RecordState.E_Playing) {
            stopPlayback();
        } else if (recordState == RecordState.E_Recording) {
            stopRecording();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView makes a new player with each view.
        player.release();
    }
}
