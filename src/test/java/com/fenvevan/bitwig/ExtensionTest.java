/*
 * Drives the whole extension through BitwigStudio.run and checks what it prints. Each test types
 * lines that are either hex MIDI bytes from Companion or "name value" changes on the Bitwig side,
 * then compares the transcript with expected lines. Every run loads the definition, calls init,
 * feeds the lines one at a time with a flush and the scheduled tasks after each, and ends with
 * exit, so start-up and shut-down output is in every transcript. The shared set-up S goes first
 * where a job needs 18 tracks, names or the Groove clip. The later tests pin the rules behind the
 * jobs: where the note parser stops, the ends of the clip note map, the session box limits, clip
 * naming and status fallback, and the seven-bit text of SysEx.
 */
package com.fenvevan.bitwig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bitwig.BitwigStudio;
import com.bitwig.extension.api.PlatformType;
import com.bitwig.extension.controller.AutoDetectionMidiPortNamesList;
import com.elvinor.FenvevanExtensionExtensionDefinition;
import com.fenvevan.bitwig.session.ClipInfo;
import com.fenvevan.bitwig.session.TrackInfo;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The jobs of ../shared/JOBS.md, each run as the stand-in Bitwig Studio runs the extension:
 * lines typed in, then what it sends back and what changes. Then the rules the jobs rest on.
 */
class ExtensionTest {
    /** Common set-up (S): 18 tracks, 8 scenes, tracks Drums and Bass, clip Groove on track 1, scene 2. */
    private static final String S = "track.itemCount 18\nscene.itemCount 8\ntrack.0.name Drums\ntrack.1.name Bass\n"
            + "track.1.clip.2.hasContent true\ntrack.1.clip.2.name Groove";

    /** Runs the extension in the stand-in Bitwig Studio on these lines and returns what it printed. */
    private static String run(final String... lines) throws Exception {
        // The autoflushing PrintStream writes into memory, and joining with "\n" lets the reader
        // hand each typed line to the host separately; run() with no lines still prints the
        // header, start-up and exit output.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitwigStudio.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true));
        return out.toString();
    }

    /** Asserts that these whole lines were printed in this order, others may stand between them. */
    private static void assertOut(final String output, final String... lines) {
        // The leading newline lets the first printed line match "\n" + line + "\n" like any other,
        // so a line only matches whole and never as part of a longer one.
        final String text = "\n" + output;
        int from = 0;
        for (final String line : lines) {
            final int at = text.indexOf("\n" + line + "\n", from);
            assertTrue(at >= 0, "no line \"" + line + "\" after:\n" + text.substring(from, Math.min(text.length(), from + 300)));
            // at points to the newline before the match, so from lands on its closing newline,
            // which opens the next search: for "\nA\nB\n" line A is found at 0, from becomes 2 and
            // B is found at 2, so expected lines may follow each other directly.
            from = at + line.length() + 1;
        }
    }

    /** The line by which the extension sends this text as SysEx. */
    private static String sx(final String text) {
        // Each char is written as upper-case hex of its full code, then 00 and F7 close the
        // message: sx("prj\\") gives "OUT F0 7D 70 72 6A 5C 00 F7".
        final StringBuilder line = new StringBuilder("OUT F0 7D");
        for (final char c : text.toCharArray()) {
            line.append(String.format(" %02X", (int) c));
        }
        return line.append(" 00 F7").toString();
    }

    @Test
    void job01FindsTheDefinitionThroughTheServicesFile() throws Exception {
        // The header joins the name, author, vendor, model, version and API version of the first
        // definition the ServiceLoader finds.
        assertOut(run(), "Fenvevan by Fenvevan-instruments: Fenvevan-instruments Fenvevan, version 1.1.1, API 19",
                "MIDI in ports: 1, MIDI out ports: 1");
    }

