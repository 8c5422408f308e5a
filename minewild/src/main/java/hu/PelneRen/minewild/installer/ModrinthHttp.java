/*
 * Sends a GET to a Modrinth URI and returns the body of a 200 response, trying at most three
 * times. I/O errors and statuses 408, 429 and 5xx are retried after a short backoff, or after the
 * server's Retry-After delay when that is longer. Other statuses fail at once. When the attempts
 * run out, or the server asks for more than 30 seconds, RetryableException carries the requested
 * delay so the caller can try again later. Transport, Sleeper and Clock are passed in; the
 * HttpClient overload supplies real ones with a 20 second timeout. The installers also share the
 * API base address, the client, the listed file hashes and the file download from here.
 */
package hu.PelneRen.minewild.installer;

import com.google.gson.JsonObject;

import hu.PelneRen.minewild.prelaunch.EarlyLoadingWindow;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ModrinthHttp {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("MinewildInstaller");

    private static final int MAX_ATTEMPTS = 3;
    private static final long MAX_RETRY_DELAY_MS = 30_000L;
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    /** Shared by the installers for the version lists and the downloads. */
    static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private ModrinthHttp() {
    }

    /**
     * retryDelayMillis is 0 after a final I/O failure or when no Retry-After was given. Otherwise
     * it holds the server's requested delay, which can be Long.MAX_VALUE when the header cannot be
     * represented.
     */
    static final class RetryableException extends IOException {
        private final long retryDelayMillis;

        private RetryableException(String message, Throwable cause,
                long retryDelayMillis) {
            super(message, cause);
            this.retryDelayMillis = retryDelayMillis;
        }

        long retryDelayMillis() {
            return retryDelayMillis;
        }
    }

    @FunctionalInterface
    interface Transport {
        HttpResponse<String> send(HttpRequest request)
                throws IOException, InterruptedException;
    }

    @FunctionalInterface
    interface Sleeper {
        void sleep(long milliseconds) throws InterruptedException;
    }

    /** The Modrinth API v2 base address; the minewild.modrinthApi property points it elsewhere. */
    static String apiBase() {
        return System.getProperty("minewild.modrinthApi", "https://api.modrinth.com/v2");
    }

    /** The sha1 and sha512 values listed for one file of a version. */
    static Map<String, String> hashes(JsonObject file) {
        Map<String, String> hashes = new LinkedHashMap<>();
        JsonObject listed = file.getAsJsonObject("hashes");
        for (String algorithm : List.of("sha1", "sha512")) {
            if (listed != null && listed.has(algorithm)) hashes.put(algorithm, listed.get(algorithm).getAsString());
        }
        return hashes;
    }

    /** Downloads a version's file into target; any status but 200 fails. */
    static void download(String url, Path target) throws IOException, InterruptedException {
        HttpResponse<Path> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60)).header("User-Agent", "MinewildInstaller/1.0").GET().build(),
                HttpResponse.BodyHandlers.ofFile(target));
        if (response.statusCode() != 200) {
            throw new IOException("Modrinth letöltés sikertelen: " + url + " (HTTP " + response.statusCode() + ")");
        }
    }

    static String fetchVersions(HttpClient client, URI uri)
            throws IOException, InterruptedException {
        return fetchVersions(uri,
                request -> client.send(request, HttpResponse.BodyHandlers
                        .ofString(StandardCharsets.UTF_8)),
                Thread::sleep, REQUEST_TIMEOUT, Clock.systemUTC());
    }

    static String fetchVersions(URI uri, Transport transport, Sleeper sleeper,
            Duration requestTimeout, Clock clock)
            throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri).GET()
                .timeout(requestTimeout)
                .header("User-Agent", "MinewildInstaller/1.0")
                .header("Accept", "application/json").build();

        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            checkInterrupted(uri);
            HttpResponse<String> response;
            try {
                response = transport.send(request);
            } catch (IOException exception) {
                // Checked again after a failed send, so a thread interrupted during the call stops
                // with InterruptedException instead of sleeping and retrying.
                checkInterrupted(uri);
                String reason = exception.getClass().getSimpleName()
                        + ": " + exception.getMessage();
                if (attempt == MAX_ATTEMPTS) {
                    throw new RetryableException(failureMessage(uri, attempt,
                            reason), exception, 0L);
                }
                retry(uri, attempt, reason, backoff(attempt), sleeper);
                continue;
            }

            int status = response.statusCode();
            if (status == 200) {
                return response.body();
            }

            String reason = "HTTP " + status;
            if (!retryable(status)) {
                throw new IOException(failureMessage(uri, attempt, reason));
            }

            // Only 429 and 503 read Retry-After. For example, a 429 with "Retry-After: 5" on
            // attempt 1 gives 5000 ms, and the sleep is max(500, 5000) = 5000 ms.
            long requestedDelay =
                    status == 429 || status == 503
                            ? retryAfterMillis(response, clock)
                            : 0L;
            // A 60-second Retry-After gives 60000 ms, which is over the 30000 ms limit, so even
            // the first attempt throws right away instead of blocking that long.
            if (attempt == MAX_ATTEMPTS || requestedDelay > MAX_RETRY_DELAY_MS) {
                String detail = requestedDelay > MAX_RETRY_DELAY_MS
                        ? reason + "; a szerver legalább " + requestedDelay
                        + " ms várakozást kér, későbbre halasztva" : reason;
                throw new RetryableException(failureMessage(uri, attempt, detail),
                        null, requestedDelay);
            }
            retry(uri, attempt, reason, Math.max(backoff(attempt), requestedDelay),
                    sleeper);
        }
        // The last attempt always returns or throws, so the loop cannot end on its own.
        throw new AssertionError("A korlátozott HTTP-ciklus eredmény nélkül ért véget.");
    }

    private static boolean retryable(int status) {
        // && binds tighter than ||, so this reads as 408, 429, or any status from 500 to 599.
        return status == 408 || status == 429 || status >= 500 && status <= 599;
    }

    private static long backoff(int attempt) {
        // Waits 500 ms before the second attempt and 1000 ms before the third.
        return attempt == 1 ? 500L : 1_000L;
    }

    private static void retry(URI uri, int attempt, String reason,
            long delay, Sleeper sleeper) throws InterruptedException {
        checkInterrupted(uri);
        LOGGER.warn("Modrinth kérés újrapróbálása: {} ({}/{} próbálkozás, {}, várakozás: {} ms)",
                uri, attempt, MAX_ATTEMPTS, reason, delay);
        EarlyLoadingWindow.status("Várakozás a Modrinth válaszára",
                "Újrapróbálás: " + (attempt + 1) + "/" + MAX_ATTEMPTS);
        sleeper.sleep(delay);
    }

    private static void checkInterrupted(URI uri) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("A Modrinth kérés megszakadt: " + uri);
        }
    }

    private static String failureMessage(URI uri, int attempt, String reason) {
        return "Modrinth kérés sikertelen: " + uri + " (" + attempt + "/"
                + MAX_ATTEMPTS + " próbálkozás; " + reason + ")";
    }

    /**
     * Returns 0 when the header is missing or holds a date that cannot be parsed, and clamps a
     * date in the past to 0.
     */
    private static long retryAfterMillis(HttpResponse<?> response, Clock clock) {
        String header = response.headers().firstValue("Retry-After")
                .orElse("").trim();
        if (header.isEmpty()) return 0L;
        // A Retry-After lehet másodpercszám vagy HTTP-dátum.
        if (header.matches("[0-9]+")) {
            try {
                return Math.multiplyExact(Long.parseLong(header), 1_000L);
            } catch (ArithmeticException | NumberFormatException exception) {
                // A digit string too long for a long, or a product that overflows, becomes
                // Long.MAX_VALUE. That sends the caller down the over-limit path.
                return Long.MAX_VALUE;
            }
        }
        try {
            Instant retryAt = ZonedDateTime
                    .parse(header, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant();
            return Math.max(0L,
                    Duration.between(clock.instant(), retryAt).toMillis());
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        } catch (DateTimeParseException exception) {
            return 0L;
        }
    }
}
