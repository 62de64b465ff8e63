// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A bank of tracks, named "PREFIX.T.", with its scene bank. Scrolling only sets the scroll position. */
public class TrackBank extends Bank<Track> {
    private final Value<Integer> itemCount;
    private final Value<Integer> scrollPosition;
    private final Value<Integer> cursorIndex;
    private final SceneBank sceneBank;

    TrackBank(final ControllerHost host, final String prefix, final String scenePrefix,
            final int tracks, final int sends, final int scenes) {
        this.itemCount = new Value<>(host, prefix + ".itemCount", 0);
        this.scrollPosition = new Value<>(host, prefix + ".scrollPosition", 0);
        this.cursorIndex = new Value<>(host, prefix + ".cursorIndex", 0);
        for (int t = 0; t < tracks; t++) {
            items.add(new Track(host, prefix + "." + t, this, t, sends, scenes));
        }
        this.sceneBank = new SceneBank(host, scenePrefix, this, scenes);
    }

    public Value<Integer> itemCount() {
        return itemCount;
    }

    public Value<Integer> scrollPosition() {
        return scrollPosition;
    }

    public Value<Integer> cursorIndex() {
        return cursorIndex;
    }

    public SceneBank sceneBank() {
        return sceneBank;
    }

    public void setShouldShowClipLauncherFeedback(final boolean shouldShowClipLauncherFeedback) {
    }

    public void followCursorTrack(final CursorTrack cursorTrack) {
    }
}
