/*
 * Keeps the bark actions in a TreeMap keyed by id, and all of them share one RadioGroup.
 * setRadioGroup must run before add, because each new BarkAction puts its button into that group.
 * playSound walks the map in ascending id order and plays the action whose button is checked. The
 * group lets only one button be checked, so at most one sound starts.
 */
package it.mitavel.dogbarker;

import android.app.Activity;
import android.widget.RadioGroup;

import java.util.TreeMap;

public class BarkRepository {
    private final TreeMap<Integer, BarkAction> barkActions = new TreeMap<>();
    private final Activity activity;
    private RadioGroup radioGroup;

    public BarkRepository(Activity activity) {
        this.activity = activity;
    }

    public void setRadioGroup(int radioGroupResourceId) {
        this.radioGroup = activity.findViewById(radioGroupResourceId);
    }

    public void add(int id, int labelId, int rawMp3Id) {
        BarkAction action = new BarkAction(activity, id, labelId, rawMp3Id, radioGroup);
        barkActions.put(id, action);
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    public void playSound() {
        for(BarkAction action : barkActions.values())
            if(action.radioButton.isChecked())
                action.play();
    }

    /**
     * Frees every action's player. MainActivity calls it at destroy, as a recreated screen builds new ones.
     */
    public void release() {
        for(BarkAction action : barkActions.values())
            action.mediaPlayer.release();
    }

    public BarkAction getAction(int id) {
        return barkActions.get(id);
    }
}
