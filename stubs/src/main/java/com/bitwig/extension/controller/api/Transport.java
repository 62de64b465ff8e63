// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** The transport, its values named "transport.NAME"; the tempo is in BPM. */
public class Transport {
    private final BooleanValue isPlaying;
    private final BooleanValue isArrangerRecordEnabled;
    private final BooleanValue isClipLauncherOverdubEnabled;
    private final Parameter tempo;

    Transport(final ControllerHost host) {
        this.isPlaying = new BooleanValue(host, "transport.isPlaying");
        this.isArrangerRecordEnabled = new BooleanValue(host, "transport.isArrangerRecordEnabled");
        this.isClipLauncherOverdubEnabled = new BooleanValue(host, "transport.isClipLauncherOverdubEnabled");
        this.tempo = new Parameter(host, "transport.tempo");
    }

    public BooleanValue isPlaying() {
        return isPlaying;
    }

    public BooleanValue isArrangerRecordEnabled() {
        return isArrangerRecordEnabled;
    }

    public BooleanValue isClipLauncherOverdubEnabled() {
        return isClipLauncherOverdubEnabled;
    }

    public Parameter tempo() {
        return tempo;
    }

    public void togglePlay() {
        isPlaying.toggle();
    }

    public void stop() {
        isPlaying.set(false);
    }

    public void record() {
        isArrangerRecordEnabled.toggle();
    }
}
