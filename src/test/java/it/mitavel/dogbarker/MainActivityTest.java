/*
 * Tests MainActivity and its clip-recording screen under Robolectric, with MediaRecorder replaced
 * by a shadow whose reported peak and start failure the tests set, so the sampling thread's
 * readings can be stepped one at a time. Every activity is built through start(), which keeps its
 * controller so tearDown can destroy any still alive and so end its sampling thread. setUp resets
 * the shared static microphone state and gives every MediaPlayer source the same media info,
 * noting each source opened. tick sets a peak and polls the noise label, idling the main looper,
 * until that peak appears. Reflection reads the activity's private bark repository and sampler
 * thread.
 */
package it.mitavel.dogbarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowMicrophone.class)
public class MainActivityTest {

    /** The microphone is a device: this gives the peak that getMaxAmplitude reads, or a start() that fails. */
    @Implements(MediaRecorder.class)
    public static class ShadowMicrophone extends ShadowMediaRecorder {
        /**
         * Static because each MediaRecorder gets its own shadow and the value must be set before
         * the activity creates one; every shadow reads it.
         */
        static int peak;
        static boolean broken;
        /**
         * The latest recorder whose start succeeded. A failed start leaves the earlier one here.
         */
        static ShadowMicrophone lastStarted;

        /**
         * Ignores the recording state and gives the same value on every call until a test changes
         * peak.
         */
        @Implementation
        protected int getMaxAmplitude() {
            return peak;
        }

        @Override
        @Implementation
        protected void start() {
            // Throws before super.start(), so this shadow's state never moves to started and
            // lastStarted is not updated.
            if (broken) throw new IllegalStateException("no microphone");
            super.start();
            lastStarted = this;
        }
    }

