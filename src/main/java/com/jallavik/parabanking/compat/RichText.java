/*
 * Pairs a legacy string with an optional component object and the class used to look up methods
 * accepting it.
 */
package com.jallavik.parabanking.compat;

public final class RichText {
    public final String legacy;
    public final Object component;
    public final Class<?> componentType;

    public RichText(String legacy, Object component, Class<?> componentType) {
        this.legacy = legacy;
        this.component = component;
        this.componentType = componentType;
    }
}
