// Stand-in for Bitwig Studio's extension API, written for running and testing Fenvevan here: not Bitwig's code.
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A value of Bitwig Studio, held by the host under its name. Setting it stores it, prints it
 * and calls its observers, only when it changes.
 * @param <T> Type of the value.
 */
public class Value<T> {
    private final ControllerHost host;
    private final String name;
    private final List<Consumer<T>> observers = new ArrayList<>();
    private T value;

    Value(final ControllerHost host, final String name, final T value) {
        this.host = host;
        this.name = name;
        this.value = value;
        host.values.put(name, this);
    }

    public T get() {
        return value;
    }

    public void set(final T newValue) {
        if (!Objects.deepEquals(value, newValue)) {
            host.change(this, value, newValue);
        }
    }

    public void markInterested() {
    }

    public void addValueObserver(final Consumer<T> observer) {
        observers.add(observer);
    }

    /** Stores the value, prints it and calls the observers (also for undo and redo). */
    @SuppressWarnings("unchecked")
    void apply(final Object newValue) {
        value = (T) newValue;
        host.println(name + " = " + text());
        observers.forEach(observer -> observer.accept(value));
    }

    /** Sets the value from the text typed after its name, read as the type it holds. */
    @SuppressWarnings("unchecked")
    void setText(final String text) {
        Object parsed = text;
        if (value instanceof Boolean) {
            parsed = Boolean.valueOf(text);
        } else if (value instanceof Integer) {
            parsed = Integer.valueOf(text);
        } else if (value instanceof Double) {
            parsed = Double.valueOf(text);
        }
        set((T) parsed);
    }

    String text() {
        return String.valueOf(value);
    }
}
