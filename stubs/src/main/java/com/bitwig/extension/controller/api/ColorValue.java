// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

import com.bitwig.extension.callback.ColorValueChangedCallback;

/** A colour as three floats from 0 to 1, typed and printed as "red green blue". */
public class ColorValue extends Value<float[]> {
    ColorValue(final ControllerHost host, final String name) {
        super(host, name, new float[3]);
    }

    public float red() {
        return get()[0];
    }

    public float green() {
        return get()[1];
    }

    public float blue() {
        return get()[2];
    }

    public void addValueObserver(final ColorValueChangedCallback callback) {
        addValueObserver(color -> callback.valueChanged(color[0], color[1], color[2]));
    }

    @Override
    void setText(final String text) {
        final String[] parts = text.split(" ");
        set(new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2])});
    }

    @Override
    String text() {
        return red() + " " + green() + " " + blue();
    }
}
