// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A scene: launching it launches its slot in every track. */
public class Scene {
    private final TrackBank trackBank;
    private final int index;

    Scene(final TrackBank trackBank, final int index) {
        this.trackBank = trackBank;
        this.index = index;
    }

    public void launch() {
        trackBank.items.forEach(track -> track.clipLauncherSlotBank().getItemAt(index).launch());
    }
}