    @Test
    void job02ListsThePortNamesOfEachPlatform() {
        final Map<PlatformType, String> expected = Map.of(
                PlatformType.LINUX, "[[Fenvevan MIDI Out 2] / [Fenvevan MIDI In 2], [Fenvevan MIDI 2] / [Fenvevan MIDI 2]]",
                PlatformType.WINDOWS, "[[MIDIIN2 (Fenvevan)] / [MIDIOUT2 (Fenvevan)]]",
                PlatformType.MAC, "[[Fenvevan MIDI Out 2] / [Fenvevan MIDI In 2]]");
        // A fresh list for each platform keeps one platform's names from adding to another's, and
        // the platform name labels a failure; Linux is expected to list two in/out pairs.
        expected.forEach((platform, names) -> {
            final AutoDetectionMidiPortNamesList list = new AutoDetectionMidiPortNamesList();
            new FenvevanExtensionExtensionDefinition().listAutoDetectionMidiPortNames(list, platform);
            assertEquals(names, list.getNames().toString(), platform.name());
        });
    }

    @Test
    void job03HoldsTheHelpFileAsAPdf() throws Exception {
        final String path = new FenvevanExtensionExtensionDefinition().getHelpFilePath();
        // The leading slash looks the path up from the classpath root, and every PDF starts with
        // the five ASCII bytes %PDF-.
        try (InputStream pdf = FenvevanExtensionExtensionDefinition.class.getResourceAsStream("/" + path)) {
            assertEquals("%PDF-", new String(pdf.readNBytes(5), StandardCharsets.US_ASCII));
        }
    }

    @Test
    void job04StartSendsVersionSessionBoxAndTrackStatesThenEverythingAgain() throws Exception {
        // Read against MidiMap, 9F notes 00 and 02 carry the visible track and scene counts (16
        // and 13 with nothing typed), and 91 10, 00, 20 and 2F are the solo and mute of track 0
        // and the arm of tracks 0 and 15; the whole state must appear again after "Fenvevan
        // Initialized".
        assertOut(run(), sx("daw\\Bitwig stand-in"), "OUT 9F 00 10", "OUT 9F 01 00", "OUT 9F 02 0D", "OUT 9F 03 00",
                "OUT 91 10 00", "OUT 91 00 00", "OUT 91 20 00", "OUT 91 2F 00", "popup: Fenvevan Connected",
                "Fenvevan Initialized", "OUT 9F 00 10", sx("daw\\Bitwig stand-in"), sx("prj\\"), "OUT 91 2F 00");
    }

    @Test
    void job05StopSaysDisconnected() throws Exception {
        // exit() is the last call of run, so the popup and the Disconnected SysEx must be the very
        // last lines, which endsWith checks and assertOut cannot.
        assertTrue(run().endsWith("popup: Fenvevan Disconnected\n" + sx("daw\\Disconnected") + "\n"));
    }

    @Test
    void job06LaunchesClipsOnChannelsZeroAndFive() throws Exception {
        // Note 0x21 on channel 0 is i = 33 = 16 * 2 + 1, scene 2 of track 1, the Groove clip; note
        // 0x13 on channel 5 is i = 19 + 128 = 147 = 16 * 9 + 3, scene 9 of track 3, which gets
        // content first.
        assertOut(run(S, "90 21 7F", "track.3.clip.9.hasContent true", "95 13 7F"),
                "track.1.clip.2.isPlaying = true", "OUT 90 21 7F", "track.3.clip.9.isPlaying = true", "OUT 95 13 7F");
    }

    @Test
    void job07DeletesClipsAndIgnoresOtherVelocities() throws Exception {
        // Velocity 0x7D deletes the clip, whose status turns 04 and whose name goes out empty as
        // clp\track\scene\; velocity 0x40 and a note off on a clip note are only logged.
        assertOut(run(S, "90 21 7D", "90 21 40", "80 21 00"), "track.1.clip.2.hasContent = false", "OUT 90 21 04",
                sx("clp\\1\\2\\"), "Unhandled velocity for clip trigger: 64",
                "Clip note received but not NoteOn/velocity>0: note=33 ch=0 vel=0");
    }

