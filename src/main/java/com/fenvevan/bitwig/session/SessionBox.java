/*
 * Mirrors a scrollable window of the host's clip launcher grid to an external controller through
 * MidiSender, along with per-track mixer state, transport flags, master volume, and the selected
 * device with its remote controls. The constructor builds the banks and cursors, probes by
 * reflection for a master track object, and then registers the observers, which forward each
 * change as it happens. Incoming controller commands call the public setters, toggles and launch
 * methods, which address tracks and scenes by their position inside the window. topLeftTrack,
 * topLeftScene and the project totals are kept current by observers and feed sendSessionBoxInfo.
 * initSessionBox and resendAllSessionData push full snapshots of the window.
 */
package com.fenvevan.bitwig.session;

import com.bitwig.extension.controller.api.Application;
import com.bitwig.extension.controller.api.ClipLauncherSlot;
import com.bitwig.extension.controller.api.ClipLauncherSlotBank;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.CursorDevice;
import com.bitwig.extension.controller.api.CursorRemoteControlsPage;
import com.bitwig.extension.controller.api.CursorTrack;
import com.bitwig.extension.controller.api.DeviceBank;
import com.bitwig.extension.controller.api.TrackBank;
import com.bitwig.extension.controller.api.Transport;
import com.fenvevan.bitwig.MidiSender;

import java.lang.reflect.Proxy;

/**
 * All observers are attached in the constructor; initSessionBox then sends the first snapshot and
 * schedules a full resync.
 */
public class SessionBox {
    /**
     * Window size in tracks and scenes, as passed to the constructor. Loops that register per-slot
     * observers use these values, while the snapshot loops read the bank sizes from the host
     * instead.
     */
    private final int SESSION_TRACK_NUMBER, SESSION_SCENES_NUMBER;
    /**
     * The session bank, the cursor track and the return-track bank are all created with this send
     * count, and the send loops in addTrackBankObservers and resendAllSessionData iterate exactly
     * this many slots.
     */
    private final int SESSION_SEND_TRACKS = 4;
    /**
     * Number of device slots followed on the cursor track; addPluginObservers registers one name
     * observer per slot.
     */
    private final int SESSION_DEVICES = 16;
    /**
     * Size of one remote-controls page. setSelectedParameterBank also uses it as the upper bound
     * for page indices, so only pages 0 to 7 are accepted.
     */
    private final int SESSION_PARAMETERS = 8;
    /**
     * Project-wide counts filled in by itemCount observers. While they are still 0,
     * sendSessionBoxInfo falls back to the bank or window sizes, and moveSessionBox keeps the
     * origin at 0.
     */
    private int totalProjectTracks = 0;
    private int totalProjectScenes = 0;
    private int totalProjectReturns = 0;
    // Clip status codes derived from hasContent
    public static final int REMOVED_STATUS = 4;
    /**
     * CREATED_STATUS has the same value 0 as STOP_STATUS, so a created clip and a stopped clip
     * produce the same status code.
     */
    public static final int CREATED_STATUS = 0;
    public static final int QUEUED_STATUS = 126;
    public static final int PLAY_STATUS = 127;
    
    // Recording-specific status codes
    public static final int RECORDING_STATUS = 120;
    public static final int QUEUED_RECORDING_STATUS = 121;
    
    // Clip present but not playing
    public static final int STOP_STATUS = 0;
    
    /**
     * Origin of the window in absolute project coordinates. moveSessionBox changes it, and the
     * scroll-position observers overwrite it with the position the host reports, so the host's
     * scroll position is what it finally holds.
     */
    private int topLeftTrack = 0;
    private int topLeftScene = 0;
    private final TrackBank sessionTrackBank;
    private final ControllerHost host;
    private final MidiSender midiSender;
    private final Application application;
    private final CursorTrack cursorTrack;
    private final DeviceBank deviceBank;
    private final CursorDevice cursorDevice;
    /**
     * After the constructor, at most one of masterTrackBank and masterTrackObj is non-null,
     * because the reflection loop stops at the first usable result of either kind. Both stay null
     * when no candidate works.
     */
    private final TrackBank masterTrackBank;
    private final Object masterTrackObj; // fallback binding when masterTrackBank is not available
    private final Transport transport;
    private final CursorRemoteControlsPage parameterBank;
    /**
     * Slot in deviceBank whose name matches the cursor device, or -1 when no slot matches. The
     * cursor-device name observer writes it, and the parameter-name observers read it.
     */
    private int cachedSelectedPluginIndex = -1;

    /**
     * Order matters here. The cursor track must exist before the device bank, cursor device and
     * remote-controls page that are created from it, and every final field the observers read must
     * be assigned before addObservers runs at the end.
     */
    public SessionBox(ControllerHost host, int trackNumber, int scenesNumber) {
        this.host = host;
        this.SESSION_TRACK_NUMBER = trackNumber;
        this.SESSION_SCENES_NUMBER = scenesNumber;
        this.sessionTrackBank = host.createMainTrackBank(trackNumber, SESSION_SEND_TRACKS, scenesNumber);
        this.midiSender = new MidiSender(this.host);
        this.application = host.createApplication();

        // Try to obtain the Master track bank via reflection, since the method
        // may not be present on ControllerHost.
        TrackBank tmpMaster = null;
        Object tmpMasterObj = null;
        try {
            // First try exact signature: createMasterTrackBank(int, int, int)
            try {
                // A NoSuchMethodException here only moves on to the name-based search. Any other
                // exception from this attempt, such as one thrown by the invoked method, reaches
                // the outer catch, which logs it and skips the name-based search entirely.
                java.lang.reflect.Method m = host.getClass().getMethod("createMasterTrackBank", int.class, int.class, int.class);
                // The call passes one track, the shared send count and one scene. A result that is
                // not a TrackBank is discarded here, so the name-based search below still runs.
                Object result = m.invoke(host, 1, SESSION_SEND_TRACKS, 1);
                if (result instanceof TrackBank)
                    tmpMaster = (TrackBank) result;
            } catch (NoSuchMethodException nsme) {
                // ignore and try other candidate names below
            }

            // If not found, try any method containing 'master' whose parameters are all ints
            if (tmpMaster == null) {
                // The JVM does not define the order of getMethods, so when several methods
                // qualify, this code does not fix which one binds.
                java.lang.reflect.Method[] methods = host.getClass().getMethods();
                for (java.lang.reflect.Method m : methods) {
                    String name = m.getName().toLowerCase();
                    // The match is a case-insensitive substring test, so any public method with
                    // "master" anywhere in its name is a candidate.
                    if (!name.contains("master"))
                        continue;

                    Class<?>[] params = m.getParameterTypes();
                    // collect candidate args matching the parameter types as ints
                    Object[] args = new Object[params.length];
                    boolean ok = true;
                    // prepare a small list of default int values to fill args for int params
                    int intDefaultsIdx = 0;
                    // Int parameters take these values in order, and any parameter after the third
                    // gets 1. For example, a method with two int parameters is called as (1, 4). A
                    // method with no parameters passes the check and is called with no arguments.
                    int[] intDefaults = { 1, SESSION_SEND_TRACKS, 1 };
                    for (int i = 0; i < params.length; i++) {
                        Class<?> p = params[i];
                        if (p == int.class || p == Integer.TYPE) {
                            int val = (intDefaultsIdx < intDefaults.length) ? intDefaults[intDefaultsIdx++] : 1;
                            args[i] = val;
                        } else {
                            ok = false; // unsupported parameter type, skip this overload
                            break;
                        }
                    }
                    if (!ok)
                        continue;

                    try {
                        // The first call that returns a TrackBank wins. Otherwise, the first
                        // non-null result of any other type is kept as the fallback object and
                        // also ends the search, so methods listed after it are never tried.
                        Object result = m.invoke(host, args);
                        if (result instanceof TrackBank) {
                            tmpMaster = (TrackBank) result;
                            host.println("Bound master track bank via reflection method: " + m.getName());
                            break;
                        }
                        // If the invoked method returned something else (not a TrackBank), keep it as
                        // a generic object fallback so code can attempt light-weight interaction.
                        if (result != null) {
                            tmpMasterObj = result;
                            host.println("Reflection method " + m.getName() + " returned type " + result.getClass().getName() + ", captured as fallback master object");
                            break;
                        }
                    } catch (IllegalArgumentException iae) {
                        // try next candidate silently
                    } catch (Exception e) {
                        // ignore and try next candidate
                    }
                }
            }
        } catch (Exception e) {
            host.println("Failed during master track reflection probe: " + e.getMessage());
        }
        // Both fields are final and are assigned only here. setMasterVolume and the master volume
        // observer each try the TrackBank first and the fallback object second.
        this.masterTrackObj = tmpMasterObj;
        this.masterTrackBank = tmpMaster;


        // Cursor track with the same send count as the session bank. The device bank, cursor
        // device and parameter page below are created from it, and addPluginObservers reports its
        // selection changes.
        this.cursorTrack = host.createCursorTrack(0, SESSION_SEND_TRACKS);

        this.transport = host.createTransport();

        // Ensure the sessionTrackBank follows the cursor so selectChannel(...) will reveal
        // the selected track if it's outside the current bank (causes scroll on selection)
        try {
            this.sessionTrackBank.followCursorTrack(this.cursorTrack);
        } catch (Exception e) {
            // Best-effort: if the call fails, leave as-is.
            host.println("followCursorTrack() not available or failed: " + e.getMessage());
        }

        // Devices are listed for whichever track the cursor is on, not for a session-bank row, so
        // setSelectedPlugin indices refer to that track's device chain.
        this.deviceBank = this.cursorTrack.createDeviceBank(SESSION_DEVICES);

        this.cursorDevice = this.cursorTrack.createCursorDevice();

        // The remote controls follow the cursor device. setSelectedPluginValue accepts any index
        // below this page's getParameterCount.
        this.parameterBank = this.cursorDevice.createCursorRemoteControlsPage(SESSION_PARAMETERS);

        // This call must come last, because the observers read transport, application,
        // cursorTrack, deviceBank, cursorDevice, parameterBank and the master fields, all of which
        // are set above.
        this.addObservers();
    }

