/*
 * Holds the success flag and message of one wallet operation; ok() builds a success with an empty
 * message, and fail(message) builds a failure carrying the provider's text.
 */
package com.jallavik.parabanking.economy;

/** Outcome of one wallet operation as reported by the provider. */
public final class EconomyResult {
    private final boolean success;
    private final String message;

    public EconomyResult(final boolean success, final String message) { this.success = success; this.message = message; }

    public static EconomyResult ok() { return new EconomyResult(true, ""); }
    public static EconomyResult fail(final String message) { return new EconomyResult(false, message); }

    public boolean success() { return this.success; }
}
