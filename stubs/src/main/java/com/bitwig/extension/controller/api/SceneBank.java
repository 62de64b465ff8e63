// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** The scenes of a track bank. */
public class SceneBank extends Bank<Scene> {
    private final Value<Integer> itemCount;
    private final Value<Integer> scrollPosition;

    SceneBank(final ControllerHost host, final String prefix, final TrackBank trackBank, final int scenes) {
        this.itemCount = new Value<>(host, prefix + ".itemCount", 0);
        this.scrollPosition = new Value<>(host, prefix + ".scrollPosition", 0);
        for (int s = 0; s < scenes; s++) {
            items.add(new Scene(trackBank, s));
        }
    }

    public Value<Integer> itemCount() {
        return itemCount;
    }

    public Value<Integer> scrollPosition() {
        return scrollPosition;
    }
}