    public Transport getTransport() {
        return this.transport;
    }

    /* Application methods */
    public void undo() {
        // A failure is logged and swallowed, so this command does not throw into its caller. redo,
        // the toggles and the transport commands follow the same pattern.
        try {
            this.application.undo();
        } catch (Exception e) {
            this.host.println("undo failed: " + e.getMessage());
        }
    }

    public void redo() {
        try {
            this.application.redo();
        } catch (Exception e) {
            this.host.println("redo failed: " + e.getMessage());
        }
    }

    /* Transport methods */
    public void toggleClipLauncherOverdub() {
        try {
            // Flips the current overdub state. The new state reaches the controller through the
            // overdub observer in addApplicationObservers, not from this method.
            this.transport.isClipLauncherOverdubEnabled().toggle();
        } catch (Exception e) {
            this.host.println("toggleClipLauncherOverdub failed: " + e.getMessage());
        }
    }

    public void setTempo(float bpm) {
        // BPM is clamped to 30–250 before use, so 300 is applied as 250 and 10 as 30.
        if (bpm < 30f)
            bpm = 30f;
        if (bpm > 250f)
            bpm = 250f;

        try {
            // setRaw takes the BPM value itself. Only when that call throws does the code fall
            // back to a normalized value.
            this.transport.tempo().setRaw(bpm);
        } catch (Exception rawException) {
            try {
                double min = 20.0, max = 666.0;
                // BPM is mapped linearly from 20..666 onto 0..1; for example, 120 BPM gives (120 -
                // 20) / 646 ≈ 0.155. After the earlier clamp, norm already lies between about
                // 0.015 and 0.356, so the 0 and 1 bounds only guard the formula.
                double norm = (bpm - min) / (max - min);
                if (norm < 0)
                    norm = 0;
                if (norm > 1)
                    norm = 1;
                this.transport.tempo().set(norm);
            } catch (Exception e) {
                this.host.println("setTempo failed: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the label to show for a slot. A null name becomes an empty string, and a non-empty
     * name is returned unchanged. An empty name stays empty unless the slot has content on a group
     * track, in which case a generated label is returned. Any exception while reading the slot
     * also leaves the empty name.
     */
    private String getClipNameOrDefault(String rawName, int trackBankIndex, int sceneBankIndex) {
        if (rawName == null) return "";
        if (!rawName.isEmpty()) return rawName;

        try {
            ClipLauncherSlot slot = sessionTrackBank.getItemAt(trackBankIndex).clipLauncherSlotBank().getItemAt(sceneBankIndex);
            boolean hasContent = slot.hasContent().get();
            if (!hasContent) return rawName; // truly empty

            String typeStr = sessionTrackBank.getItemAt(trackBankIndex).trackType().get();
            // A group-track slot with content gets a 1-based absolute scene label. For example,
            // with the scene bank scrolled to 4, slot index 2 yields "Scene 7". Slots on other
            // track types keep their empty name.
            if (typeStr != null && typeStr.toLowerCase().contains("group")) {
                int bankScroll = topLeftScene;
                try {
                    // The host's scene scroll position is preferred, and topLeftScene is used only
                    // when reading it fails.
                    bankScroll = sessionTrackBank.sceneBank().scrollPosition().get();
                } catch (Exception ignored) {}
                int absoluteScene = bankScroll + sceneBankIndex + 1; // human-friendly
                return "Scene " + absoluteScene;
            }
        } catch (Exception ignored) {}

        return rawName;
    }

    private void addObservers() {
        this.addApplicationObservers();
        this.addTrackBankObservers();
        this.addPluginObservers();
    }

    /**
     * Works out how much of the window is filled and sends that together with the return count. It
     * is called from every count and scroll observer, from moveSessionBox and from both snapshot
     * methods.
     */
    public void sendSessionBoxInfo() {
        int trackOffset = this.topLeftTrack;
        int boxHeight = this.SESSION_TRACK_NUMBER;
        int visibleRegular;
        // For example, with 10 project tracks, the origin at track 8 and 8 rows, min(8, 10 - 8) =
        // 2 rows are visible. An origin past the end gives 0 rather than a negative count. Until
        // the track count is known, the bank size is used instead.
        if (this.totalProjectTracks > 0) {
            int remainingRegular = Math.max(0, totalProjectTracks - trackOffset);
            visibleRegular = Math.min(boxHeight, remainingRegular);
        } else {
            visibleRegular = Math.min(boxHeight, this.sessionTrackBank.getSizeOfBank());
        }
        // No return tracks are shown in the box; only their total count is sent.
        int visibleReturns = 0;
        // A negative count is floored at 0. This value stays 0 until the return-track observer
        // fires, and also when that observer could not be attached.
        int totalSends = Math.max(0, this.totalProjectReturns);

        int visibleScenes;
        // Scenes follow the same scheme: 5 scenes from origin 3 with an 8-scene window gives 2.
        // While the scene count is still 0, the full window height is reported.
        if (this.totalProjectScenes > 0) {
            int remainingScenes = Math.max(0, totalProjectScenes - topLeftScene);
            visibleScenes = Math.min(this.SESSION_SCENES_NUMBER, remainingScenes);
        } else {
            visibleScenes = this.SESSION_SCENES_NUMBER;
        }
        this.midiSender.sendSessionBoxInfo(
            visibleRegular,
            visibleReturns,
            visibleScenes,
            totalSends
        );
    }

    /**
     * Startup sequence: the version goes out first. Then clip-launcher feedback is enabled in the
     * host, and the window geometry and the solo/mute/arm snapshot are sent. Finally, a full
     * resync is scheduled 100 ms later through the host scheduler.
     */
    public void initSessionBox() {
        this.midiSender.sendBitwigVersion();
        this.sessionTrackBank.setShouldShowClipLauncherFeedback(true);

        this.sendSessionBoxInfo();
        this.sendVisibleTrackStates();
        // One-shot full resync shortly after initialisation.
        this.host.scheduleTask(() -> {
            this.resendAllSessionData();
        }, 100);
    }

    /**
     * Moves the window origin by one step. Matching is case-insensitive, and an unknown direction
     * is logged and changes nothing, including the messages sent afterwards.
     */
    public void moveSessionBox(String direction) {
        switch (direction.toLowerCase()) {
            case "up":
                this.topLeftTrack = Math.max(0, this.topLeftTrack - 1);
                break;
            case "down":
                // Moving down is bounded by the last project track, not by the last full window;
                // with 10 tracks the origin can reach 9, leaving a single visible row. With a
                // track count of 0, the bound is max(0, -1) = 0.
                this.topLeftTrack = Math.min(Math.max(0, this.totalProjectTracks - 1), this.topLeftTrack + 1);
                break;
            case "left":
                this.topLeftScene = Math.max(0, this.topLeftScene - 1);
                break;
            case "right":
                this.topLeftScene = Math.min(Math.max(0, this.totalProjectScenes - 1), this.topLeftScene + 1);
                break;
            default:
                this.host.println("Invalid direction. Use 'up', 'down', 'left', or 'right'.");
                return;
        }

        // When the host's position changes, its scroll observers copy it back into topLeftTrack
        // and topLeftScene and resend the clip data. As a result, the fields end up matching the
        // position the host accepted.
        this.sessionTrackBank.scrollPosition().set(this.topLeftTrack);
        this.sessionTrackBank.sceneBank().scrollPosition().set(this.topLeftScene);

        // Also sent right away from the local values, without waiting for the observers.
        sendSessionBoxInfo();

        this.midiSender.sendBitwigVersion();
    }

    /**
     * Sends a snapshot of every visible slot: the track name and type, then for each scene the
     * clip name, color and status. Clip names take (track, scene), while clip color and status
     * take (scene, track), matching the calls in addClipObservers.
     */
    private void sendVisibleClipNames() {
        int visibleTracks = this.sessionTrackBank.getSizeOfBank();
        int visibleScenes = this.SESSION_SCENES_NUMBER;
        int bankScroll = this.topLeftScene;

        // The scene count comes from the host's scene bank when it can be read; otherwise the
        // constructor's window height is kept.
        try {
            visibleScenes = this.sessionTrackBank.sceneBank().getSizeOfBank();
            bankScroll = this.sessionTrackBank.sceneBank().scrollPosition().get();
        } catch (Exception ignored) {
        }

        // A failed track name is logged and the loop continues. A failure inside one slot is
        // skipped silently, so the remaining slots are still sent.
        for (int t = 0; t < visibleTracks; t++) {
            try {
                String trackName = this.sessionTrackBank.getItemAt(t).name().get();
                String typeStr = this.sessionTrackBank.getItemAt(t).trackType().get();
                char typeChar = mapTrackType(typeStr);
                this.midiSender.sendTrackName(t, typeChar, trackName);
            } catch (Exception e) {
                this.host.println("Failed to send track name for track " + t + ": " + e.getMessage());
            }

            ClipLauncherSlotBank slotBank = this.sessionTrackBank.getItemAt(t).clipLauncherSlotBank();
            for (int s = 0; s < visibleScenes; s++) {
                try {
                    ClipLauncherSlot slot = slotBank.getItemAt(s);
                    String raw = slot.name().get();
                    String finalName = getClipNameOrDefault(raw, t, s);
                    this.midiSender.sendClipName(t, s, finalName == null ? "" : finalName);

                    // Color + status snapshot for the same slot
                    float floatR = slot.color().red(), floatG = slot.color().green(), floatB = slot.color().blue();
                    // Each color component is scaled by 255 and truncated, so 0.5 becomes 127 and
                    // 1.0 becomes 255.
                    int r = (int) (floatR * 255f),
                            g = (int) (floatG * 255f),
                            b = (int) (floatB * 255f);
                    this.midiSender.sendClipColor(s, t, r, g, b);

                    int status;
                    // For a slot with content, status is chosen in this priority order: recording,
                    // then queued recording, then queued playback, then playing, and otherwise
                    // CREATED_STATUS. An empty slot reports REMOVED_STATUS. resendAllSessionData
                    // uses the same order.
                    if (slot.hasContent().get()) {
                        if (slot.isRecording().get()) status = RECORDING_STATUS;
                        else if (slot.isRecordingQueued().get()) status = QUEUED_RECORDING_STATUS;
                        else if (slot.isPlaybackQueued().get()) status = QUEUED_STATUS;
                        else if (slot.isPlaying().get()) status = PLAY_STATUS;
                        else status = CREATED_STATUS;
                    } else {
                        status = REMOVED_STATUS;
                    }
                    this.midiSender.sendClipStatus(s, t, status);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * These direct commands take positions inside the current window, not absolute project
     * positions. Callers must pass indices within the window, because no range check is done here,
     * unlike in setSelectedTrack.
     */
    public void triggerClip(int trackIndex, int sceneIndex) {
        this.sessionTrackBank.getItemAt(trackIndex).clipLauncherSlotBank().getItemAt(sceneIndex).launch();
    }

    public void deleteClip(int trackIndex, int sceneIndex) {
        this.sessionTrackBank.getItemAt(trackIndex).clipLauncherSlotBank().getItemAt(sceneIndex).deleteObject();
    }

    /**
     * Stops the clip launcher row of that track. The resulting state changes reach the controller
     * through the per-slot observers.
     */
    public void stopTrack(int trackIndex) {
        this.sessionTrackBank.getItemAt(trackIndex).clipLauncherSlotBank().stop();
    }

    /**
     * The index is relative to the scrolled scene bank, so it refers to absolute scene
     * topLeftScene + sceneIndex once the fields match the host.
     */
    public void triggerScene(int sceneIndex) {
        this.sessionTrackBank.sceneBank().getItemAt(sceneIndex).launch();
    }

    /**
     * Volume, pan and send values are written with set(double) in normalized form. The matching
     * observers report changes back through value().
     */
    public void setTrackVolume(int trackIndex, double volume) {
        this.sessionTrackBank.getItemAt(trackIndex).volume().set(volume);
    }

    public void setTrackPan(int trackIndex, double pan) {
        this.sessionTrackBank.getItemAt(trackIndex).pan().set(pan);
    }

    /**
     * fxIndex selects one of the SESSION_SEND_TRACKS slots in the track's send bank.
     */
    public void setTrackFxSend(int trackIndex, int fxIndex, double sendValue) {
        this.sessionTrackBank.getItemAt(trackIndex).sendBank().getItemAt(fxIndex).set(sendValue);
    }

    public void setTrackSolo(int trackIndex, boolean solo) {
        this.sessionTrackBank.getItemAt(trackIndex).solo().set(solo);
    }

    public void setTrackMute(int trackIndex, boolean mute) {
        this.sessionTrackBank.getItemAt(trackIndex).mute().set(mute);
    }

    public void setTrackArmed(int trackIndex, boolean armed) {
        this.sessionTrackBank.getItemAt(trackIndex).arm().set(armed);
    }

    // Toggle setters: indices are relative to the currently visible TrackBank slots.
    public void toggleTrackSolo(int trackIndex) {
        // Reads the current value and writes its negation. The value read here is kept current by
        // the solo observer registered in addTrackBankObservers. Errors such as a bad index are
        // logged instead of thrown.
        try {
            boolean current = this.sessionTrackBank.getItemAt(trackIndex).solo().get();
            this.sessionTrackBank.getItemAt(trackIndex).solo().set(!current);
        } catch (Exception e) {
            this.host.println("toggleTrackSolo error for index " + trackIndex + ": " + e.getMessage());
        }
    }

    public void toggleTrackMute(int trackIndex) {
        try {
            boolean current = this.sessionTrackBank.getItemAt(trackIndex).mute().get();
            this.sessionTrackBank.getItemAt(trackIndex).mute().set(!current);
        } catch (Exception e) {
            this.host.println("toggleTrackMute error for index " + trackIndex + ": " + e.getMessage());
        }
    }

    public void toggleTrackArmed(int trackIndex) {
        try {
            boolean current = this.sessionTrackBank.getItemAt(trackIndex).arm().get();
            this.sessionTrackBank.getItemAt(trackIndex).arm().set(!current);
        } catch (Exception e) {
            this.host.println("toggleTrackArmed error for index " + trackIndex + ": " + e.getMessage());
        }
    }

    /**
     * Only window indices from 0 to bank size - 1 are accepted. Selecting a channel moves
     * cursorTrack, and its position observer then reports the new selection to the controller.
     */
    public void setSelectedTrack(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < this.sessionTrackBank.getSizeOfBank()) {
            this.cursorTrack.selectChannel(this.sessionTrackBank.getItemAt(trackIndex));
        } else {
            this.host.println("Invalid track index: " + trackIndex);
        }
    }

    /**
     * The index refers to the device bank on the cursor track, 0 to SESSION_DEVICES - 1. An
     * out-of-range index is only logged.
     */
    public void setSelectedPlugin(int pluginIndex) {
        if (pluginIndex >= 0 && pluginIndex < this.deviceBank.getSizeOfBank()) {
            this.cursorDevice.selectDevice(this.deviceBank.getItemAt(pluginIndex));
        } else {
            this.host.println("Invalid plugin index: " + pluginIndex);
        }
    }

    /**
     * Set the master track volume. Uses the master TrackBank if
     * available, otherwise attempts a best-effort reflection-based volume
     * set on the discovered fallback object.
     */
    public void setMasterVolume(double volume) {
        // First path: slot 0 of the master TrackBank. A failure there is logged and falls through,
        // but masterTrackObj is always null when masterTrackBank is set, so the call then ends at
        // the final log line.
        if (this.masterTrackBank != null) {
            try {
                this.masterTrackBank.getItemAt(0).volume().set(volume);
                return;
            } catch (Exception e) {
                this.host.println("Failed to set master volume via TrackBank: " + e.getMessage());
            }
        }

        if (this.masterTrackObj != null) {
            try {
                // Second path, on the fallback object: call volume(), then try set(double) and
                // then setValue(double) on the result. A null volume object falls through to the
                // final log line.
                java.lang.reflect.Method volMethod = this.masterTrackObj.getClass().getMethod("volume");
                Object volObj = volMethod.invoke(this.masterTrackObj);
                if (volObj != null) {
                    // try common setter names
                    try {
                        java.lang.reflect.Method setMethod = volObj.getClass().getMethod("set", double.class);
                        setMethod.invoke(volObj, volume);
                        return;
                    } catch (NoSuchMethodException nsme) {
                        // try other common method names
                        try {
                            java.lang.reflect.Method setMethod2 = volObj.getClass().getMethod("setValue",
                                    double.class);
                            setMethod2.invoke(volObj, volume);
                            return;
                        } catch (NoSuchMethodException nsme2) {
                            // no setter found on the object
                            this.host.println("Volume object does not expose set(double) or setValue(double).");
                        }
                    }
                }
            } catch (NoSuchMethodException nsme) {
                // try direct setVolume on master object
                try {
                    // Reached only when the object has no volume() method. Any failure here is
                    // ignored, and the final log line runs.
                    java.lang.reflect.Method direct = this.masterTrackObj.getClass().getMethod("setVolume",
                            double.class);
                    direct.invoke(this.masterTrackObj, volume);
                    return;
                } catch (Exception e) {
                    // fallthrough to final log
                }
            } catch (Exception e) {
                // Other reflection failures, including an exception thrown inside an invoked
                // setter, are logged here before the final message.
                this.host.println("Failed to set master volume via reflection: " + e.getMessage());
            }
        }

        // Printed on every path that did not return, so it also follows the more specific messages
        // above.
        this.host.println("Master track bank not available; cannot set master volume.");
    }

    public void setSelectedParameterBank(int pageIndex) {
        // Accepts 0 to SESSION_PARAMETERS - 1. The page changes in the host, and the page observer
        // in addPluginObservers logs the new index.
        if (pageIndex >= 0 && pageIndex < SESSION_PARAMETERS) {
            this.parameterBank.selectedPageIndex().set(pageIndex);
        } else {
            this.host.println("Invalid parameter page index: " + pageIndex);
        }
    }

    public void setSelectedPluginValue(int parameterIndex, double value) {
        // The value is written through value().set, and the value observer in addPluginObservers
        // reports it back with the same parameter index.
        if (parameterIndex >= 0 && parameterIndex < this.parameterBank.getParameterCount()) {
            this.parameterBank.getParameter(parameterIndex).value().set(value); // 0.0 - 1.0 range
        } else {
            this.host.println("Invalid parameter index: " + parameterIndex);
        }
    }

    /**
     * Case-insensitive, and both "prev" and "previous" move backwards. The name observer on
     * cursorDevice then reports the newly selected device.
     */
    public void moveSelectedPluginToNextPrev(String direction) {
        switch (direction.toLowerCase()) {
            case "next":
                this.cursorDevice.selectNext();
                break;
            case "prev":
            case "previous":
                this.cursorDevice.selectPrevious();
                break;
            default:
                this.host.println("Invalid direction. Use 'next' or 'prev'.");
        }
    }

    /**
     * Registers project-level observers. Counts and scroll positions feed the window geometry, and
     * the project name, transport flags and master volume are forwarded as they change.
     */
    private void addApplicationObservers() {
        // Every count change resends the window geometry, so added or removed tracks and scenes
        // reach the controller without a full resync.
        this.sessionTrackBank.itemCount().addValueObserver(trackCount -> {
            this.totalProjectTracks = trackCount;
            sendSessionBoxInfo();
        });

        this.sessionTrackBank.sceneBank().itemCount().addValueObserver(sceneCount -> {
            this.totalProjectScenes = sceneCount;
            sendSessionBoxInfo();
        });

        // NoSuchMethodError is an Error rather than an Exception, so it needs its own catch;
        // otherwise the generic handler would not intercept it.
        try {
            // This bank is created only to read the number of return tracks, and its size
            // arguments mirror those of the session bank.
            TrackBank returnBank = this.host.createEffectTrackBank(
                    SESSION_TRACK_NUMBER, SESSION_SEND_TRACKS, SESSION_SCENES_NUMBER);
            returnBank.itemCount().addValueObserver(returnCount -> {
                this.totalProjectReturns = returnCount;
                sendSessionBoxInfo();
            });
        } catch (java.lang.NoSuchMethodError nsme) {
            // createEffectTrackBank not available in this Bitwig API version; skip return track observer
            this.host.println("createEffectTrackBank() not available in this Bitwig API version; skipping return track observer.");
        } catch (Exception e) {
            this.host.println("Failed to attach return track observer: " + e.getMessage());
        }

        try {
            // These keep topLeftTrack and topLeftScene equal to the host's scroll position,
            // including scrolls caused by following the cursor track, and resend the clip data for
            // the new window.
            this.sessionTrackBank.scrollPosition().addValueObserver(pos -> {
                this.topLeftTrack = pos;
                sendSessionBoxInfo();
                // Re-broadcast clip names, colors and statuses for the newly visible window.
                sendVisibleClipNames();
            });
            this.sessionTrackBank.sceneBank().scrollPosition().addValueObserver(pos -> {
                this.topLeftScene = pos;
                sendSessionBoxInfo();
                sendVisibleClipNames();
            });
        } catch (Exception e) {
            this.host.println("Failed to attach scroll position observers: " + e.getMessage());
        }

        this.application.projectName().addValueObserver(projectName -> {
            this.midiSender.sendProjectName(projectName);
        });

        // Stopping sends two messages, play false and then an explicit stop, while starting sends
        // only play true.
        this.transport.isPlaying().addValueObserver(isPlaying -> {
            this.midiSender.sendTransportPlay(isPlaying);
            if (!isPlaying) {
                this.midiSender.sendTransportStop(true);
            }
        });

        this.transport.isArrangerRecordEnabled().addValueObserver(isRecording -> {
            this.midiSender.sendTransportRecord(isRecording);
        });

        this.transport.isClipLauncherOverdubEnabled().addValueObserver(isOverdub -> {
            this.midiSender.sendClipLauncherOverdub(isOverdub);
        });

        // Observe master volume and report it back. Try several possible
        // API shapes: masterTrackBank.getItemAt(0).volume() or masterTrackObj.volume().
        try {
            // The TrackBank path, which observes the value of slot 0's volume, is preferred. The
            // fallback object is inspected by reflection only when no TrackBank was found.
            if (this.masterTrackBank != null) {
                this.masterTrackBank.getItemAt(0).volume().value()
                        .addValueObserver(masterVol -> this.midiSender.sendMasterVolume(masterVol));
            } else if (this.masterTrackObj != null) {
                try {
                    java.lang.reflect.Method volMethod = this.masterTrackObj.getClass().getMethod("volume");
                    Object volObj = volMethod.invoke(this.masterTrackObj);
                    if (volObj != null) {
                        // try nested .value() object if present
                        Object targetForObserver = volObj;
                        // Observes volume().value() when that nested object exists, and otherwise
                        // the volume object itself.
                        try {
                            java.lang.reflect.Method valueMethod = volObj.getClass().getMethod("value");
                            Object valObj = valueMethod.invoke(volObj);
                            if (valObj != null)
                                targetForObserver = valObj;
                        } catch (NoSuchMethodException ignored) {
                        }

                        // Find addValueObserver-like method on targetForObserver
                        java.lang.reflect.Method observerMethod = null;
                        java.lang.reflect.Method[] methods = targetForObserver.getClass().getMethods();
                        // Searches first for an addValueObserver that takes a single
                        // interface-typed callback, then for a two-argument form whose second
                        // parameter is the callback.
                        for (java.lang.reflect.Method m : methods) {
                            if (!m.getName().equals("addValueObserver"))
                                continue;
                            Class<?>[] pts = m.getParameterTypes();
                            // prefer methods that take a single callback param
                            if (pts.length == 1 && pts[0].isInterface()) {
                                observerMethod = m;
                                break;
                            }
                        }
                        // if not found, try two-arg variant where second param is callback
                        if (observerMethod == null) {
                            for (java.lang.reflect.Method m : methods) {
                                if (!m.getName().equals("addValueObserver"))
                                    continue;
                                Class<?>[] pts = m.getParameterTypes();
                                if (pts.length == 2 && pts[1].isInterface()) {
                                    observerMethod = m;
                                    break;
                                }
                            }
                        }

                        if (observerMethod != null) {
                            // In both the one- and two-argument forms, the callback type is the
                            // last parameter of the chosen method.
                            Class<?> cbIface = observerMethod.getParameterTypes()[observerMethod.getParameterTypes().length
                                    - 1];

                            // Resolve callback interface in targetForObserver's classloader to avoid classloader mismatch
                            try {
                                ClassLoader targetCL = targetForObserver.getClass().getClassLoader();
                                // The callback interface and the proxy are loaded through the
                                // target object's class loader, so the proxy's type matches the
                                // one the target's method expects.
                                Class<?> cbIfaceForProxy = Class.forName(cbIface.getName(), true, targetCL);

                                // Build proxy interfaces to include resolved callback and common callback types
                                java.util.List<Class<?>> ifaceList = new java.util.ArrayList<>();
                                ifaceList.add(cbIfaceForProxy);
                                try {
                                    // DoubleValueChangedCallback is added as an extra proxy
                                    // interface when this loader can resolve it. The contains
                                    // check prevents listing it twice when it is already the
                                    // callback type, because Proxy rejects duplicate interfaces.
                                    Class<?> dbl = Class.forName(
                                            "com.bitwig.extension.callback.DoubleValueChangedCallback", true, targetCL);
                                    if (!ifaceList.contains(dbl))
                                        ifaceList.add(dbl);
                                } catch (ClassNotFoundException ignored) {
                                }

                                Class<?>[] proxyIfaces = ifaceList.toArray(new Class<?>[0]);

                                // Any proxy call with at least one argument treats the first
                                // argument as the volume. A Number is used directly, anything else
                                // is parsed from its string form, and 0.0 is sent when parsing
                                // fails. The handler returns null and swallows its own exceptions.
                                Object proxy = Proxy.newProxyInstance(targetCL, proxyIfaces,
                                        (proxyObj, method, args) -> {
                                            try {
                                                if (args != null && args.length > 0) {
                                                    Object a0 = args[0];
                                                    double d = 0.0;
                                                    if (a0 instanceof Number)
                                                        d = ((Number) a0).doubleValue();
                                                    else if (a0 != null) {
                                                        try {
                                                            d = Double.parseDouble(a0.toString());
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                    midiSender.sendMasterVolume(d);
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            return null;
                                        });

                                // invoke observer registration on targetForObserver
                                if (observerMethod.getParameterTypes().length == 1) {
                                    observerMethod.invoke(targetForObserver, proxy);
                                } else {
                                    // For the two-argument form, 0 is passed as the first
                                    // argument.
                                    observerMethod.invoke(targetForObserver, 0, proxy);
                                }

                                // best-effort activate the parameter if the API requires
                                try {
                                    java.lang.reflect.Method sub = targetForObserver.getClass().getMethod("subscribe");
                                    sub.invoke(targetForObserver);
                                } catch (NoSuchMethodException ignored) {
                                    // setIsSubscribed(true) is tried only when subscribe() does
                                    // not exist, and a failure of either is ignored.
                                    try {
                                        java.lang.reflect.Method setIsSubscribed = targetForObserver.getClass()
                                                .getMethod("setIsSubscribed", boolean.class);
                                        setIsSubscribed.invoke(targetForObserver, true);
                                    } catch (Exception ignored2) {
                                    }
                                } catch (Exception ignored) {
                                }
                            } catch (ClassNotFoundException cnfe) {
                                this.host.println("Failed to resolve callback interface in target classloader: "
                                        + cnfe.getMessage());
                            }
                        } else {
                            this.host.println("No suitable addValueObserver(...) found on master volume object "
                                    + targetForObserver.getClass().getName());
                        }
                    } else {
                        this.host.println("Master volume object is null");
                    }
                } catch (NoSuchMethodException nsme) {
                    this.host.println("Master volume reflection: volume() not found: " + nsme.getMessage());
                } catch (Exception e) {
                    // Diagnostic output: the exception, its cause and the full public method list
                    // of masterTrackObj, showing which methods the object offers.
                    try {
                        this.host.println("Failed to attach master volume observer via reflection: " + e.toString());
                        if (e.getCause() != null) {
                            this.host.println("  cause: " + e.getCause().toString());
                        }
                        try {
                            Class<?> cls = this.masterTrackObj.getClass();
                            StringBuilder sb = new StringBuilder();
                            sb.append("masterTrackObj methods for ").append(cls.getName()).append(":");
                            for (java.lang.reflect.Method mm : cls.getMethods()) {
                                sb.append("\n  ").append(mm.toString());
                            }
                            this.host.println(sb.toString());
                        } catch (Exception inner) {
                            this.host.println("Failed to enumerate masterTrackObj methods: " + inner.toString());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            this.host.println("Failed to attach master volume observer: " + e.getMessage());
        }
    }

    /**
     * Returns 'M' for instrument and hybrid types and 'A' for everything else, including null. The
     * match is a lower-cased substring test, so "Audio" gives 'A' and "Instrument" gives 'M'.
     */
    private char mapTrackType(String typeStr) {
        if (typeStr == null)
            return 'A';
        String t = typeStr.toLowerCase();
        if (t.contains("instrument") || t.contains("hybrid"))
            return 'M';
        if (t.contains("audio"))
            return 'A';
        // Group, effect and any other types map to 'A'.
        return 'A';
    }

    /**
     * Registers per-row observers for each of the SESSION_TRACK_NUMBER window rows. The trackIndex
     * captured in each lambda is a row inside the window, so each message describes whichever
     * project track occupies that row at the time.
     */
    private void addTrackBankObservers() {
        for (int i = 0; i < this.SESSION_TRACK_NUMBER; i++) {
            final int trackIndex = i;

            // Observe track name, type and color
            this.sessionTrackBank.getItemAt(i).trackType().markInterested();
            this.sessionTrackBank.getItemAt(i).name().markInterested();
            this.sessionTrackBank.getItemAt(i).name().addValueObserver(name -> {
                String typeStr = this.sessionTrackBank.getItemAt(trackIndex).trackType().get();
                char typeChar = mapTrackType(typeStr);
                this.midiSender.sendTrackName(trackIndex, typeChar, name);
            });

            this.sessionTrackBank.getItemAt(i).trackType().addValueObserver(typeStr -> {
                String name = this.sessionTrackBank.getItemAt(trackIndex).name().get();
                char typeChar = mapTrackType(typeStr);
                this.midiSender.sendTrackName(trackIndex, typeChar, name);
            });

            // Track colors use the same 255 scaling and truncation as clip colors.
            this.sessionTrackBank.getItemAt(i).color().addValueObserver((floatR, floatG, floatB) -> {
                int r = (int) (floatR * 255f),
                        g = (int) (floatG * 255f),
                        b = (int) (floatB * 255f);
                this.midiSender.sendTrackColor(trackIndex, r, g, b);
            });

            // value() reports the normalized parameter value, matching the normalized set calls in
            // setTrackVolume and setTrackPan.
            this.sessionTrackBank.getItemAt(i).volume().value()
                    .addValueObserver(volume -> this.midiSender.sendTrackVolume(trackIndex, volume));
            this.sessionTrackBank.getItemAt(i).pan().value()
                    .addValueObserver(pan -> this.midiSender.sendTrackPan(trackIndex, pan));

            // Registers one observer per send slot, each capturing its own fxIndex.
            for (int sendIndex = 0; sendIndex < SESSION_SEND_TRACKS; sendIndex++) {
                final int fxIndex = sendIndex;
                this.sessionTrackBank.getItemAt(i).sendBank().getItemAt(sendIndex).value()
                        .addValueObserver(sendValue -> this.midiSender.sendTrackFxSend(trackIndex, fxIndex, sendValue));
            }

            this.sessionTrackBank.getItemAt(i).solo()
                    .addValueObserver(isSolo -> this.midiSender.sendTrackSolo(trackIndex, isSolo));
            this.sessionTrackBank.getItemAt(i).mute()
                    .addValueObserver(isMuted -> this.midiSender.sendTrackMute(trackIndex, isMuted));
            this.sessionTrackBank.getItemAt(i).arm()
                    .addValueObserver(isArmed -> this.midiSender.sendTrackArmed(trackIndex, isArmed));

            // Clip observers are registered per row as well, one set for each of the
            // SESSION_SCENES_NUMBER columns.
            addClipObservers(trackIndex);
        }

        // Compares the TrackBank's cursor index with the cursorTrack position and
        // builds a dump of visible names; the computed values are not used further.
        try {
            this.sessionTrackBank.cursorIndex().addValueObserver(bankCursorIndex -> {
                try {
                    int absCursor = this.cursorTrack.position().get();
                    int bankScroll;
                    try {
                        bankScroll = this.sessionTrackBank.scrollPosition().get();
                    } catch (Exception ignored) {
                        bankScroll = topLeftTrack;
                    }
                    int visibleBankSize = this.sessionTrackBank.getSizeOfBank();
                    int relFromAbs = absCursor - bankScroll;
                    if (relFromAbs < 0) relFromAbs = 0;
                    if (relFromAbs >= visibleBankSize) relFromAbs = Math.max(0, visibleBankSize - 1);

                    // Build a small dump of visible names for quick comparison
                    StringBuilder dump = new StringBuilder();
                    for (int k = 0; k < visibleBankSize; k++) {
                        try {
                            dump.append("[").append(k).append(":").append(this.sessionTrackBank.getItemAt(k).name().get()).append("]");
                        } catch (Exception e) {
                            dump.append("[").append(k).append(":<err>]");
                        }
                    }
                } catch (Exception ignored) {
                }
            });

            // ── MAIN CURSOR SYNC ──
            this.sessionTrackBank.cursorIndex().addValueObserver(bankCursorIndex -> {
                try {
                    int visibleBankSize = this.sessionTrackBank.getSizeOfBank();
                    // The bank's cursor index is clamped into the window before sending, so -1
                    // becomes 0 and 9 in an 8-row window becomes 7. The cursorTrack position
                    // observer in addPluginObservers sends the same message, so whichever of the
                    // two fires last decides the value the controller holds.
                    int idx = bankCursorIndex;
                    if (idx < 0) idx = 0;
                    if (idx >= visibleBankSize) idx = Math.max(0, visibleBankSize - 1);
                    midiSender.sendSelectedTrackIndexRelative(idx);
                } catch (Exception e) {
                    host.println("[TRACKBANK CURSOR] send error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            host.println("Failed to attach TrackBank.cursorIndex observer: " + e.getMessage());
        }
    }

    /**
     * Each observer reports only the flag that changed, so the status sent depends on which flag
     * changed last. The snapshot methods instead derive one status from all flags in priority
     * order.
     */
    private void addClipObservers(int trackIndex) {
        ClipLauncherSlotBank slotBank = this.sessionTrackBank.getItemAt(trackIndex).clipLauncherSlotBank();

        for (int j = 0; j < this.SESSION_SCENES_NUMBER; j++) {
            final int sceneIndex = j;
            ClipLauncherSlot slot = slotBank.getItemAt(j);
            // Marked interested so the isPlaying observer can read the current color with red(),
            // green() and blue().
            slot.color().markInterested();

            // Detect clip creation/removal
            slotBank.getItemAt(j).hasContent()
                    .addValueObserver(hasContent -> {
                        // When a clip appears, CREATED_STATUS and the clip's label from
                        // getClipNameOrDefault are sent. When it is removed, REMOVED_STATUS and an
                        // empty name are sent.
                        if (hasContent) {
                            this.midiSender.sendClipStatus(sceneIndex, trackIndex, CREATED_STATUS);
                            // also send name when clip appears
                            try {
                                String clipName = slotBank.getItemAt(sceneIndex).name().get();
                                String finalName = getClipNameOrDefault(clipName, trackIndex, sceneIndex);
                                this.midiSender.sendClipName(trackIndex, sceneIndex, finalName);
                            } catch (Exception e) {
                                this.host.println("Failed to send clip name on add: " + e.getMessage());
                            }
                        } else {
                            this.midiSender.sendClipStatus(sceneIndex, trackIndex, REMOVED_STATUS);
                            try {
                                this.midiSender.sendClipName(trackIndex, sceneIndex, "");
                            } catch (Exception ignored) {
                            }
                        }
                    });

            // Detect start/stop state
            slot.isPlaying().addValueObserver(isPlaying -> {
                float floatR = slot.color().red(), floatG = slot.color().green(), floatB = slot.color().blue();

                int r = (int) (floatR * 255f),
                        g = (int) (floatG * 255f),
                        b = (int) (floatB * 255f);
                // Starting sends only PLAY_STATUS. Stopping sends STOP_STATUS or REMOVED_STATUS
                // depending on whether the slot still has content, and also resends the current
                // color.
                if (isPlaying) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, slot.hasContent().get() ? STOP_STATUS : REMOVED_STATUS);
                    this.midiSender.sendClipColor(sceneIndex, trackIndex, r, g, b);
                }
            });

            // When the queue flag clears, the status falls back to PLAY_STATUS if the clip is now
            // playing, and to STOP_STATUS otherwise.
            slot.isPlaybackQueued().addValueObserver(isQueued -> {
                if (isQueued) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, QUEUED_STATUS);
                } else if (slot.isPlaying().get()) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, STOP_STATUS);
                }
            });

            slot.isRecording().addValueObserver(isRecording -> {
                if (isRecording) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, RECORDING_STATUS);
                } else if (slot.isPlaying().get()) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, STOP_STATUS);
                }
            });

            // When the queued-recording flag clears, the status falls back to recording, then
            // playing, then STOP_STATUS. This is the snapshot order without the queued-playback
            // step.
            slot.isRecordingQueued().addValueObserver(isQueuedRec -> {
                if (isQueuedRec) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, QUEUED_RECORDING_STATUS);
                } else if (slot.isRecording().get()) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, RECORDING_STATUS);
                } else if (slot.isPlaying().get()) {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    this.midiSender.sendClipStatus(sceneIndex, trackIndex, STOP_STATUS);
                }
            });

            // Detect color changes
            slotBank.getItemAt(j).color()
                    .addValueObserver((floatR, floatG, floatB) -> {
                        int r = (int) (floatR * 255f),
                                g = (int) (floatG * 255f),
                                b = (int) (floatB * 255f);
                        this.midiSender.sendClipColor(sceneIndex, trackIndex, r, g, b);
                    });

            // Detect name changes (when a clip is renamed or newly added).
            slotBank.getItemAt(j).name()
                    .addValueObserver(clipName -> {
                        try {
                            String finalName = getClipNameOrDefault(clipName, trackIndex, sceneIndex);
                            this.midiSender.sendClipName(trackIndex, sceneIndex, finalName);
                        } catch (Exception e) {
                            this.host.println("Failed to send clip name on rename: " + e.getMessage());
                        }
                    });
        }
    }

    /**
     * Registers the selection-side observers: the cursor track, the device names on it, the cursor
     * device and its remote-control page.
     */
    private void addPluginObservers() {
        // Observe track changes
        this.cursorTrack.name().markInterested();
        // Reports the absolute index of the selected track with its name, then works out which
        // window row holds that track.
        this.cursorTrack.position().addValueObserver(selectedTrackIndex -> {
            String selectedTrackName = this.cursorTrack.name().get();
            // Send absolute index
            this.midiSender.sendSelectedTrackName(selectedTrackIndex, selectedTrackName);

            int visibleBankSize = this.sessionTrackBank.getSizeOfBank();

            // Try to find the selected track within the visible bank slots by name,
            // falling back to the position relative to the bank scroll.

            int bankScroll;
            try {
                bankScroll = this.sessionTrackBank.scrollPosition().get();
            } catch (Exception e) {
                bankScroll = topLeftTrack;
            }

            // Scans the rows for the selected name. A match at the row equal to absolute index
            // minus scroll ends the scan; otherwise the last matching row is kept. For example,
            // with scroll 8, selected 10 and "Bass" in rows 2 and 5, the result is 2; if only row
            // 5 matches, it is 5.
            int relativeIndex = -1;

            StringBuilder visibleDump = new StringBuilder();
            for (int i = 0; i < visibleBankSize; i++) {
                try {
                    String visibleName = this.sessionTrackBank.getItemAt(i).name().get();
                    visibleDump.append("[").append(i).append(":").append(visibleName).append("]");
                    if (visibleName != null && visibleName.equals(selectedTrackName)) {
                        relativeIndex = i;
                        // the match at the scrolled position wins, else the last matching name
                        if (i == selectedTrackIndex - bankScroll) break;
                    }
                } catch (Exception e) {
                    visibleDump.append("[").append(i).append(":<err>]");
                }
            }
            // If we didn't find it in the visible bank, compute a relative index
            // from the bank scroll and clamp it to the visible range below.
            if (relativeIndex == -1) {
                relativeIndex = selectedTrackIndex - bankScroll;
            }

            // If no row matches, the offset is clamped: selected 20 with scroll 8 in an 8-row
            // window gives 12, clamped to 7, and selected 3 with scroll 8 gives -5, clamped to 0.
            if (relativeIndex < 0)
                relativeIndex = 0;
            if (relativeIndex >= visibleBankSize)
                relativeIndex = Math.max(0, visibleBankSize - 1);

            this.midiSender.sendSelectedTrackIndexRelative(relativeIndex);
        });

        // Observe plugin names
        for (int i = 0; i < this.deviceBank.getSizeOfBank(); i++) {
            // The index sent with each device name is its slot in deviceBank.
            final int deviceIndex = i;
            this.deviceBank.getItemAt(i).name().addValueObserver(pluginName -> {
                this.midiSender.sendPluginInfo(deviceIndex, pluginName);
            });
        }

        // Observe selected plugin changes
        this.cursorDevice.name().markInterested();
        this.cursorDevice.name().addValueObserver(selectedPluginName -> {
            // Use an integer so we can represent "no valid index" with -1 and avoid
            // repeatedly sending index 0 when the selected device is outside the bank.
            int selectedPluginIndex = -1;
            for (int i = 0; i < this.deviceBank.getSizeOfBank(); i++) {
                // Picks the first slot whose name equals the cursor device's name, so two devices
                // with the same name both resolve to the lower slot. An empty name never matches.
                if (!selectedPluginName.isEmpty() && this.deviceBank.getItemAt(i).name().get().equals(selectedPluginName)) {
                    selectedPluginIndex = i;
                    break;
                }
            }

            // Stored before sending, so parameter-name messages that fire later carry this index.
            // When no slot matches, -1 is both stored and sent.
            this.cachedSelectedPluginIndex = selectedPluginIndex;

            if (selectedPluginIndex == -1) {
                this.host.println("Invalid: Selected plugin is outside the current DeviceBank.");
            }

            this.midiSender.sendSelectedPluginName(selectedPluginIndex, selectedPluginName);
        });

        this.parameterBank.selectedPageIndex()
                .addValueObserver(pageIndex -> this.host.println("Selected parameter page index changed to: " + pageIndex));

        // Parameter names are sent with cachedSelectedPluginIndex as it stands when each name
        // changes. A name callback that fires before the device-name callback therefore carries
        // the previous device's index.
        for (int i = 0; i < this.parameterBank.getParameterCount(); i++) {
            final int parameterIndex = i;
            this.parameterBank.getParameter(i).name().markInterested();
            this.parameterBank.getParameter(i).name().addValueObserver(parameterName -> this.midiSender
                    .sendPluginParameterInfo(cachedSelectedPluginIndex, parameterIndex, parameterName));
        }

        // Observer for plugin parameters value
        for (int i = 0; i < this.parameterBank.getParameterCount(); i++) {
            final int parameterIndex = i;
            // Values are sent with the parameter index only, without a device index.
            this.parameterBank.getParameter(i).value()
                    .addValueObserver(parameterValue -> this.midiSender.sendPluginParameterValue(parameterIndex, parameterValue));
        }
    }

    /**
     * Sends solo, mute and arm for each row of the host's bank. A read failure on one row is
     * logged, and the remaining rows are still sent.
     */
    private void sendVisibleTrackStates() {
        int visibleTracks = this.sessionTrackBank.getSizeOfBank();
        for (int t = 0; t < visibleTracks; t++) {
            try {
                boolean solo = this.sessionTrackBank.getItemAt(t).solo().get();
                boolean mute = this.sessionTrackBank.getItemAt(t).mute().get();
                boolean armed = this.sessionTrackBank.getItemAt(t).arm().get();

                // Send a starting snapshot so buttons reflect current state
                this.midiSender.sendTrackSolo(t, solo);
                this.midiSender.sendTrackMute(t, mute);
                this.midiSender.sendTrackArmed(t, armed);
            } catch (Exception e) {
                this.host.println("[sendVisibleTrackStates] track " + t + " read error: " + e.getMessage());
            }
        }
    }

    /**
     * Full resync of everything the observers otherwise send piecemeal: geometry, version and
     * project name, then per row the track data and every clip slot, and finally solo, mute and
     * arm. Each value is read in its own try, so one failing read skips only that message.
     */
    public void resendAllSessionData() {
        this.sendSessionBoxInfo();

        this.midiSender.sendBitwigVersion();
        this.midiSender.sendProjectName(this.application.projectName().get());

        int visibleTracks = this.sessionTrackBank.getSizeOfBank();
        int visibleScenes = this.SESSION_SCENES_NUMBER;

        try {
            visibleScenes = this.sessionTrackBank.sceneBank().getSizeOfBank();
        } catch (Exception ignored) {
        }

        for (int t = 0; t < visibleTracks; t++) {
            try {
                String trackName = this.sessionTrackBank.getItemAt(t).name().get();
                String typeStr = this.sessionTrackBank.getItemAt(t).trackType().get();
                char typeChar = mapTrackType(typeStr);
                this.midiSender.sendTrackName(t, typeChar, trackName);
            } catch (Exception ignored) {
            }

            try {
                float r = this.sessionTrackBank.getItemAt(t).color().red();
                float g = this.sessionTrackBank.getItemAt(t).color().green();
                float b = this.sessionTrackBank.getItemAt(t).color().blue();
                this.midiSender.sendTrackColor(t, (int) (r * 255f), (int) (g * 255f), (int) (b * 255f));
            } catch (Exception ignored) {
            }

            try {
                double volume = this.sessionTrackBank.getItemAt(t).volume().value().get();
                this.midiSender.sendTrackVolume(t, volume);
            } catch (Exception ignored) {
            }

            try {
                double pan = this.sessionTrackBank.getItemAt(t).pan().value().get();
                this.midiSender.sendTrackPan(t, pan);
            } catch (Exception ignored) {
            }

            for (int fx = 0; fx < SESSION_SEND_TRACKS; fx++) {
                try {
                    double sendValue = this.sessionTrackBank.getItemAt(t).sendBank().getItemAt(fx).value().get();
                    this.midiSender.sendTrackFxSend(t, fx, sendValue);
                } catch (Exception ignored) {
                }
            }

            ClipLauncherSlotBank slotBank = this.sessionTrackBank.getItemAt(t).clipLauncherSlotBank();
            for (int s = 0; s < visibleScenes; s++) {
                try {
                    ClipLauncherSlot slot = slotBank.getItemAt(s);

                    String rawName = slot.name().get();
                    String finalName = getClipNameOrDefault(rawName, t, s);
                    this.midiSender.sendClipName(t, s, finalName == null ? "" : finalName);

                    // Clip color and status use (scene, track) order here, as in
                    // sendVisibleClipNames.
                    float cr = slot.color().red(), cg = slot.color().green(), cb = slot.color().blue();
                    this.midiSender.sendClipColor(s, t, (int) (cr * 255f), (int) (cg * 255f), (int) (cb * 255f));

                    int status;
                    if (slot.hasContent().get()) {
                        if (slot.isRecording().get()) status = RECORDING_STATUS;
                        else if (slot.isRecordingQueued().get()) status = QUEUED_RECORDING_STATUS;
                        else if (slot.isPlaybackQueued().get()) status = QUEUED_STATUS;
                        else if (slot.isPlaying().get()) status = PLAY_STATUS;
                        else status = CREATED_STATUS;
                    } else {
                        status = REMOVED_STATUS;
                    }
                    this.midiSender.sendClipStatus(s, t, status);
                } catch (Exception ignored) {
                }
            }
        }

        this.sendVisibleTrackStates();
    }

    /**
     * Forwards straight to MidiSender; no state in this class is cleared.
     */
    public void notifyDawDisconnected() {
        this.midiSender.sendDawDisconnected();
    }
}