    /**
     * Filled in open order by the media info provider, so its last entry is the newest source a
     * player was given.
     */
    private final List<DataSource> opened = new ArrayList<>();
    /**
     * Creation order; tests use started.get(0) for their first activity.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // Static fields outlive a test, so each test begins with a quiet, working microphone.
        ShadowMicrophone.peak = 0;
        ShadowMicrophone.broken = false;
        // Every source gets 300 ms of length and no preparation delay, so any clip path the app
        // sets can be opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /** Destroys without finish(): on a real finish onDestroy exits the process. */
    @After
    public void tearDown() {
        // Tests that already destroyed their activity are skipped; the rest go through pause and
        // stop before destroy.
        for (ActivityController<MainActivity> controller : started)
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        // setup() runs create, start and resume, so the sampling thread and any permission dialog
        // already exist when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Waits for the sampling thread's next tick, which shows the given peak. */
    private void tick(MainActivity activity, int peak) throws InterruptedException {
        ShadowMicrophone.peak = peak;
        TextView noise = activity.findViewById(R.id.txtNoiseLevel);
        // Up to 60 tries of 50 ms, about 3 s. Idling runs the label updates the sampling thread
        // posted. The ": " prefix keeps peak 1000 from matching a label showing 31000.
        for (int i = 0; i < 60 && !noise.getText().toString().contains(": " + peak + "/"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked after the loop so a timeout fails with the actual label; the number after the
        // slash is the sensitivity seek bar's progress.
        assertEquals("Noise level (5): " + peak + "/" + ((SeekBar) activity.findViewById(R.id.skbSensitivity)).getProgress(),
                noise.getText().toString());
    }

    /**
     * Throws NoSuchFieldException if the named private field is renamed.
     */
    private static Object field(MainActivity activity, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static BarkAction action(MainActivity activity, int id) throws Exception {
        // Action ids match the radio button ids, so id 5 is the sound of the fifth button.
        return ((BarkRepository) field(activity, "barkRepository")).getAction(id);
    }

    private static String text(MainActivity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void loudPeakPlaysCheckedSoundCountsAndFlipsThenSleepsThreeTicks() throws Exception {
        MainActivity activity = start();
        ViewAnimator van = activity.findViewById(R.id.van);

        // 1000 is under the default sensitivity of 30000: the clock text is set but no sound plays
        // and the animator stays on child 0.
        tick(activity, 1000);
        assertFalse(text(activity, R.id.txtHello).isEmpty());
        assertEquals(1000, ((android.widget.ProgressBar) activity.findViewById(R.id.pgbNoiseLevel)).getProgress());
        assertFalse(action(activity, 1).mediaPlayer.isPlaying());
        assertEquals(0, van.getDisplayedChild());

        // 31000 is over 30000, so the default checked sound, id 1, plays, the count becomes 1 and
        // the animator flips.
        tick(activity, 31000);
        assertTrue(action(activity, 1).mediaPlayer.isPlaying());
        assertFalse(action(activity, 2).mediaPlayer.isPlaying());
        assertEquals("Barks: 1", text(activity, R.id.txtBarkCount));
        assertEquals(1, van.getDisplayedChild());

        // Each peak is still above the threshold, yet three ticks pass without a count; distinct
        // values let tick tell one tick from the next.
        for (int peak = 31001; peak <= 31003; peak++) tick(activity, peak);
        assertEquals("Barks: 1", text(activity, R.id.txtBarkCount));
        // The fourth loud tick after the bark counts again.
        tick(activity, 31004);
        assertEquals("Barks: 2", text(activity, R.id.txtBarkCount));

        // Leaving frees the recorder and stops the sampling thread.
        started.get(0).pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowMicrophone.lastStarted.getState());
        assertTrue(((ThreadRunner) field(activity, "threadAmpChecker")).isInterrupted());
        // Flushes updates posted before the interrupt, so the snapshot is the last clock value;
        // any update during the wait would change it.
        shadowOf(Looper.getMainLooper()).idle();
        String clock = text(activity, R.id.txtHello);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clock, text(activity, R.id.txtHello));
    }

    @Test
    public void recorderThatCannotStartShowsNoMic() {
        // Set before start so the activity's first recorder start throws.
        ShadowMicrophone.broken = true;
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.no_mic), text(activity, R.id.txtNoiseLevel));
    }

    @Test
    public void chosenSoundSurvivesRecreateAndNextStart() throws Exception {
        // The radio button with view id 1 is checked on a first start.
        assertTrue(((android.widget.RadioButton) start().findViewById(1)).isChecked());

        // After recreation the group holds 13 buttons; child index 4 carries id 5, as the next
        // start shows.
        started.get(0).recreate();
        RadioGroup group = started.get(0).get().findViewById(R.id.radioBark);
        assertEquals(13, group.getChildCount());
        group.getChildAt(4).performClick();
        started.get(0).pause().stop().destroy();

        // A fresh activity must read back the choice the destroyed one made.
        MainActivity next = start();
        assertEquals(5, ((RadioGroup) next.findViewById(R.id.radioBark)).getCheckedRadioButtonId());
        tick(next, 31000);
        assertTrue(action(next, 5).mediaPlayer.isPlaying());
        assertFalse(action(next, 1).mediaPlayer.isPlaying());
    }

    @Test
    public void sensitivityIsSavedOnReleaseLabelledAndRestored() {
        MainActivity activity = start();
        SeekBar seekBar = activity.findViewById(R.id.skbSensitivity);
        // The default of 30000 is labelled low.
        assertEquals(30000, seekBar.getProgress());
        assertEquals("Sensitivity: low", text(activity, R.id.txtSensitivity));
        // A tap on the thumb starts and stops tracking with no progress change.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("Sensitivity: low", text(activity, R.id.txtSensitivity));

        // Boundaries: 20000 and up is low, 10000 to 19999 medium, below 10000 high.
        int[] values = {20000, 19999, 10000, 9999};
        String[] labels = {"low", "medium", "medium", "high"};
        for (int i = 0; i < values.length; i++) {
            seekBar.setProgress(values[i]);
            // setProgress alone leaves the label unchanged here; the listener's stop-tracking call
            // is invoked directly.
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertEquals("Sensitivity: " + labels[i], text(activity, R.id.txtSensitivity));
        }

        // Started within the same test, so it sees the 9999 saved above.
        MainActivity next = start();
        assertEquals(9999, ((SeekBar) next.findViewById(R.id.skbSensitivity)).getProgress());
        assertEquals("Sensitivity: high", text(next, R.id.txtSensitivity));
    }

    @Test
    public void missingPermissionIsExplainedThenRequested() {
        MainActivity activity = start();
        // Robolectric grants no permission by default, so the explanation shows and nothing is
        // requested until the positive button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_request), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6056, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Cleared so a dialog left from the first activity is not counted; with the permission
        // granted a new start shows none.
        ShadowAlertDialog.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dogImageAndHelpItemOpenHelp() {
        MainActivity activity = start();
        activity.findViewById(R.id.imgDog).performClick();
        Intent fromImage = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), fromImage.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent fromMenu = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), fromMenu.getComponent().getClassName());
        // Built from the menu's intent, which carries no AVAILABLE_AUDIO extra, so the sixth help
        // text shows; an extra of false hides it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, fromMenu).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.textHelp06).getVisibility());

