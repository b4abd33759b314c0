/*
 * Pairs one selectable sound with its radio button: the constructor creates the button with the
 * given id and label, adds it to the group, and preloads a MediaPlayer for the raw resource so
 * that play can start it directly.
 */
package it.mitavel.dogbarker;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BarkAction {
    public final int id;
    public final int labelId;
    public final int rawMp3Id;
    public final RadioButton radioButton;
    public final MediaPlayer mediaPlayer;

    public BarkAction(Context context, int id, int labelId, int rawMp3Id, RadioGroup radioGroup) {
        this.id = id;
        this.labelId = labelId;
        this.rawMp3Id = rawMp3Id;

        radioButton = new RadioButton(context);
        radioButton.setId(id);
        radioButton.setText(context.getString(labelId));
        radioGroup.addView(radioButton);

        mediaPlayer = MediaPlayer.create(context, rawMp3Id);
    }

    public void play() {
        mediaPlayer.start();
    }
}
