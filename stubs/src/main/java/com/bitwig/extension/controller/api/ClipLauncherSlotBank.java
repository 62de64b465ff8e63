// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** The clip launcher slots of one track. */
public class ClipLauncherSlotBank extends Bank<ClipLauncherSlot> {
    ClipLauncherSlotBank(final ControllerHost host, final String prefix, final int scenes) {
        for (int s = 0; s < scenes; s++) {
            items.add(new ClipLauncherSlot(host, prefix + "." + s, this));
        }
    }

    /** Stops every slot of the track. */
    public void stop() {
        items.forEach(slot -> slot.isPlaying().set(false));
    }
}