        HelpActivity noAudio = Robolectric.buildActivity(HelpActivity.class,
                new Intent(fromImage).putExtra("AVAILABLE_AUDIO", false)).setup().get();
        assertEquals(View.GONE, noAudio.findViewById(R.id.textHelp06).getVisibility());
    }

    @Test
    public void privacyItemOpensItsAddress() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app-maker.example/dog-barking-responder-privacy-policy/", intent.getDataString());
    }

    @Test
    public void ratingPromptShowsAfterEnoughStarts() {
        // Granted so no permission dialog appears and the latest dialog can only be the rating
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        // setup() counts launch 1, the loop adds restarts for i = 2 to 9, eight in all, making 9,
        // below the 10 needed; the next restart is the tenth.
        for (int i = 2; i < 10; i++) started.get(0).pause().stop().restart().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        started.get(0).pause().stop().restart().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void barkCountSurvivesRecreate() throws Exception {
        MainActivity activity = start();
        tick(activity, 31000);
        // Quiet again before recreation so the new sampler records no extra bark; 31001 differs
        // from 31000 so tick can see the new reading.
        ShadowMicrophone.peak = 0;
        started.get(0).recreate();
        MainActivity recreated = started.get(0).get();
        assertEquals("Barks: 1", text(recreated, R.id.txtBarkCount));
        tick(recreated, 31001);
        assertEquals("Barks: 2", text(recreated, R.id.txtBarkCount));
    }

    @Test
    public void ownClipRecordsAndPlaysBackEachStoppingAfterFiveSeconds() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_record);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AudioRecord clip = Robolectric.buildActivity(AudioRecord.class, intent).setup().get();
        Button record = clip.findViewById(R.id.btnRecord);
        Button play = clip.findViewById(R.id.btnPlay);
        // Set once MainActivity has started; the recorder must write exactly there.
        assertTrue(MainActivity.path_to_personal_audio.endsWith(".3gp"));

        record.performClick();
        assertEquals(MainActivity.path_to_personal_audio, ShadowMicrophone.lastStarted.getOutputPath());
        assertEquals(clip.getString(R.string.btn_record_stop), record.getText().toString());
        assertFalse(play.isEnabled());
        // idleFor advances the looper's fake clock, so the delayed stop runs without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowMicrophone.lastStarted.getState());
        assertEquals(clip.getString(R.string.btn_record_start), record.getText().toString());
        assertTrue(play.isEnabled());

        play.performClick();
        // Playback opens the recorded path, the newest source given to a player.
        assertEquals(DataSource.toDataSource(MainActivity.path_to_personal_audio), opened.get(opened.size() - 1));
        assertEquals(clip.getString(R.string.btn_play_stop), play.getText().toString());
        assertFalse(record.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(clip.getString(R.string.btn_play_start), play.getText().toString());
        assertTrue(record.isEnabled());
    }

    @Test
    public void clipThatCannotRecordOrPlayLeavesTheScreenIdle() {
        start();
        // Needs start() first so path_to_personal_audio is set; setting that source on any player
        // then throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainActivity.path_to_personal_audio), new IOException("no clip"));
        AudioRecord clip = Robolectric.buildActivity(AudioRecord.class).setup().get();
        Button play = clip.findViewById(R.id.btnPlay);
        Button record = clip.findViewById(R.id.btnRecord);
        play.performClick();
        assertEquals(clip.getString(R.string.btn_play_start), play.getText().toString());
        assertTrue(record.isEnabled());

        // The recorder's start now throws, and the buttons must return to their idle labels and
        // states.
        ShadowMicrophone.broken = true;
        record.performClick();
        assertEquals(clip.getString(R.string.btn_record_start), record.getText().toString());
        assertTrue(play.isEnabled());
    }
}