    @Test
    void job08LaunchesScenes() throws Exception {
        // Channel 2 note 2 launches scene 2, which holds only Groove; a second press with velocity
        // 0x40 is logged and launches nothing.
        assertOut(run(S, "92 02 7F", "92 02 40"), "track.1.clip.2.isPlaying = true", "OUT 90 21 7F",
                "Note Off received for scene trigger, ignoring.");
    }

    @Test
    void job09MovesTheSessionBox() throws Exception {
        // Channel 3 note 6 moves the box one track on per press, note 4 one scene on and note 5
        // one track back; after each move the visible counts go out again, 18 - 3 = 15 tracks and
        // 8 - 1 = 7 scenes.
        assertOut(run(S, "93 06 7F", "93 06 7F", "93 06 7F", "93 04 7F", "93 05 7F"), "track.scrollPosition = 3",
                "OUT 9F 00 0F", "scene.scrollPosition = 1", "OUT 9F 02 07", "track.scrollPosition = 2");
    }

    @Test
    void job10TogglesAndSetsMuteSoloArm() throws Exception {
        // Velocity 127 toggles the mute of track 0 on, then off, while velocity 0x40 sets arm on
        // and the note off clears it; note 0x12 = 18 is the solo of track 18 - 16 = 2 and 0x23 =
        // 35 the arm of track 35 - 32 = 3.
        assertOut(run("91 00 7F", "91 00 7F", "91 12 7F", "91 23 40", "81 23 00"),
                "track.0.mute = true", "OUT 91 00 7F", "track.0.mute = false", "OUT 91 00 00",
                "track.2.solo = true", "OUT 91 12 7F", "track.3.arm = true", "OUT 91 23 7F",
                "track.3.arm = false", "OUT 91 23 00");
    }

    @Test
    void job11SelectsTracks() throws Exception {
        // Note 1 on channel 4 selects track 1 and moves the cursor, while note 0x14 = 20 lies
        // outside TRACKSEL, 0 to 15, and goes unhandled.
        assertOut(run(S, "94 01 7F", "94 14 7F"), "cursorTrack.name = Bass", "cursorTrack.position = 1",
                "OUT 94 01 7F", "track.cursorIndex = 1", "Unhandled Note message.");
    }

    @Test
    void job12SelectsRemoteControlPages() throws Exception {
        // Note 0x15 = 21 is DEVICEBANK[1], so page 21 - 20 = 1.
        assertOut(run("93 15 7F"), "remoteControls.selectedPageIndex = 1",
                "Selected parameter page index changed to: 1");
    }

    @Test
    void job13StopsTracks() throws Exception {
        // Channel 6 note 1 stops every slot of track 1, and the Groove clip's status falls from 7F
        // to 00, stopped with content.
        assertOut(run(S, "90 21 7F", "96 01 7F"), "track.1.clip.2.isPlaying = true",
                "track.1.clip.2.isPlaying = false", "OUT 90 21 00");
    }

    @Test
    void job14DrivesTheTransport() throws Exception {
        // Note 0 starts the transport and note 1 stops it, each echoed on its own note, note 0
        // with 00 and note 1 with 7F; note 2 turns on arranger record and note 0x0B launcher
        // overdub.
        assertOut(run("93 00 7F", "93 01 7F", "93 02 7F", "93 0B 7F"), "transport.isPlaying = true", "OUT 93 00 7F",
                "transport.isPlaying = false", "OUT 93 00 00", "OUT 93 01 7F",
                "transport.isArrangerRecordEnabled = true", "OUT 93 02 7F",
                "transport.isClipLauncherOverdubEnabled = true", "OUT 93 0B 7F");
    }

    @Test
    void job15UndoesAndRedoes() throws Exception {
        // Note 9 undoes the last value change, the overdub turned on, and note 0x0A redoes it; the
        // host keeps done and undone stacks, and any new change clears the undone one.
        assertOut(run("93 0B 7F", "93 09 7F", "93 0A 7F"), "OUT 93 0B 7F",
                "transport.isClipLauncherOverdubEnabled = false", "OUT 93 0B 00",
                "transport.isClipLauncherOverdubEnabled = true", "OUT 93 0B 7F");
    }

