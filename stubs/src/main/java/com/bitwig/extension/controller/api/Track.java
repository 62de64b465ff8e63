// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

/** A track, its values named "PREFIX.T.name" and so on, its sends "PREFIX.T.send.F", its slots "PREFIX.T.clip.S". */
public class Track {
    /**
     * Unlike Bitwig's Track, which is an interface and so holds no fields, this stub keeps its
     * bank and index as package fields, which CursorTrack.selectChannel reads.
     */
    final TrackBank bank;
    final int index;
    private final Value<String> name;
    private final Value<String> trackType;
    private final ColorValue color;
    private final Parameter volume;
    private final Parameter pan;
    private final Bank<Parameter> sendBank = new Bank<>();
    private final BooleanValue solo;
    private final BooleanValue mute;
    private final BooleanValue arm;
    private final ClipLauncherSlotBank clipLauncherSlotBank;

    Track(final ControllerHost host, final String prefix, final TrackBank bank, final int index,
            final int sends, final int scenes) {
        this.bank = bank;
        this.index = index;
        this.name = new Value<>(host, prefix + ".name", "");
        this.trackType = new Value<>(host, prefix + ".trackType", "");
        this.color = new ColorValue(host, prefix + ".color");
        this.volume = new Parameter(host, prefix + ".volume");
        this.pan = new Parameter(host, prefix + ".pan");
        for (int f = 0; f < sends; f++) {
            sendBank.items.add(new Parameter(host, prefix + ".send." + f));
        }
        this.solo = new BooleanValue(host, prefix + ".solo");
        this.mute = new BooleanValue(host, prefix + ".mute");
        this.arm = new BooleanValue(host, prefix + ".arm");
        this.clipLauncherSlotBank = new ClipLauncherSlotBank(host, prefix + ".clip", scenes);
    }

    public Value<String> name() {
        return name;
    }

    public Value<String> trackType() {
        return trackType;
    }

    public ColorValue color() {
        return color;
    }

    public Parameter volume() {
        return volume;
    }

    public Parameter pan() {
        return pan;
    }

    public Bank<Parameter> sendBank() {
        return sendBank;
    }

    public BooleanValue solo() {
        return solo;
    }

    public BooleanValue mute() {
        return mute;
    }

    public BooleanValue arm() {
        return arm;
    }

    public ClipLauncherSlotBank clipLauncherSlotBank() {
        return clipLauncherSlotBank;
    }
}
