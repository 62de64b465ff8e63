package com.fenvevan.bitwig;

import com.bitwig.extension.controller.api.ControllerHost;
import com.fenvevan.bitwig.session.SessionBox;

/**
 * Class to parse incoming Midi messages.
 * Takes the Midi messages received from the host
 * and executes the according to command in the
 * SessionBox.
 */
public class MidiParser {
    private final ControllerHost host;
    private final SessionBox sessionBox;

    // Public constants for easy reuse
    public final int MIDI_NOTE_ON = 144;
    public final int MIDI_NOTE_OFF = 128;
    public final int MIDI_CONTROL_CHANGE = 176;
    public final int MAX_VELOCITY = 127;

    /** Constructor. */
    public MidiParser(final ControllerHost host, final SessionBox sessionBox) {
        this.host = host;
        this.sessionBox = sessionBox;
    }

    /**
     * Parses a short MIDI message.
     * @param statusByte MIDI status byte.
     * @param data1 First data byte.
     * @param data2 Second data byte.
     */
    public void parseShortMidiMessage(final int statusByte, final int data1, final int data2) {
        // You can access channel with statusByte & 0b00001111
        final int channel = statusByte & 0b00001111;

        // You can access this message type with statusByte & 0b11110000
        final int messageType = statusByte & 0b11110000;

        // Note message: filter by message type
        final int note = data1;
        // For CC messages these hold the controller number and the controller value.
        final int velocity = data2;

        // messageType has the channel bits cleared, so every Note On from 0x90 to 0x9F equals 144
        // here.
        if (messageType == MIDI_NOTE_ON || messageType == MIDI_NOTE_OFF) { // Received a Note message
            parseNoteMessages(channel, note, velocity, messageType);
        } else if (messageType == MIDI_CONTROL_CHANGE) { // It's a CC message
            parseCCMessages(channel, note, velocity);
        } else {
            host.println("Unhandled MIDI message.");
        }
    }

    /**
     * Parses a Note message.
     */
    private void parseNoteMessages(final int channel, final int note, final int velocity, final int messageType) {
        // Channel 3 notes 3 to 6 are matched here before the clip map, device bank, transport and
        // device navigation branches, so these notes always move the session box. Message type is
        // not checked, so a Note Off at velocity 127 also moves it.
        if (channel == 3 && note >= 3 && note <= 6) {
            onMidiMoveSession(note, velocity);
        } else if (isClipNoteMapped(note, channel)) {
            // Mapped clip notes that arrive as Note Off or as Note On with velocity 0 are only
            // logged.
            if (messageType == MIDI_NOTE_ON && velocity > 0) {
                onMidiClipTriggerMapped(note, velocity, channel);
            } else {
                host.println("Clip note received but not NoteOn/velocity>0: note=" + note + " ch=" + channel + " vel=" + velocity);
            }
        } else if (channel == 2) {
            onMidiSceneTrigger(note, velocity);
        } else if (channel == 1 && note >= MidiMap.TRACKMUTE[0] && note <= MidiMap.TRACKREC[15]) {
            // A Note On with velocity 0 counts as true here, not as an off.
            boolean value = messageType == MIDI_NOTE_ON;
            if (note >= MidiMap.TRACKSOLO[0] && note <= MidiMap.TRACKSOLO[15]) {
                int trackIndex = note - MidiMap.TRACKSOLO[0];
                // A Note On at velocity 127 toggles. Other Note On velocities set the state on,
                // and Note Off sets it off. The same rule applies to mute and arm below.
                if (messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
                    sessionBox.toggleTrackSolo(trackIndex);
                } else {
                    sessionBox.setTrackSolo(trackIndex, value);
                }
            } else if (note >= MidiMap.TRACKMUTE[0] && note <= MidiMap.TRACKMUTE[15]) {
                int trackIndex = note - MidiMap.TRACKMUTE[0];
                if (messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
                    sessionBox.toggleTrackMute(trackIndex);
                } else {
                    sessionBox.setTrackMute(trackIndex, value);
                }
            } else if (note >= MidiMap.TRACKREC[0] && note <= MidiMap.TRACKREC[15]) {
                int trackIndex = note - MidiMap.TRACKREC[0];
                if (messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
                    sessionBox.toggleTrackArmed(trackIndex);
                } else {
                    sessionBox.setTrackArmed(trackIndex, value);
                }
            }
        } else if (channel == 4 && note >= MidiMap.TRACKSEL[0] && note <= MidiMap.TRACKSEL[15]) {
            // Note Off and velocity 0 Note On are ignored, so the selection only changes on press.
            if (messageType == MIDI_NOTE_ON && velocity > 0) {
                // Map note to absolute track index using MidiMap.TRACKSEL
                if (note >= MidiMap.TRACKSEL[0] && note <= MidiMap.TRACKSEL[MidiMap.TRACKSEL.length - 1]) {
                    int trackIndex = note - MidiMap.TRACKSEL[0];
                    sessionBox.setSelectedTrack(trackIndex);
                } else {
                    host.println("Unhandled track selection note: " + note);
                }
            }
        } else if (channel == 3 && note >= MidiMap.DEVICEBANK[0] && note <= MidiMap.DEVICEBANK[MidiMap.DEVICEBANK.length - 1]) {
            // The index is relative to the first DEVICEBANK note. Notes 3 to 6 on this channel
            // never get here.
            int deviceIndex = note - MidiMap.DEVICEBANK[0];
            sessionBox.setSelectedParameterBank(deviceIndex);
        } else if (channel == 6 && note >= MidiMap.TRACKSTOP[0] && note <= MidiMap.TRACKSTOP[15]) {
            // Only a press stops the track, and releases are ignored.
            if (messageType == MIDI_NOTE_ON && velocity > 0) {
                int trackIndex = note - MidiMap.TRACKSTOP[0];
                sessionBox.stopTrack(trackIndex);
            } 
        } else if (channel == 3 && messageType == MIDI_NOTE_ON && velocity > 0 && note != 16 && note != 17) {
            // Notes 16 and 17 are excluded so they reach the device navigation branch below. Notes
            // not listed in the switch are only logged.
            host.println("Global Transport command received: note=" + note + " vel=" + velocity);

            switch (note) {
                case 0: // Play
                    sessionBox.getTransport().togglePlay();
                    break;
                case 1: // Stop
                    sessionBox.getTransport().stop();
                    break;
                case 2: // Record
                    sessionBox.getTransport().record();
                    break;
                case 9: // Undo
                    sessionBox.undo();
                    break;
                case 10: // Redo
                    sessionBox.redo();
                    break;
                case 11: // Clip Launcher Overdub
                    sessionBox.toggleClipLauncherOverdub();
                    break;
            }
        } else if (channel == 3) {
            // Device navigation: previous/next plugin
            if (note == 16 && messageType == MIDI_NOTE_ON && velocity > 0) {
                // The direction is passed as the string "prev" or "next".
                sessionBox.moveSelectedPluginToNextPrev("prev");
            } else if (note == 17 && messageType == MIDI_NOTE_ON && velocity > 0) {
                sessionBox.moveSelectedPluginToNextPrev("next");
            } else {
                host.println("Unhandled device navigation note: " + note);
            }
        } else if (channel == 15 && messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
            // The full resend is only requested by a Note On at velocity 127 on channel 15.
            sessionBox.resendAllSessionData();
        }else {
            host.println("Unhandled Note message.");
        }
    }