    @Test
    void job16SelectsTheNextAndPreviousDevice() throws Exception {
        // Note 0x11 moves to the next device in the bank and note 0x10 back; the cursor is found
        // by its name in the bank, and each selection goes out as plgslct\index\name.
        assertOut(run("device.0.name EQ", "device.1.name Delay", "cursorDevice.name EQ", "93 11 7F", "93 10 7F"),
                sx("plgslct\\0\\EQ"), "cursorDevice.name = Delay", sx("plgslct\\1\\Delay"),
                "cursorDevice.name = EQ", sx("plgslct\\0\\EQ"));
    }

    @Test
    void job17SetsTheTempoFromThreeCcsAndClampsIt() throws Exception {
        // CC 20, 21 and 22 on channel 11 give 120, 158 and 250, the last, with the highest input,
        // showing the clamp.
        assertOut(run("BB 14 5A", "BB 15 00", "BB 16 7F"), "transport.tempo = 120.0", "transport.tempo = 158.0",
                "transport.tempo = 250.0");
    }

    @Test
    void job18SetsTheMasterVolume() throws Exception {
        // CC 16 on channel 0 is the master: 64 / 127 = 0.50393700787..., and the CC is echoed.
        assertOut(run("B0 10 40"), "master.0.volume = 0.5039370078740157", "OUT B0 10 40");
    }

    @Test
    void job19SetsTrackVolumePanAndSends() throws Exception {
        // Values 0 to 127 map onto 0 to 1: 100 / 127 = 0.7874 for the volume of track 3, and 127
        // gives pan 1.0; CC 0x13 = 19 on channel 2 lies in TRACKSENDB, so it is send 1 of track 19
        // - 16 = 3.
        assertOut(run("B0 03 64", "B1 02 7F", "B2 13 7F"), "track.3.volume = 0.7874015748031497", "OUT B0 03 64",
                "track.2.pan = 1.0", "OUT B1 02 7F", "track.3.send.1 = 1.0", "OUT B2 13 7F");
    }

    @Test
    void job20SendsEverythingAgain() throws Exception {
        // Channel 15 note 0 at velocity 127 sends the whole state again, the launched Groove still
        // at 7F: for track 0 its name, colour, volume, pan and four sends, then slot name, colour
        // and status, empty slots at 04.
        assertOut(run(S, "90 21 7F", "9F 00 7F"), "OUT 90 21 7F", "OUT 9F 00 10", "OUT 9F 02 08",
                sx("daw\\Bitwig stand-in"), sx("prj\\"), sx("trk\\0\\A\\Drums"), sx("trkclr\\0\\0\\0\\0"),
                "OUT B0 00 00", "OUT B1 00 00", "OUT B2 00 00", "OUT B2 10 00", "OUT B2 20 00", "OUT B2 30 00",
                sx("clp\\0\\0\\"), sx("clpclr\\0\\0\\0\\0\\0"), "OUT 90 00 04", sx("clp\\1\\2\\Groove"),
                sx("clpclr\\1\\2\\0\\0\\0"), "OUT 90 21 7F", "OUT 91 10 00", "OUT 91 2F 00");
    }

    @Test
    void job21SetsRemoteControlValues() throws Exception {
        // CC 2 on channel 3 sets remote control 2 to 127 / 127 = 1.0.
        assertOut(run("B3 02 7F"), "remoteControls.2.value = 1.0", "OUT B3 02 7F");
    }

    @Test
    void job22ReportsSysexAndUnhandledMessages() throws Exception {
        // The host hands SysEx on as lower-case hex without spaces; pitch bend, a CC on channel 5
        // and a note on channel 7 each reach their own unhandled line.
        assertOut(run("F0 7D 01 F7", "E0 00 40", "B5 00 00", "97 00 7F"), "Parsing SysEx: f07d01f7",
                "Unhandled MIDI message.", "Unhandled CC message.", "Unhandled Note message.");
    }

