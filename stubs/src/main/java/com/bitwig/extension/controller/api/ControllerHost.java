// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Bitwig Studio as the extension sees it. Every value is held here by name; what changes,
 * what the extension prints and what it sends out are printed, a line each.
 */
public class ControllerHost {
    private record Task(long due, Runnable task) {
    }

    private record Change(Value<?> value, Object before, Object after) {
    }

    final Map<String, Value<?>> values = new HashMap<>();
    private final PrintStream out;
    private final MidiIn midiIn = new MidiIn();
    private final MidiOut midiOut = new MidiOut(this);
    private final Queue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong(Task::due));
    private final Deque<Change> done = new ArrayDeque<>();
    private final Deque<Change> undone = new ArrayDeque<>();

    public ControllerHost(final PrintStream out) {
        this.out = out;
    }

    public MidiIn getMidiInPort(final int index) {
        return midiIn;
    }

    public MidiOut getMidiOutPort(final int index) {
        return midiOut;
    }

    public void println(final String text) {
        out.println(text);
    }

    public void showPopupNotification(final String text) {
        out.println("popup: " + text);
    }

    public String getHostVersion() {
        return "stand-in";
    }

    public void scheduleTask(final Runnable task, final long delay) {
        tasks.add(new Task(System.currentTimeMillis() + delay, task));
    }

    public TrackBank createMainTrackBank(final int tracks, final int sends, final int scenes) {
        return new TrackBank(this, "track", "scene", tracks, sends, scenes);
    }

    public TrackBank createEffectTrackBank(final int tracks, final int sends, final int scenes) {
        return new TrackBank(this, "return", "return.scene", tracks, sends, scenes);
    }

    /** A bank of the one master track. */
    public TrackBank createMasterTrackBank(final int tracks, final int sends, final int scenes) {
        return new TrackBank(this, "master", "master.scene", 1, sends, scenes);
    }

    public Application createApplication() {
        return new Application(this);
    }

    public CursorTrack createCursorTrack(final int sends, final int scenes) {
        return new CursorTrack(this);
    }

    public Transport createTransport() {
        return new Transport(this);
    }

    /**
     * Takes a line typed for Bitwig Studio: hex bytes are MIDI from Companion (F0 starts SysEx),
     * "name value" is a change made in Bitwig Studio.
     */
    public void receive(final String line) {
        if (line.matches("[0-9A-Fa-f]{2}( [0-9A-Fa-f]{2})*")) {
            final int[] bytes = Arrays.stream(line.split(" ")).mapToInt(b -> Integer.parseInt(b, 16)).toArray();
            if (bytes[0] == 0xF0) {
                midiIn.sysexCallback.accept(line.replace(" ", "").toLowerCase());
            } else {
                final int[] message = Arrays.copyOf(bytes, 3);
                midiIn.midiCallback.midiReceived(message[0], message[1], message[2]);
            }
            return;
        }
        final String[] words = line.split(" ", 2);
        final Value<?> value = values.get(words[0]);
        if (value == null) {
            println("Unknown value: " + words[0]);
        } else {
            value.setText(words.length > 1 ? words[1] : "");
        }
    }

    /** Waits for and runs the scheduled tasks, those that they schedule too. */
    public void runTasks() throws InterruptedException {
        while (!tasks.isEmpty()) {
            final Task next = tasks.poll();
            Thread.sleep(Math.max(0, next.due() - System.currentTimeMillis()));
            next.task().run();
        }
    }

    void change(final Value<?> value, final Object before, final Object after) {
        done.push(new Change(value, before, after));
        undone.clear();
        value.apply(after);
    }

    void undo() {
        if (!done.isEmpty()) {
            final Change change = done.pop();
            undone.push(change);
            change.value().apply(change.before());
        }
    }

    void redo() {
        if (!undone.isEmpty()) {
            final Change change = undone.pop();
            done.push(change);
            change.value().apply(change.after());
        }
    }
}
