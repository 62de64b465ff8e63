/*
 * Describes the extension to Bitwig and creates it. It gives the name, vendor, version and fixed
 * id, and requires API level 19. It declares one MIDI input and one MIDI output, and lists
 * per-platform port names for auto-detection. The host calls createInstance to build the
 * FenvevanExtensionExtension that does the actual work.
 */
package com.elvinor;

import com.bitwig.extension.api.PlatformType;
import com.bitwig.extension.controller.AutoDetectionMidiPortNamesList;
import com.bitwig.extension.controller.ControllerExtensionDefinition;
import com.bitwig.extension.controller.api.ControllerHost;

import java.util.UUID;

public class FenvevanExtensionExtensionDefinition extends ControllerExtensionDefinition
{
   /**
    * The host uses this id to recognize the extension across sessions. A new value would make it
    * appear as a different controller.
    */
   private static final UUID DRIVER_ID = UUID.fromString("2d27ea84-a1ce-4e37-a20d-38ac05f8d310");
   
   public FenvevanExtensionExtensionDefinition()
   {
   }

   @Override
   public String getName()
   {
      return "Fenvevan";
   }
   
   @Override
   public String getAuthor()
   {
      return "Fenvevan-instruments";
   }

   @Override
   public String getVersion()
   {
      return "1.1.1";
   }

   @Override
   public UUID getId()
   {
      return DRIVER_ID;
   }
   
   @Override
   public String getHardwareVendor()
   {
      return "Fenvevan-instruments";
   }
   
   @Override
   public String getHardwareModel()
   {
      return "Fenvevan";
   }

   @Override
   public int getRequiredAPIVersion()
   {
      return 19;
   }

   @Override
   public int getNumMidiInPorts()
   {
      return 1;
   }

   @Override
   public int getNumMidiOutPorts()
   {
      return 1;
   }

   @Override
   public void listAutoDetectionMidiPortNames(final AutoDetectionMidiPortNamesList list, final PlatformType platformType)
   {
      // Each add pairs input port names (first array) with output port names (second array).
      // Windows and Mac get one pair each, and Linux gets two alternative pairs. Any other
      // platform adds nothing, so no auto-detection happens there.
      if (platformType == PlatformType.WINDOWS)
{
   list.add(new String[] {"MIDIIN2 (Fenvevan)"}, new String[] {"MIDIOUT2 (Fenvevan)"});
} else if (platformType == PlatformType.MAC) {
   list.add(new String[] {"Fenvevan MIDI Out 2"}, new String[] {"Fenvevan MIDI In 2"});
} else if (platformType == PlatformType.LINUX) {
   list.add(new String[] {"Fenvevan MIDI Out 2"}, new String[] {"Fenvevan MIDI In 2"});
   list.add(new String[] {"Fenvevan MIDI 2"}, new String[] {"Fenvevan MIDI 2"});
}
   }

   @Override
   public FenvevanExtensionExtension createInstance(final ControllerHost host)
   {
      // Hands this definition and the host to the protected constructor.
      return new FenvevanExtensionExtension(this, host);
   }

    @Override
    public String getHelpFilePath() {
        return "Fenvevan.pdf";
    }
}