    @Test
    void job23SendsTrackNameTypeAndColour() throws Exception {
        // Colour parts 0 to 1 become 0 to 255 with the fraction dropped, so 0.5 gives 127 and not
        // 128; the type Instrument turns the letter in trk from A to M.
        assertOut(run(S, "track.0.trackType Instrument", "track.0.color 1 0 0.5"), sx("trk\\0\\M\\Drums"),
                sx("trkclr\\0\\255\\0\\127"));
    }

    @Test
    void job24SendsClipStatesAndColour() throws Exception {
        // Playback queued, recording and recording queued show as 7E, 78 and 79, and green 0 1 0
        // as 0 255 0.
        assertOut(run(S, "track.1.clip.2.isPlaybackQueued true", "track.1.clip.2.isRecording true",
                "track.1.clip.2.isRecordingQueued true", "track.1.clip.2.color 0 1 0"), "OUT 90 21 7E", "OUT 90 21 78",
                "OUT 90 21 79", sx("clpclr\\1\\2\\0\\255\\0"));
    }

    @Test
    void job25NamesEmptyClipsOfGroupTracksAfterTheirScene() throws Exception {
        // A group track's clip with content but no name is named after its scene, counted from 1;
        // its status 00 goes out at note 16 * 0 + 4.
        assertOut(run("track.4.trackType Group", "track.4.clip.0.hasContent true"), "OUT 90 04 00",
                sx("clp\\4\\0\\Scene 1"));
    }

    @Test
    void job26SendsTheProjectName() throws Exception {
        assertOut(run("application.projectName Live Set"), sx("prj\\Live Set"));
    }

    @Test
    void job27SendsTheSessionBoxAgainWhenItChanges() throws Exception {
        // Moving the box resends the return count and every track and slot of the box, numbered
        // within the box: track 15, scene 12 is i = 207, past 128, so note 207 - 128 = 79 = 0x4F
        // on channel 5.
        assertOut(run("return.itemCount 2", "track.scrollPosition 2"), "OUT 9F 03 02", "track.scrollPosition = 2",
                "OUT 9F 03 02", sx("trk\\0\\A\\"), sx("clp\\0\\0\\"), "OUT 90 00 04", sx("trk\\15\\A\\"),
                sx("clp\\15\\12\\"), "OUT 95 4F 04");
    }

    @Test
    void job28SendsDevicesAndRemoteControls() throws Exception {
        // A remote control value of 0.5 goes out as 63, since 0.5 * 127 = 63.5 with the fraction
        // dropped.
        assertOut(run("device.0.name EQ", "cursorDevice.name EQ", "remoteControls.0.name Mix",
                "remoteControls.0.value 0.5"), sx("plg\\0\\EQ"), sx("plgslct\\0\\EQ"), sx("plgprmtr\\0\\0\\Mix"),
                "OUT B3 00 3F");
    }

    @Test
    void job29SendsTheMasterVolumeFromBitwig() throws Exception {
        // 0.25 * 127 = 31.75, sent as 31 = 0x1F.
        assertOut(run("master.0.volume 0.25"), "OUT B0 10 1F");
    }

    @Test
    void parserLeavesNotesOutsideTheirBranches() throws Exception {
        final String out = run("83 10 00", "9F 00 40", "93 06 40", "94 01 00", "91 05 40", "81 05 00");
        // A note off on device note 16, and velocity 0x40 or 0 on the resend, track-move and
        // select notes, change nothing; below velocity 127 mute follows the press instead of
        // toggling.
        assertOut(out, "Unhandled device navigation note: 16", "Unhandled Note message.", "track.5.mute = true",
                "track.5.mute = false");
        // Neither the session box nor the cursor track may have moved.
        assertFalse(out.contains("track.scrollPosition =") || out.contains("cursorTrack"), out);
    }