    /**
     * Parses a Control Change (CC) MIDI message.
     */
    private void parseCCMessages(final int channel, final int note, final int velocity) {
    if (channel == 11 && (note == 20 || note == 21 || note == 22)) {
            // BPM setting via three CCs, each covering a block of 128 values (CC20 = block 0, CC21 = block 1, CC22 = block 2)
            final int ccValue = velocity & 0x7F;
            final int blockIndex = note - 20; // 0..2
            // Three CCs extend the 0..127 range to 0..383. For example, CC21 with value 10 gives 1
            // * 128 + 10 = 138, which is 168 BPM.
            final int tempoRaw = blockIndex * 128 + ccValue;
            final int bpm = tempoRaw + 30; // offset so min is 30
            // Raw values above 220 exceed 250 BPM and clamp. Every CC22 value gives at least 256 +
            // 30 = 286, so CC22 always sets 250.
            final int clamped = Math.max(30, Math.min(250, bpm));
            sessionBox.setTempo(clamped);
            return;
        } else if (channel == 0 && note == 16) {
            // Master volume CC
            final double volume = velocity / 127.0;
            // CC 16 on channel 0 is tested before the track volume range, so it always goes to the
            // master. For example, value 64 gives about 0.504.
            sessionBox.setMasterVolume(volume);
            return;
        } else if (channel == 0 && (note >= MidiMap.TRACKVOL[0] && note <= MidiMap.TRACKVOL[15])) {
            // Track Volume CC
            final int trackIndex = note - MidiMap.TRACKVOL[0];
            final double volume = velocity / 127.0;
            sessionBox.setTrackVolume(trackIndex, volume);
        } else if (channel == 1) { // Track Pan CC
            if ((note >= MidiMap.TRACKPAN[0] && note <= MidiMap.TRACKPAN[15])) {
                final int trackIndex = note - MidiMap.TRACKPAN[0];
                final double pan = velocity / 127.0;
                sessionBox.setTrackPan(trackIndex, pan);
            }
        } else if (channel == 2) { // FX SEND CC
            if ((note >= MidiMap.TRACKSENDA[0] && note <= MidiMap.TRACKSENDD[15])) {
                // Dynamically find the track index and FX index
                int trackIndex = -1;
                int fxIndex = -1;

                if (note >= MidiMap.TRACKSENDA[0] && note <= MidiMap.TRACKSENDA[15]) {
                    trackIndex = note - MidiMap.TRACKSENDA[0];
                    fxIndex = 0; // FX Send A
                } else if (note >= MidiMap.TRACKSENDB[0] && note <= MidiMap.TRACKSENDB[15]) {
                    trackIndex = note - MidiMap.TRACKSENDB[0];
                    fxIndex = 1; // FX Send B
                } else if (note >= MidiMap.TRACKSENDC[0] && note <= MidiMap.TRACKSENDC[15]) {
                    trackIndex = note - MidiMap.TRACKSENDC[0];
                    fxIndex = 2; // FX Send C
                } else if (note >= MidiMap.TRACKSENDD[0] && note <= MidiMap.TRACKSENDD[15]) {
                    trackIndex = note - MidiMap.TRACKSENDD[0];
                    fxIndex = 3; // FX Send D
                }

                // Ensure valid indices and forward to SessionBox
                if (trackIndex != -1 && fxIndex != -1) {
                    // Notes that fall between the send ranges pass the outer check but leave both
                    // indices at -1, so they are dropped here.
                    final double sendValue = velocity / 127.0; // normalized
                    sessionBox.setTrackFxSend(trackIndex, fxIndex, sendValue); // pass normalized value directly
                }
            }
        } else if (channel == 3) { // Parameter control CC
            if (note >= MidiMap.PARAMCONTROL[0] && note <= MidiMap.PARAMCONTROL[MidiMap.PARAMCONTROL.length - 1]) {
                int parameterIndex = note - MidiMap.PARAMCONTROL[0];
                double value = velocity / 127.0;
                sessionBox.setSelectedPluginValue(parameterIndex, value);
            }
        } else { // Not implemented
            host.println("Unhandled CC message.");
        }
    }

