/*
 * Records up to five seconds of microphone audio to the file at
 * MainActivity.path_to_personal_audio and plays it back, using two toggle buttons. Each start
 * method prepares its MediaRecorder or MediaPlayer, sets its flag, turns its button red and
 * disables the other button. It then posts a 5000 ms Handler callback that calls the matching stop
 * method. Both stop methods clear their flag, restore the saved background, re-enable both buttons
 * through stopEverything and release the media object. The path is the one MainActivity.onCreate
 * sets, so that screen must have been created first.
 */
package it.mitavel.dogbarker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

public class AudioRecord extends Activity {

    private static final String LOG_TAG = "AudioRecord";
    /**
     * True between a successful startPlaying and the next stopPlaying; the play button's listener
     * toggles on it.
     */
    private boolean mPlaying;
    private boolean mRecording;
    private Button mRecordButton = null;
    private MediaRecorder mRecorder = null;
    private Button mPlayButton = null;
    private MediaPlayer mPlayer = null;
    private Handler handler;
    /**
     * The record button's original drawable, captured in onCreate, used to undo the red color on
     * either button.
     */
    private Drawable buttonBackground;

    /**
     * Plays the recorded file. If setDataSource or prepare throws IOException, the player is
     * released and the method returns with mPlaying still false, so neither button changes.
     */
    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(MainActivity.path_to_personal_audio);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mPlayer.release();
            mPlayer = null;
            return;
        }
        mPlaying = true;
        mPlayButton.setText(getString(R.string.btn_play_stop));
        mPlayButton.setBackgroundColor(Color.RED);
        mRecordButton.setEnabled(false);

        // Stop automatically after a while.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // The flag check makes this callback do nothing when the user has already stopped
                // playback before 5000 ms passed.
                if (mPlaying)
                    stopPlaying();
            }
        }, 5000);

    }

    private void stopPlaying() {
        mPlaying = false;
        mPlayButton.setText(getString(R.string.btn_play_start));
        mPlayButton.setBackground(buttonBackground);
        stopEverything();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Shared tail of both stop methods: re-enables both buttons, since each start method disabled
     * the opposite one.
     */
    private void stopEverything() {
        mRecordButton.setEnabled(true);
        mPlayButton.setEnabled(true);
        if (handler != null)
            handler.removeMessages(0);
    }

    private void startRecording() {
        mRecorder = new MediaRecorder();
        // The audio source must be set before the output format and the encoder after it, and
        // prepare must follow all four setters.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(MainActivity.path_to_personal_audio);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            return;
        }

        // start can throw RuntimeException even after prepare succeeded; the recorder is then
        // released and mRecording stays false.
        try {
            mRecorder.start();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Recorder start() failed");
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mRecording = true;
        mRecordButton.setText(getString(R.string.btn_record_stop));
        mRecordButton.setBackgroundColor(Color.RED);
        mPlayButton.setEnabled(false);

        // Stop automatically after a while.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (mRecording)
                    stopRecording();
            }
        }, 5000);
    }

    private void stopRecording() {
        mRecording = false;
        mRecordButton.setText(getString(R.string.btn_record_start));
        mRecordButton.setBackground(buttonBackground);
        stopEverything();
        // stop is called before release so the recorder finishes the 3GP file that startPlaying
        // later reads.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_audio_record);

        mRecordButton = findViewById(R.id.btnRecord);
        mPlayButton = findViewById(R.id.btnPlay);
        buttonBackground = mRecordButton.getBackground();

        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener toggles on mRecording, so a tap while recording stops it before the
                // 5000 ms callback does.
                if (!mRecording) {
                    startRecording();
                } else if (mRecording) {
                    stopRecording();
                }
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPlaying) {
                    startPlaying();
                } else if (mPlaying) {
                    stopPlaying();
                }
            }
        });
    }

    /**
     * Releases any recorder or player and drops the handler reference when the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }

    }
}