    @Test
    void clipMapEndsAtScene12Track15OnChannel5() throws Exception {
        // Note 127 on channel 0 is i = 127, scene 7 of track 15, the last on channel 0; note 0x4F
        // on channel 5 is i = 207, scene 12 of track 15, the last of all, and 0x50 would be i =
        // 208, scene 13, past the map.
        assertOut(run("track.15.clip.7.hasContent true", "90 7F 7F", "track.15.clip.12.hasContent true", "95 4F 7F",
                "95 50 7F"), "track.15.clip.7.isPlaying = true", "OUT 90 7F 7F", "track.15.clip.12.isPlaying = true",
                "OUT 95 4F 7F", "Unhandled Note message.");
    }

    @Test
    void sessionBoxStaysWithinTheProject() throws Exception {
        final String out = run("track.itemCount 2", "scene.itemCount 20", "93 06 7F", "93 06 7F", "93 05 7F",
                "93 05 7F", "93 03 7F");
        // With 2 tracks and 20 scenes the box shows 2 tracks and 13 scenes; the track scroll goes
        // to 1 and back to 0, a second press each way is refused since 2 or -1 would leave the
        // project, and 93 03 leaves the scenes at 0.
        assertOut(out, "OUT 9F 00 02", "OUT 9F 02 0D", "track.scrollPosition = 1", "OUT 9F 00 01",
                "track.scrollPosition = 0", "OUT 9F 00 02");
        assertFalse(out.contains("track.scrollPosition = 2") || out.contains("track.scrollPosition = -1")
                || out.contains("scene.scrollPosition ="), out);
    }

    @Test
    void clipNamesDefaultOnlyWhenAGroupTrackClipHasNone() throws Exception {
        // With the scene scroll at 1, slot 1 of the box is scene 2 and is named Scene 3; a name,
        // once set, replaces the default, and a track that is not a group keeps an empty name.
        assertOut(run("scene.scrollPosition 1", "track.4.trackType Group", "track.4.clip.1.hasContent true",
                "track.4.clip.1.name Intro", "track.5.clip.0.hasContent true"), sx("clp\\4\\1\\Scene 3"),
                sx("clp\\4\\1\\Intro"), sx("clp\\5\\0\\"));
    }

    @Test
    void clipStatusFallsBackWhenAQueueEnds() throws Exception {
        // When a queue ends the status goes back to what lay under it: 7E back to 7F while
        // playing, and 79 back to 78 while recording.
        assertOut(run(S, "90 21 7F", "track.1.clip.2.isPlaybackQueued true", "track.1.clip.2.isPlaybackQueued false",
                "track.1.clip.2.isRecording true", "track.1.clip.2.isRecordingQueued true",
                "track.1.clip.2.isRecordingQueued false"), "OUT 90 21 7E", "OUT 90 21 7F", "OUT 90 21 78",
                "OUT 90 21 79", "OUT 90 21 78");
    }

    @Test
    void devicesOutsideTheBankAndParametersWithoutADeviceAreRefused() throws Exception {
        // With no device selected a remote control name is refused with index -1, and a selected
        // device that is not in the bank is refused too.
        assertOut(run("remoteControls.0.name Mix", "cursorDevice.name Reverb"), "Invalid plugin index: -1",
                "Invalid: Selected plugin is outside the current DeviceBank.", "Invalid plugin index: -1");
    }

    @Test
    void sysexTextKeepsSevenBitsOfEachCharacter() throws Exception {
        // é is 0xE9 and only its low seven bits, 0x69, are sent; sx would write E9, so the line is
        // spelled out.
        assertOut(run("application.projectName Café"), "OUT F0 7D 70 72 6A 5C 43 61 66 69 00 F7");
    }

    @Test
    void clipAndTrackInfoEncodeNamesAndNumbersAsHexDataBytes() {
        // encodeAsSysex returns a spaced string of upper-case hex bytes framed by F0 and F7, the
        // name in ASCII: "Go" is 47 6F and "A B" is 41 20 42.
        assertEquals("F0 00 01 06 47 6F 00 00 00 7F 7F F7", new ClipInfo("Go", 127, 127).encodeAsSysex());
        assertEquals("F0 00 01 05 41 20 42 07 7C 01 00 01 F7", new TrackInfo("A B", 0xFF0080, true).encodeAsSysex());
    }
}
