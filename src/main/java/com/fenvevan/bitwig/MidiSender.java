package com.fenvevan.bitwig;

import com.bitwig.extension.controller.api.ControllerHost;

/**
 * Class to send Midi messages
 */
public class MidiSender {

    private final ControllerHost host;
    private final int[] SYSEX_HEADER = {0xF0, 0x7D};
    private final int SYSEX_FOOTER = 0xF7;

     /** Constructor. */
    public MidiSender (final ControllerHost host) {
        this.host = host;
    }

    /** Sends clip status based on mapping from MidiMap.
     * @param clip Relative clip position (index).
     * @param track Relative track position (index).
     * @param status Status of the clip (0-127).
     */
    public void sendClipStatus(final int clip, final int track, int status) {
        // clip/track are indices into the visible session box (0..count-1)
        if (clip < 0 || clip >= MidiMap.CLIPNOTEMAP.length) {
            host.println("Invalid scene index: " + clip);
            return;
        }
        if (track < 0 || track >= MidiMap.CLIPNOTEMAP[0].length) {
            host.println("Invalid track index: " + track);
            return;
        }

        // Validate and clamp status/velocity between 0..127
        if (status < 0 || status > 127) {
            host.println("Invalid clip velocity/status: " + status + " \u2014 clamping to valid range");
            status = Math.max(0, Math.min(127, status));
        }

        // Lookup MIDI note and channel from MidiMap
        int note = MidiMap.CLIPNOTEMAP[clip][track];
        int channel = MidiMap.CLIPNOTEMAP_CH[clip][track];

        // Validate note/channel range too
        note = Math.max(0, Math.min(127, note));
        channel = channel & 0x0F;

    // MIDI NoteOn for channel (0x90) + channel
    int statusByte = 0x90 | channel;

        // Send Playing or Stopped (velocity follows status)
        host.getMidiOutPort(0).sendMidi(statusByte, note, status);
    }

    /**
     * Sends the color of the clip to Bitfocus Companion.
     * @param clip Relative clip position (index).
     * @param track Relative track position (index).
     * @param r Red value (0-255).
     * @param g Green value (0-255).
     * @param b Blue value (0-255).
     */
    public void sendClipColor(final int clip, final int track, final int r, final int g, final int b) {
        // Format message: "clpclr\trackIndex\clipIndex\r\g\b"
        final String formattedColor = "clpclr\\" + track + "\\" + clip + "\\" + r + "\\" + g + "\\" + b;
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formattedColor);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /**
     * Sends the name of the clip to Bitfocus Companion.
     * @param relTrack Relative track position (index).
     * @param relScene Relative scene position (index).
     * @param name Name of the clip.
     */
    public void sendClipName(final int relTrack, final int relScene, final String name) {
        if (relTrack < 0 || relScene < 0) {
            return;
        }

        // formatted as clp\\<relTrack>\\<relScene>\\<name>
        final String formatted = "clp\\" + relTrack + "\\" + relScene + "\\" + name;

        final byte[] sysexMessage = encodeStringToSysex(formatted);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /**
     * Sends the name of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param trackType Type of the track.
     * @param name Name of the track.
     */
    public void sendTrackName(final int track, final char trackType, final String name) {
        // Format message: "trk\trackIndex\trackType\trackName"
        final String formattedName = "trk\\" + track + "\\" + trackType + "\\" + name;
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formattedName);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /**
     * Sends the color of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param r Red value (0-255).
     * @param g Green value (0-255).
     * @param b Blue value (0-255).
     */
    public void sendTrackColor(final int track, final int r, final int g, final int b) {
        // Format message: "trkclr\trackIndex\r\g\b"
        final String formattedColor = "trkclr\\" + track + "\\" + r + "\\" + g + "\\" + b;
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formattedColor);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /**
     * Sends the project name to Bitfocus Companion.
     * @param name Name of the project.
     */
    public void sendProjectName(final String name) {
        // Format message: "prj\name"
        final String formattedName = "prj\\" + name;
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formattedName);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }
    
