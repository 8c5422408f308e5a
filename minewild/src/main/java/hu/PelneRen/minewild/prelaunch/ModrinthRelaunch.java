package hu.PelneRen.minewild.prelaunch;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

final class ModrinthRelaunch {
    private static final int SQLITE_OPEN_READONLY = 0x00000001;
    private static final int SQLITE_ROW = 100;
    private static final int SQLITE_DONE = 101;
    /**
     * An instance is reachable only through a process row tied to it, so the pid, start second,
     * folder name and profile name must all agree; the four placeholders are bound in that order
     * below.
     */
    private static final String INSTANCE_QUERY = """
            SELECT i.id FROM instances i JOIN processes p ON p.instance_id = i.id
            WHERE p.pid = ? AND p.start_time = ? AND i.path = ? AND i.name = ?
            """;

    private ModrinthRelaunch() {}

    static List<String> command(Path game, Path launcher) throws IOException {
        // Nothing is built unless the game directory is the process's working directory.
        if (!Files.isSameFile(game, Path.of(System.getProperty("user.dir")))) return List.of();
        String published = System.getProperty("modrinth.process.startTime");
        String name = System.getProperty("modrinth.profile.name");
        String systemRoot = System.getenv("SystemRoot");
        if (published == null || name == null || systemRoot == null) return List.of();
        String config = System.getenv("THESEUS_CONFIG_DIR");
        // A THESEUS_CONFIG_DIR that is set but blank counts as unset, so the path falls back to
        // ModrinthApp under APPDATA.
        if (config == null || config.isBlank()) {
            String roaming = System.getenv("APPDATA");
            if (roaming == null) return List.of();
            config = Path.of(roaming, "ModrinthApp").toString();
        }
        Path library = Path.of(systemRoot, "System32", "winsqlite3.dll");
        if (!Files.isRegularFile(library)) return List.of();
        ProcessHandle gameProcess = ProcessHandle.current();
        // When the OS reports no start time, Instant.MIN makes the elapsed check in the next
        // method fail, so the result is empty.
        return command(game, launcher, Path.of(config).resolve("app.db"), library, gameProcess.pid(),
                gameProcess.info().startInstant().orElse(Instant.MIN), Instant.parse(published), name);
    }

    static List<String> command(Path game, Path launcher, Path dbFile, Path library, long pid,
            Instant started, Instant published, String name) {
        // The published start must be 0 to 2 whole seconds after the observed process start: with
        // a start at second 1000, a published 1002 gives 2 and passes, while 1003 or 999 fails.
        long elapsed = published.getEpochSecond() - started.getEpochSecond();
        if (elapsed < 0 || elapsed > 2 || !Files.isRegularFile(dbFile) || game.getParent() == null
                || game.getParent().getFileName() == null || !game.getParent().getFileName().toString().equalsIgnoreCase("profiles")) {
            return List.of();
        }
        SQLite sql = Native.load(library.toString(), SQLite.class);
        PointerByReference database = new PointerByReference();
        // The handle is read even when the open fails, because SQLite usually returns a connection
        // that still needs closing; the finally below closes it before the status is judged.
        int status = sql.sqlite3_open_v2(utf8(dbFile.toAbsolutePath().toString()), database, SQLITE_OPEN_READONLY, null);
        Pointer connection = database.getValue();
        if (connection == null) return List.of();
        try {
            if (status != 0) return List.of();
            PointerByReference statement = new PointerByReference();
            // A length of -1 makes SQLite read up to the terminating zero byte that utf8 appends.
            if (sql.sqlite3_prepare_v2(connection, utf8(INSTANCE_QUERY), -1, statement, null) != 0) return List.of();
            Pointer query = statement.getValue();
            try {
                // SQLITE_TRANSIENT: SQLite makes its own copy of the bound text
                Pointer copy = Pointer.createConstant(-1L);
                // Any failed bind, or a first step that yields no row, ends in an empty list; the
                // time bound is the published second, not the observed one.
                if (sql.sqlite3_bind_int64(query, 1, pid) != 0
                        || sql.sqlite3_bind_int64(query, 2, published.getEpochSecond()) != 0
                        || sql.sqlite3_bind_text(query, 3, utf8(game.getFileName().toString()), -1, copy) != 0
                        || sql.sqlite3_bind_text(query, 4, utf8(name), -1, copy) != 0
                        || sql.sqlite3_step(query) != SQLITE_ROW) return List.of();
                Pointer value = sql.sqlite3_column_text(query, 0);
                if (value == null) return List.of();
                // The column text belongs to the statement and is valid only until the next step
                // or finalize, so it is copied into a Java string first.
                String id = value.getString(0, StandardCharsets.UTF_8.name());
                // A second step must report done, so a query that matches more than one instance
                // is rejected.
                if (id.isBlank() || sql.sqlite3_step(query) != SQLITE_DONE) return List.of();
                // URLEncoder turns spaces into plus signs, and these are rewritten as %20 for a
                // path segment, so an id of "a b" becomes "a%20b".
                String segment = URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
                return List.of(launcher.toString(), "modrinth://launch/instance/" + segment);
            } finally {
                sql.sqlite3_finalize(query);
            }
        } finally {
            sql.sqlite3_close(connection);
        }
    }

    /**
     * Returns the text as UTF-8 bytes with a trailing zero byte, which the C functions need as a
     * string terminator.
     */
    static byte[] utf8(String text) { return Native.toByteArray(text, StandardCharsets.UTF_8); }

    /**
     * JNA maps these methods by name onto the functions exported by the loaded DLL; each int
     * result is an SQLite status code, where 0 means success.
     */
    interface SQLite extends Library {
        int sqlite3_open_v2(byte[] filename, PointerByReference db, int flags, Pointer vfs);
        int sqlite3_prepare_v2(Pointer db, byte[] sql, int nByte, PointerByReference stmt, Pointer tail);
        int sqlite3_bind_int64(Pointer stmt, int index, long value);
        int sqlite3_bind_text(Pointer stmt, int index, byte[] value, int length, Pointer destructor);
        int sqlite3_step(Pointer stmt);
        Pointer sqlite3_column_text(Pointer stmt, int column);
        int sqlite3_finalize(Pointer stmt);
        int sqlite3_close(Pointer db);
    }
}
