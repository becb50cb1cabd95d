package com.jallavik.parabanking.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/**
 * Future and stream helpers shared by storage and services.
 */
public final class Futures {

    private Futures() {
    }

    // The error is kept as given, not wrapped, so cause-chain lookups still reach its message key.
    public static <T> CompletableFuture<T> failed(Throwable error) {
        return CompletableFuture.failedFuture(error);
    }

    /**
     * A normal result passes through untouched. A failure is replaced by the stage the fallback
     * returns; if the fallback throws or returns null, the result fails instead of hanging.
     */
    public static <T> CompletableFuture<T> recover(CompletableFuture<T> future, Function<? super Throwable, ? extends CompletionStage<T>> fallback) {
        // When the failure came from an earlier dependent stage, the fallback may get a
        // CompletionException wrapping the cause instead of the cause itself.
        return future.exceptionallyCompose(fallback::apply);
    }

    // Reads to the end; closing the stream is left to the caller.
    public static byte[] readAllBytes(InputStream in) throws IOException {
        // Blocks until the end of the stream and holds everything in memory.
        return in.readAllBytes();
    }
}
