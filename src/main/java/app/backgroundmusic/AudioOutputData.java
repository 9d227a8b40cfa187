/*
 * Holds one snapshot of the available audio outputs and which of them is current, and changes the
 * current one by object or by id, applying it to the audio manager as it does so.
 */
package app.backgroundmusic;

import android.media.AudioManager;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

/**
 * A set representing current audio output.
 */
public class AudioOutputData {

    /**
     * Read only by toString, as is wiredHeadset.
     */
    private final boolean hdmi;

    private final boolean wiredHeadset;

    /**
     * The list passed in is kept as is, not copied.
     */
    private final List<AudioOutput> outputs;

    private AudioOutput currentOutput;

    public AudioOutputData(boolean hdmi, boolean wiredHeadset, List<AudioOutput> outputs, AudioOutput currentOutput) {
        this.hdmi = hdmi;
        this.wiredHeadset = wiredHeadset;
        this.outputs = outputs;
        this.currentOutput = currentOutput;
    }

    public List<AudioOutput> getOutputs() {
        return outputs;
    }

    public AudioOutput getCurrentOutput() {
        return currentOutput;
    }

    /**
     * Does nothing for a null or empty id, an id equal to the current output's, or an id that no
     * listed output has; otherwise the first output whose id matches is selected.
     */
    public void selectById(AudioManager audioManager, String id) {
        if (TextUtils.isEmpty(id) || id.equals(currentOutput.getId())) {
            return;
        }
        for (AudioOutput output : outputs) {
            if (id.equals(output.getId())) {
                select(audioManager, output);
                break;
            }
        }
    }

    /**
     * The output becomes current before it is applied, and it is not checked against the list.
     */
    public void select(AudioManager audioManager, AudioOutput audioOutput) {
        currentOutput = audioOutput;
        currentOutput.apply(audioManager);
    }

    @Override
    public String toString() {
        return "AudioOutputData{" +
                "isHdmi=" + hdmi +
                ", hasWiredHeadset=" + wiredHeadset +
                ", audioOutputList=" + outputs +
                ", currentAudioOutput=" + currentOutput +
                '}';
    }
}