    /**
     * Parses a SysEx MIDI message.
     * @param data SysEx data as a string.
     */
    public void parseSysexMessage(final String data) {
        host.println("Parsing SysEx: " + data);
    }

    /**
     * Moves the session box based on the received note.
     */
    private void onMidiMoveSession(final int note, final int velocity) {
        // Only velocity 127 moves the box, and other velocities are silently ignored.
        if (velocity == MAX_VELOCITY) {
            switch (note) {
                case 3:
                    sessionBox.moveSessionBox("left");
                    break;
                case 4:
                    sessionBox.moveSessionBox("right");
                    break;
                case 5:
                    sessionBox.moveSessionBox("up");
                    break;
                case 6:
                    sessionBox.moveSessionBox("down");
                    break;
                default:
                    host.println("Unhandled session movement note: " + note);
            }
        }
    }


    /** Helper to check if a note is mapped in MidiMap.CLIPNOTEMAP (verifies both note and channel). */
    private boolean isClipNoteMapped(final int note, final int channel) {
        // The outer index of CLIPNOTEMAP is the scene and the inner index is the track.
        // CLIPNOTEMAP_CH is read with the same indices.
        final int scenes = MidiMap.CLIPNOTEMAP.length;
        for (int s = 0; s < scenes; s++) {
            final int tracks = MidiMap.CLIPNOTEMAP[s].length;
            for (int t = 0; t < tracks; t++) {
                try {
                    // If CLIPNOTEMAP_CH has a shorter row, the exception skips that cell instead
                    // of aborting the search.
                    if (MidiMap.CLIPNOTEMAP[s][t] == note && MidiMap.CLIPNOTEMAP_CH[s][t] == channel) return true;
                } catch (final Exception e) {
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * Handles mapped clip triggers by looking up note/channel in MidiMap and triggering the corresponding clip in SessionBox.
     * Velocity 127 triggers the clip, velocity 125 deletes it.
     */
    private void onMidiClipTriggerMapped(final int note, final int velocity, final int channel) {
        host.println("Receive Clip Index (mapped): " + note + " on channel " + channel + " vel=" + velocity);
        final int scenes = MidiMap.CLIPNOTEMAP.length;
        for (int s = 0; s < scenes; s++) {
            final int tracks = MidiMap.CLIPNOTEMAP[s].length;
            for (int t = 0; t < tracks; t++) {
                try {
                    if (MidiMap.CLIPNOTEMAP[s][t] == note && MidiMap.CLIPNOTEMAP_CH[s][t] == channel) {
                        // Velocity 127 launches the clip and velocity 125 deletes it. The first
                        // matching cell wins, because the method returns after it.
                        if (velocity == MAX_VELOCITY) {
                            // The arguments are in track, scene order, the reverse of the loop
                            // nesting.
                            sessionBox.triggerClip(t, s);
                        } else if (velocity == 125) {
                            sessionBox.deleteClip(t, s);
                        } else {
                            host.println("Unhandled velocity for clip trigger: " + velocity);
                        }
                        return;
                    }
                } catch (final Exception e) {
                    // guard against malformed maps
                    continue;
                }
            }
        }
        host.println("No clip mapping found for note=" + note + " ch=" + channel);
    }

    private void onMidiSceneTrigger(final int note, final int velocity) {
        // MIDI NoteOn received for scene trigger
        if (velocity == MAX_VELOCITY) {
            // The note number is passed directly as the scene index.
            sessionBox.triggerScene(note);
        } else { // Any other velocity is ignored
            host.println("Note Off received for scene trigger, ignoring.");
        }
    }
    
}
