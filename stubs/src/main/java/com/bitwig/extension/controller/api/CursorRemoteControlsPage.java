// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;

/** The remote controls of the selected device, "remoteControls.P.name" and "remoteControls.P.value". */
public class CursorRemoteControlsPage {
    private final Value<Integer> selectedPageIndex;
    private final List<RemoteControl> parameters = new ArrayList<>();

    CursorRemoteControlsPage(final ControllerHost host, final int size) {
        this.selectedPageIndex = new Value<>(host, "remoteControls.selectedPageIndex", 0);
        for (int p = 0; p < size; p++) {
            parameters.add(new RemoteControl(host, "remoteControls." + p));
        }
    }

    public Value<Integer> selectedPageIndex() {
        return selectedPageIndex;
    }

    public int getParameterCount() {
        return parameters.size();
    }

    public RemoteControl getParameter(final int index) {
        return parameters.get(index);
    }
}
