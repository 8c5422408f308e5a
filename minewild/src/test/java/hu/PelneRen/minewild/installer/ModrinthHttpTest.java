/*
 * Tests ModrinthHttp.fetchVersions with a sender that returns queued canned responses, a sleeper
 * that records requested waits in milliseconds instead of waiting, a one-second base delay and a
 * clock fixed at NOW. calls counts sends and sleeps collects waits, so each test can check both
 * the result and the retry schedule. The cases cover success, backoff combined with Retry-After,
 * client errors, exhausted retries and Retry-After values too long to wait for.
 */
package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

class ModrinthHttpTest {
    /**
     * The loopback URI is never contacted, because the sender is replaced by the queue.
     */
    private static final URI URI = java.net.URI.create("http://127.0.0.1/v2/project/iris/version");
    /**
     * With a fixed clock, an HTTP-date Retry-After turns into an exact delay.
     */
    private static final Instant NOW = Instant.parse("2024-05-01T10:00:00Z");
    private final List<Long> sleeps = new ArrayList<>();
    private int calls;

    /**
     * The record components supply statusCode, body and headers; the other HttpResponse methods
     * return fixed values.
     */
    private record Response(int statusCode, String body, HttpHeaders headers) implements HttpResponse<String> {
        public HttpRequest request() { return null; }
        public Optional<HttpResponse<String>> previousResponse() { return Optional.empty(); }
        public Optional<SSLSession> sslSession() { return Optional.empty(); }
        public URI uri() { return URI; }
        public HttpClient.Version version() { return HttpClient.Version.HTTP_1_1; }
    }

    /**
     * The body "body" + code shows which queued response was returned. The filter (k, v) -> true
     * keeps every header.
     */
    private static Response status(int code, String... retryAfter) {
        return new Response(code, "body" + code, HttpHeaders.of(
                retryAfter.length == 0 ? Map.of() : Map.of("Retry-After", List.of(retryAfter)), (k, v) -> true));
    }

    private String fetch(Response... responses) throws Exception {
        ArrayDeque<Response> queue = new ArrayDeque<>(List.of(responses));
        // queue.remove throws NoSuchElementException if more requests are sent than responses were
        // queued.
        return ModrinthHttp.fetchVersions(URI, request -> { calls++; return queue.remove(); },
                sleeps::add, Duration.ofSeconds(1), Clock.fixed(NOW, ZoneOffset.UTC));
    }

    @Test
    void okReturnsBody() throws Exception {
        assertEquals("body200", fetch(status(200)));
        assertEquals(List.of(), sleeps);
    }

    @Test
    void retriesAfterLongerOfBackoffAndRetryAfter() throws Exception {
        assertEquals("body200", fetch(status(503, "2"), status(503), status(200)));
        // First wait: Retry-After 2 s beats the 500 ms backoff, giving 2000. Second wait: there is
        // no header, so the 1000 ms backoff applies.
        assertEquals(List.of(2000L, 1000L), sleeps);
    }

    @Test
    void clientErrorFailsAtOnce() {
        // The 404 ends the fetch after one send, so the queued 200 is never reached.
        IOException failure = assertThrows(IOException.class, () -> fetch(status(404), status(200)));
        assertFalse(failure instanceof ModrinthHttp.RetryableException);
        assertEquals(1, calls);
    }

    @Test
    void threeServerErrorsAreRetryable() {
        var failure = assertThrows(ModrinthHttp.RetryableException.class, () -> fetch(status(500), status(502), status(500)));
        assertEquals(0L, failure.retryDelayMillis());
        // Three attempts mean two waits, with the backoff doubling from 500 to 1000 ms. The thrown
        // delay is 0 because no Retry-After was given.
        assertEquals(List.of(500L, 1000L), sleeps);
    }

    @Test
    void retryAfterOverThirtySecondsFailsAtOnce() {
        // 31 s exceeds the limit, so the failure comes at once and carries 31000 ms.
        var seconds = assertThrows(ModrinthHttp.RetryableException.class, () -> fetch(status(429, "31")));
        assertEquals(31_000L, seconds.retryDelayMillis());
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(NOW.plusSeconds(60).atOffset(ZoneOffset.UTC));
        // The date lies 60 s after NOW, giving 60000 ms. Both fetches send once and never sleep.
        var httpDate = assertThrows(ModrinthHttp.RetryableException.class, () -> fetch(status(503, date)));
        assertEquals(60_000L, httpDate.retryDelayMillis());
        assertEquals(2, calls);
        assertEquals(List.of(), sleeps);
    }
}
