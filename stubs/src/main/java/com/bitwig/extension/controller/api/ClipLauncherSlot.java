// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A clip launcher slot and the state of its clip. */
public class ClipLauncherSlot {
    private final ClipLauncherSlotBank bank;
    private final Value<String> name;
    private final ColorValue color;
    private final BooleanValue hasContent;
    private final BooleanValue isPlaying;
    private final BooleanValue isPlaybackQueued;
    private final BooleanValue isRecording;
    private final BooleanValue isRecordingQueued;

    ClipLauncherSlot(final ControllerHost host, final String prefix, final ClipLauncherSlotBank bank) {
        this.bank = bank;
        this.name = new Value<>(host, prefix + ".name", "");
        this.color = new ColorValue(host, prefix + ".color");
        this.hasContent = new BooleanValue(host, prefix + ".hasContent");
        this.isPlaying = new BooleanValue(host, prefix + ".isPlaying");
        this.isPlaybackQueued = new BooleanValue(host, prefix + ".isPlaybackQueued");
        this.isRecording = new BooleanValue(host, prefix + ".isRecording");
        this.isRecordingQueued = new BooleanValue(host, prefix + ".isRecordingQueued");
    }

    public Value<String> name() {
        return name;
    }

    public ColorValue color() {
        return color;
    }

    public BooleanValue hasContent() {
        return hasContent;
    }

    public BooleanValue isPlaying() {
        return isPlaying;
    }

    public BooleanValue isPlaybackQueued() {
        return isPlaybackQueued;
    }

    public BooleanValue isRecording() {
        return isRecording;
    }

    public BooleanValue isRecordingQueued() {
        return isRecordingQueued;
    }

    /** A slot with content plays, and the other slots of its track stop. */
    public void launch() {
        if (hasContent.get()) {
            // Playback starts here at once and the track's other slots stop at once, with no
            // queued state between, unlike Bitwig Studio, which reports a launch back through
            // these values only later.
            isPlaying.set(true);
            bank.items.stream().filter(slot -> slot != this).forEach(slot -> slot.isPlaying.set(false));
        }
    }

    public void deleteObject() {
        hasContent.set(false);
        name.set("");
        isPlaying.set(false);
    }
}
