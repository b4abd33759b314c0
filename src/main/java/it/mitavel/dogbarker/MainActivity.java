/*
 * Main screen: keeps a MediaRecorder capturing from the microphone, and threadAmpChecker reads its
 * peak amplitude on the UI thread every 889 ms. When the amplitude exceeds the seek-bar
 * sensitivity, the checked sound in barkRepository plays, the bark counter rises and a cooldown
 * skips the next three readings. onCreate builds thirteen sound choices and restores the saved
 * sensitivity and selection. onResume creates the recorder once and starts the reader; onDestroy
 * stops both and frees the players.
 */
package it.mitavel.dogbarker;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.kskkbys.rate.RateThisApp;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import tk.dormerex.iperoid.U_Permission;

public class MainActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "DogBarkerPreferences";
    /**
     * Set in onCreate and read by AudioRecord for both recording and playback; it is empty until
     * this activity has been created.
     */
    public static String path_to_personal_audio = "";
    private TextView mTxtHello, mTxtNoiseLevel, mTxtBarkCount, mTxtSensitivity;
    private int barkCount = 0;
    private ProgressBar mPgbNoise;
    private SeekBar mSkbSensitivity;
    /**
     * Readings still to skip after a bark: set to 3 on each trigger and lowered by one per tick.
     */
    private int barkingSleep = 0;
    private MediaRecorder mRecorder;
    private ViewAnimator mVan;
    private final BarkRepository barkRepository = new BarkRepository(this);
    /**
     * Ticks every 889 ms; doTask runs on the UI thread, so it can update views directly.
     */
    private ThreadRunner threadAmpChecker
            = new ThreadRunner(this, 889) {
        @Override
        public void doTask() {
            mTxtHello.setText(String.format("%s", Calendar.getInstance().getTime()));
            if (mRecorder == null) {
                mTxtNoiseLevel.setText(getResources().getString(R.string.no_mic));
                return;
            }

            // getMaxAmplitude returns the peak since the previous call, so each tick sees only the
            // loudest sound of the last interval.
            int ampl = mRecorder.getMaxAmplitude();
            mPgbNoise.setProgress(ampl);

            int sensitivity = mSkbSensitivity.getProgress();
            mTxtNoiseLevel.setText(String.format(Locale.US, "%s (%d): %d/%d"
                    , getResources().getString(R.string.barking_level)
                    , 5, ampl, sensitivity));

            // Cooldown example: after a trigger at tick 0, ticks 1 to 3 lower barkingSleep from 3
            // to 0, so the next trigger can come at tick 4, about 3.6 s later.
            if (barkingSleep > 0) {
                barkingSleep--;
            } else {
                // A higher seek-bar value needs a louder sound: with sensitivity 30000, an
                // amplitude of 30000 does not trigger but 30001 does.
                if (ampl > sensitivity) {
                    barkingSleep = 3;
                    barkRepository.playSound();
                    barkCount++;
                    mTxtBarkCount.setText(String.format(getResources().getString(R.string.barking_count), barkCount));
                    // isConnected returns true, so the animator advances to its next child on
                    // every bark.
                    if (isConnected())
                        mVan.showNext();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
        U_Permission.checkAndRequest(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                6056,
                getResources().getString(R.string.permission_request)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        path_to_personal_audio = getExternalCacheDir() + "/dogbarker_personal.3gp";

        // The radio group must be set before the adds, because each BarkAction places its button
        // into it; ids 1 to 13 serve as both map keys and radio button ids.
        barkRepository.setRadioGroup(R.id.radioBark);
        barkRepository.add(1, R.string.bark01_scott, R.raw.bark01_scott);
        barkRepository.add(2, R.string.bark02_vecchietto, R.raw.bark02_vecchietto);
        barkRepository.add(3, R.string.bark03_beep, R.raw.bark03_beep);
        barkRepository.add(4, R.string.bark04_whistle, R.raw.bark04_whistle);
        barkRepository.add(5, R.string.bark05_cat, R.raw.bark05_cat);
        barkRepository.add(6, R.string.bark06_seduto, R.raw.bark06_seduto);
        barkRepository.add(7, R.string.bark07_zitto, R.raw.bark07_zitto);
        barkRepository.add(8, R.string.bark08_slide20k, R.raw.bark08_slide20k);
        barkRepository.add(9, R.string.bark09_wolfhowl, R.raw.bark09_wolfhowl);
        barkRepository.add(10, R.string.bark10_sshh, R.raw.bark10_sshh);
        barkRepository.add(11, R.string.bark11_14000, R.raw.bark11_14000);
        barkRepository.add(12, R.string.bark12_15000, R.raw.bark12_15000);
        barkRepository.add(13, R.string.bark13_16000, R.raw.bark13_16000);

        // Initialize the Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mTxtHello = findViewById(R.id.txtHello);
        mTxtNoiseLevel = findViewById(R.id.txtNoiseLevel);
        mTxtBarkCount = findViewById(R.id.txtBarkCount);
        mTxtSensitivity = findViewById(R.id.txtSensitivity);
        mPgbNoise = findViewById(R.id.pgbNoiseLevel);
        mSkbSensitivity = findViewById(R.id.skbSensitivity);

        // Both settings live in the private DogBarkerPreferences file: "sensitivity" defaults to
        // 30000 and "selected" defaults to 1.
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        int sensitivity = settings.getInt("sensitivity", 30000);
        mSkbSensitivity.setProgress(sensitivity);
        setSensitivityText(sensitivity);

        int selectedBarkId = settings.getInt("selected", 1);

        // The saved id is a checkedId written by the group listener, which equals a BarkAction id.
        // Checking it here happens before that listener is attached, so restoring the selection
        // does not write it back.
        BarkAction action = barkRepository.getAction(selectedBarkId);
        action.radioButton.setChecked(true);

        // The value is saved and the label updated only when the drag ends. progressChanged holds
        // the last value reported, or the restored one when a tap changed nothing.
        mSkbSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progressChanged = sensitivity;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("sensitivity", progressChanged);
                setSensitivityText(progressChanged);
                editor.apply();
            }
        });

        // checkedId is the radio button id, which matches the repository key, so onCreate can
        // restore the choice with getAction.
        barkRepository.getRadioGroup().setOnCheckedChangeListener((group, checkedId) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("selected", checkedId);
            editor.apply();
        });

        mVan = findViewById(R.id.van);

        ImageView imgDog = findViewById(R.id.imgDog);
        // Tapping the dog image opens help without the AVAILABLE_AUDIO extra, which HelpActivity
        // treats as true.
        imgDog.setOnClickListener(this::openHelpActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The recorder is created only once: onPause does not release it, so a later resume
        // returns here and keeps the same recorder and reader thread.
        if (mRecorder != null)
            return;

        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(getExternalCacheDir() + "/dogbarker_temp.ac3");
            try {
                mRecorder.prepare();
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            } finally {
                // start() runs in finally even when prepare() threw. If start() then throws, the
                // outer catch releases mRecorder, sets it to null and the no_mic text is shown.
                mRecorder.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mRecorder != null)
                mRecorder.release();
            mRecorder = null;
        }

        // Without a recorder the reader thread is not started, so neither the clock nor the level
        // label updates.
        if (mRecorder == null) {
            mTxtNoiseLevel.setText(getResources().getString(R.string.no_mic));
            return;
        }



        try {
            // Each call to start creates a new worker thread; this line is reached only when
            // mRecorder was null on entry, which limits it to one worker per recorder.
            threadAmpChecker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The recorder and reader are stopped first, then every sound player is released; this
        // runs on every destroy, not only when the activity is closing.
        super.onDestroy();

        freeMemory();
        barkRepository.release();

        // Only when the activity is actually closing are the radio buttons removed and the process
        // ended with System.exit.
        if (isFinishing()) {
            barkRepository.getRadioGroup().removeAllViews();
            threadAmpChecker = null;

            finish();
            System.exit(888);
        }
    }

    public boolean isConnected() {
        return true;
    }

    public void openHelpActivity(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_settings:
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("AVAILABLE_AUDIO", true);
                startActivity(intent);
                return true;
            case R.id.action_privacy_policy:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-maker.example/dog-barking-responder-privacy-policy/")));
                return true;
            case R.id.action_record:
                startActivity(new Intent(this, AudioRecord.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops, resets and releases the recorder, ignoring any exception from those calls and still
     * clearing the field. It then interrupts the reader unless ThreadRunner.isInterrupted reports
     * it already stopped or never started.
     */
    private void freeMemory() {
        if (mRecorder != null) {

            try {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
            } catch (Exception e) {
            }
            mRecorder = null;
        }

        if (threadAmpChecker != null && !threadAmpChecker.isInterrupted()) {
            threadAmpChecker.interrupt();
        }
    }

    /**
     * Later checks overwrite earlier ones, so the lowest matching band wins: 30000 gives low,
     * 15000 gives medium and 5000 gives high. At 40000 or more no branch runs, and the label keeps
     * its previous text.
     */
    private void setSensitivityText(int sensitivity) {
        String sen = getResources().getString(R.string.sensitivity);
        if (sensitivity < 40000)
            mTxtSensitivity.setText(String.format("%s: %s", sen, getResources().getString(R.string.s_low)));
        if (sensitivity < 20000)
            mTxtSensitivity.setText(String.format("%s: %s", sen, getResources().getString(R.string.s_medium)));
        if (sensitivity < 10000)
            mTxtSensitivity.setText(String.format("%s: %s", sen, getResources().getString(R.string.s_high)));
    }



    /**
     * Only barkCount survives recreation; the count label is written again at the next bark.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the barkCount so it's available on rotate
        savedInstanceState.putInt("barkCount", barkCount);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        barkCount = savedInstanceState.getInt("barkCount");
    }
}
