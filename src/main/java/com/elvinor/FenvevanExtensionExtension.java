/*
 * Wires a hardware controller into Bitwig through the controller extension lifecycle. init builds
 * a SessionBox sized with 16 and 13, initializes it, and hands it to a MidiParser that receives
 * every short and sysex message from input port 0. exit shows a popup and asks the session box to
 * signal a disconnect. flush does nothing.
 */
package com.elvinor;

import com.bitwig.extension.controller.ControllerExtension;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.Transport;
import com.fenvevan.bitwig.MidiParser;
import com.fenvevan.bitwig.session.SessionBox;

public class FenvevanExtensionExtension extends ControllerExtension
{
   private SessionBox sessionBox;
   private Transport mTransport;


   protected FenvevanExtensionExtension(final FenvevanExtensionExtensionDefinition definition, final ControllerHost host)
   {
      super(definition, host);
   }

   @Override
    public void init() {
        final ControllerHost host = getHost();

        // Initialize session layout
        sessionBox = new SessionBox(host, 16, 13);
        // Runs before the parser is built and the callbacks are set, so incoming MIDI reaches an
        // already initialized session box.
        sessionBox.initSessionBox();

        // Initialize and attach MidiParser
        MidiParser midiParser = new MidiParser(host, sessionBox);
        // Port 0 is the only input port the definition declares, so both callbacks go on it.
        host.getMidiInPort(0).setMidiCallback((status, data1, data2) -> midiParser.parseShortMidiMessage(status, data1, data2));
        host.getMidiInPort(0).setSysexCallback(data -> midiParser.parseSysexMessage(data));
        host.showPopupNotification("Fenvevan Connected");
        host.println("Fenvevan Initialized");
    }

   @Override
    public void exit() {
        getHost().showPopupNotification("Fenvevan Disconnected");

        // The null check covers an exit without a completed init. The catch keeps a failed
        // disconnect notice from escaping exit; it is only logged to the console.
        try {
            if (sessionBox != null) {
                sessionBox.notifyDawDisconnected();
            }
        } catch (Exception e) {
            getHost().println("Failed to send DAW disconnected message: " + e.getMessage());
        }
    }

   @Override
   public void flush()
   {
   }
}
