/*
 * Buffers an HTTP response body for java.net.http under a byte limit. onSubscribe asks for
 * everything, and onNext appends each buffer to one stream after checking the room left.
 * onComplete or onError then settles the single future that getBody returns.
 */
package xyz.beltevio.donutscoreboard.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/**
 * Collects a response body of at most max bytes. One byte more cancels the download and fails
 * the body with an IOException.
 */
public final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
    private final int max;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CompletableFuture<byte[]> body = new CompletableFuture<>();
    private Flow.Subscription subscription;

    public LimitedBody(int max) { this.max = max; }

    @Override public CompletionStage<byte[]> getBody() { return body; }
    /**
     * Demand is unbounded, so the byte limit is the only thing that stops the download.
     */
    @Override public void onSubscribe(Flow.Subscription subscription) { this.subscription = subscription; subscription.request(Long.MAX_VALUE); }
    @Override public void onNext(List<ByteBuffer> items) {
        if (body.isDone()) return;
        for (ByteBuffer item : items) {
            // Checks the remaining room rather than adding sizes: with max 10 and 8 bytes held, a
            // 3-byte buffer fails and a 2-byte one fits exactly.
            if (item.remaining() > max - bytes.size()) { subscription.cancel(); body.completeExceptionally(new IOException("Response body exceeds " + max + " bytes")); return; }
            byte[] chunk = new byte[item.remaining()]; item.get(chunk); bytes.write(chunk, 0, chunk.length);
        }
    }
    @Override public void onError(Throwable failure) { body.completeExceptionally(failure); }
    @Override public void onComplete() { body.complete(bytes.toByteArray()); }
}