    /**
     * Sends the version of the Bitwig host to Bitfocus Companion.
     * This can be used to identify the host version in the Companion interface.
     */
    public void sendBitwigVersion() {
        // Get Bitwig host version
        final String bitwigVersion = host.getHostVersion();
        // Format message: "daw\Bitwig <version>"
        final String formattedVersion = "daw\\Bitwig " + bitwigVersion;
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formattedVersion);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /** Sends a disconnected message through SysEx. */
    public void sendDawDisconnected() {
        // Format message: "daw\Disconnected"
        final String formatted = "daw\\Disconnected";
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formatted);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }


    /**
     * Sends the volume of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param volume Volume of the track (0.0 to 1.0).
     */
    public void sendTrackVolume(final int track, final double volume) {
        final int note = MidiMap.TRACKVOL[track];
        final int channel = 0; // Channel for track volume
        final int status = 0xB0 | (channel & 0x0F);
        // Send MIDI CC message
        final int value = (int) (volume * 127.0); // Scale volume to 0-127
        host.getMidiOutPort(0).sendMidi(status, note, value);
    }

     /**
     * Sends the pan of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param pan Pan of the track (0.0 to 1.0).
     */
    public void sendTrackPan(final int track, final double pan) {
        final int note = MidiMap.TRACKPAN[track];
        final int channel = 1; // Channel for track pan
        final int status = 0xB0 | (channel & 0x0F);
        // Send MIDI CC message
        final int value = (int) (pan * 127.0); // Scale pan to 0-127
        host.getMidiOutPort(0).sendMidi(status, note, value);
    }

    /**
     * Sends the fx send of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param fxIndex Index of the FX (0 to 3).
     * @param sendValue Value of the FX send (0.0 to 1.0).
     */
    public void sendTrackFxSend(final int track, final int fxIndex, final double sendValue) {
        int[] sendArray;

        switch (fxIndex) {
            case 0:
                sendArray = MidiMap.TRACKSENDA;
                break;
            case 1:
                sendArray = MidiMap.TRACKSENDB;
                break;
            case 2:
                sendArray = MidiMap.TRACKSENDC;
                break;
            case 3:
                sendArray = MidiMap.TRACKSENDD;
                break;
            default:
                host.println("Invalid FX index: " + fxIndex);
                return;
        }
        
        // Ensure the track index is valid
        if (track < 0 || track >= sendArray.length) {
            host.println("Invalid track index: " + track);
            return;
        }
        final int note = sendArray[track];

        final int channel = 2; // Channel for track fx send
        final int status = 0xB0 | (channel & 0x0F);
        
        // Send MIDI CC message
        final int value = (int) (sendValue * 127.0); // Scale value to 0-127
        host.getMidiOutPort(0).sendMidi(status, note, value);
    }

    /**
     * Sends the volume of the master track to Bitfocus Companion.
     * @param volume Volume of the master track (0.0 to 1.0).
     */
    public void sendMasterVolume(final double volume) {
        final int note = 16;
        final int channel = 0; // Channel for master volume
        final int status = 0xB0 | (channel & 0x0F);
        
        // Send MIDI CC message
        final int value = (int) (volume * 127.0); // Scale volume to 0-127
        host.getMidiOutPort(0).sendMidi(status, note, value);
    }

    /**
     * Sends the solo state of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param solo Solo state of the track (true/false).
     */
    public void sendTrackSolo(final int track, final boolean solo) {
        final int note = MidiMap.TRACKSOLO[track];
        final int channel = 1; // Channel for track solo
        final int status = 0x90 | (channel & 0x0F);
        
        // Send MIDI NoteOn message
        final int velocity = solo ? 127 : 0; // Velocity for solo state
        host.getMidiOutPort(0).sendMidi(status, note, velocity);
    }

    /**
     * Sends the mute state of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param mute Mute state of the track (true/false).
     */
    public void sendTrackMute(final int track, final boolean mute) {
        final int note = MidiMap.TRACKMUTE[track];
        final int channel = 1; // Channel for track mute
        final int status = 0x90 | (channel & 0x0F);
        
        // Send MIDI NoteOn message
        final int velocity = mute ? 127 : 0; // Velocity for mute state
        host.getMidiOutPort(0).sendMidi(status, note, velocity);
    }

    /**
     * Sends the armed state of the track to Bitfocus Companion.
     * @param track Relative track position (index).
     * @param armed Armed state of the track (true/false).
     */
    public void sendTrackArmed(final int track, final boolean armed) {
        final int note = MidiMap.TRACKREC[track];
        final int channel = 1; // Channel for track armed
        final int status = 0x90 | (channel & 0x0F);
        
        // Send MIDI NoteOn message
        final int velocity = armed ? 127 : 0; // Velocity for armed state
        host.getMidiOutPort(0).sendMidi(status, note, velocity);
    }

    /**
     * Sends the selected track index to Bitfocus Companion.
     * @param trackIndex Index of the selected track.
     */
    public void sendSelectedTrackIndex(final int trackIndex) {
        if (trackIndex < 0 || trackIndex >= MidiMap.TRACKSEL.length) {
            host.println("Invalid track index: " + trackIndex);
            return;
        }
        final int note = MidiMap.TRACKSEL[trackIndex];
        final int channel = 4; // Channel for selected track index
        final int status = 0x90 | (channel & 0x0F);
        final int velocity = 127;
        // Send MIDI NoteOn message
        host.getMidiOutPort(0).sendMidi(status, note, velocity);
    }

    /**
     * Sends a note-on message on channel 4 for the provided relative index,
     * mapped through MidiMap.TRACKSEL when in range.
     * Used when sending selected track index relative to mixer position.
     * @param relativeIndex Index relative to mixer box (0..)
     */
    public void sendSelectedTrackIndexRelative(final int relativeIndex) {
        final int channel = 4; // Same channel used for selected track
        final int status = 0x90 | (channel & 0x0F);
        final int velocity = 127;
        // Map relative index to MidiMap.TRACKSEL note if possible
        int noteToSend = Math.max(0, Math.min(127, relativeIndex));
        try {
            if (relativeIndex >= 0 && relativeIndex < MidiMap.TRACKSEL.length) {
                noteToSend = MidiMap.TRACKSEL[relativeIndex];
            } else {
                host.println("Relative index out of TRACKSEL range, sending raw note=" + noteToSend);
            }
        } catch (final Exception e) {
            host.println("Failed to map relative index to TRACKSEL: " + e.getMessage() + "; sending raw note=" + noteToSend);
        }
        host.getMidiOutPort(0).sendMidi(status, noteToSend, velocity);
    }

    /**
     * Validates the selected track index; the name itself is not sent.
     * @param trackIndex Index of the selected track.
     * @param trackName Name of the track.
     */
    public void sendSelectedTrackName(final int trackIndex, final String trackName) {
        if (trackIndex < 0 || trackIndex >= MidiMap.TRACKSEL.length) {
            host.println("Invalid track index: " + trackIndex);
            return;
        }
    }

    /**
     * Sends the name of the selected plugin to Bitfocus Companion.
     * @param pluginIndex Index of the selected plugin.
     * @param pluginName Name of the plugin.
     */
    public void sendSelectedPluginName(final int pluginIndex, final String pluginName) {
        // Format message: "plgslct\pluginIndex\pluginName"
        if (pluginIndex < 0) {
            host.println("Invalid plugin index: " + pluginIndex);
            return;
        }
        final String formattedName = "plgslct\\" + pluginIndex + "\\" + pluginName;
        final byte[] sysexMessage = encodeStringToSysex(formattedName);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /**
     * Sends the name of the plugin to Bitfocus Companion.
     * @param pluginIndex Index of the plugin.
     * @param pluginName Name of the plugin.
     */
    public void sendPluginInfo(final int pluginIndex, final String pluginName) {
        // Format message: "plg\pluginIndex\pluginName"
        final String formattedInfo = "plg\\" + pluginIndex + "\\" + pluginName;
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formattedInfo);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /**
     * Sends the name of the plugin parameter to Bitfocus Companion.
     * This method can be used to send information about a specific parameter of a plugin.
     * @param pluginIndex Index of the plugin.
     * @param parameterIndex Index of the parameter.
     * @param parameterName Name of the parameter.
     */
    public void sendPluginParameterInfo(final int pluginIndex, final int parameterIndex, final String parameterName) {
        // Format message: "plgprmtr\pluginIndex\parameterIndex\parameterName"
        if (pluginIndex < 0) {
            host.println("Invalid plugin index: " + pluginIndex);
            return;
        }
        if (parameterIndex < 0) {
            host.println("Invalid parameter index: " + parameterIndex);
            return;
        }
        final String formattedInfo = "plgprmtr\\" + pluginIndex + "\\" + parameterIndex + "\\" + parameterName;
        // Convert to byte array and send via Sysex
        final byte[] sysexMessage = encodeStringToSysex(formattedInfo);
        host.getMidiOutPort(0).sendSysex(sysexMessage);
    }

    /**
     * Sends the value of a plugin parameter to Bitfocus Companion.
     * @param parameterIndex Index of the parameter.
     * @param parameterValue Value of the parameter (0.0 to 1.0).
     */
    public void sendPluginParameterValue(final int parameterIndex, final double parameterValue) {
        if (parameterIndex < 0) {
            host.println("Invalid parameter index: " + parameterIndex);
            return;
        }
        final int note = parameterIndex;
        final int channel = 3; // Channel for plugin parameter value
        final int status = 0xB0 | (channel & 0x0F);
        
        // Send MIDI CC message
        final int value = (int) (parameterValue * 127.0); // Scale value to 0-127
        host.getMidiOutPort(0).sendMidi(status, note, value);
    }
    
    /**
     * Sends the session box dimensions as NoteOn messages on channel index 15,
     * so companion gets the layout of the session view.
     */
    public void sendSessionBoxInfo(final int totalVisibleTracks, final int visibleReturnTracks,final int visibleScenes, final int totalSends) {
        final int channel = 15;
        host.getMidiOutPort(0).sendMidi(0x90 | channel, 0, totalVisibleTracks);
        host.getMidiOutPort(0).sendMidi(0x90 | channel, 1, visibleReturnTracks);
        host.getMidiOutPort(0).sendMidi(0x90 | channel, 2, visibleScenes);
        host.getMidiOutPort(0).sendMidi(0x90 | channel, 3, totalSends);
    }

    /** Encodes a string to a byte array.
     * @param input The string to encode.
     * @return The byte array representation of the string.
     */
    public byte[] encodeStringToSysex(final String input) {
        // Allocate array with space for header (2), chars, null padding, footer (1)
        final int totalSize = SYSEX_HEADER.length + input.length() + 1 + 1;
        final byte[] sysexMessage = new byte[totalSize];
        int index = 0;
        // Step 1: Add header bytes
        for (final int headerByte : SYSEX_HEADER) {
            sysexMessage[index++] = (byte) headerByte;
        }
        // Step 2: Add string characters as bytes
        for (final char c : input.toCharArray()) {
            sysexMessage[index++] = (byte) (c & 0x7F); // Ensure 7-bit value
        }
        // Step 3: Add null padding byte
        sysexMessage[index++] = 0;
        // Step 4: Add footer byte
        sysexMessage[index] = (byte) SYSEX_FOOTER;
        return sysexMessage;
    }

    // Transport status messages (Play, Stop, Record, Overdub)
    public void sendTransportPlay(final boolean play) {
        final int status = 0x93; // NoteOn channel 3
        final int velocity = play ? 127 : 0;
        host.getMidiOutPort(0).sendMidi(status, 0, velocity);
    }

    public void sendTransportStop(final boolean stop) {
        final int status = 0x93; // NoteOn channel 3
        final int velocity = stop ? 127 : 0;
        host.getMidiOutPort(0).sendMidi(status, 1, velocity);
    }

    public void sendTransportRecord(final boolean record) {
        final int status = 0x93; // NoteOn channel 3
        final int velocity = record ? 127 : 0;
        host.getMidiOutPort(0).sendMidi(status, 2, velocity);
    }

    public void sendClipLauncherOverdub(final boolean overdub) {
        final int status = 0x93; // NoteOn channel 3
        final int velocity = overdub ? 127 : 0;
        host.getMidiOutPort(0).sendMidi(status, 11, velocity);
    }
    
}
