/*
 * Builds a real app.db with SQLite through JNA and checks when ModrinthRelaunch.command gives a
 * launch link for a game folder. The test writes one instance row and one process row, then varies
 * the process id, the start time and the number of process rows. Only a single row for the pid,
 * with a start time close enough, yields the link; the other cases give an empty list.
 */
package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModrinthRelaunchTest {
    private static final int SQLITE_DONE = 101;

    @TempDir Path dir;

    /** The calls the test needs to write app.db, beside the ones ModrinthRelaunch reads with. */
    interface Database extends ModrinthRelaunch.SQLite {
        /**
         * Only this test needs open and exec, to create the file and its tables; the prepare,
         * bind, step and finalize calls come from ModrinthRelaunch.SQLite.
         */
        int sqlite3_open(byte[] filename, PointerByReference db);
        int sqlite3_exec(Pointer db, byte[] sql, Pointer callback, Pointer argument, Pointer error);
    }

    /**
     * Runs one parameterised INSERT, binding Long values as 64-bit integers and all other values
     * as text, and expects SQLITE_DONE from the single step.
     */
    private static void insert(Database sql, Pointer db, String statement, Object... values) {
        PointerByReference prepared = new PointerByReference();
        assertEquals(0, sql.sqlite3_prepare_v2(db, ModrinthRelaunch.utf8(statement), -1, prepared, null));
        Pointer query = prepared.getValue();
        try {
            for (int i = 0; i < values.length; i++) {
                // SQLite numbers parameters from 1, hence i + 1; the destructor -1 is
                // SQLITE_TRANSIENT, so SQLite copies the text.
                assertEquals(0, values[i] instanceof Long number ? sql.sqlite3_bind_int64(query, i + 1, number)
                        : sql.sqlite3_bind_text(query, i + 1, ModrinthRelaunch.utf8((String) values[i]), -1,
                                Pointer.createConstant(-1L)));
            }
            assertEquals(SQLITE_DONE, sql.sqlite3_step(query));
        } finally {
            sql.sqlite3_finalize(query);
        }
    }

    @Test
    void exactlyOneProcessRowOfTheInstanceGivesItsLaunchLink() throws Exception {
        // This machine's SQLite stands in for winsqlite3.dll, wherever the system keeps it.
        Path library = NativeLibrary.getInstance("sqlite3").getFile().toPath();
        // command receives this same library file, so writing and reading use one SQLite build.
        Database sql = Native.load(library.toString(), Database.class);
        Path app = dir.resolve("app.db");
        PointerByReference opened = new PointerByReference();
        assertEquals(0, sql.sqlite3_open(ModrinthRelaunch.utf8(app.toString()), opened));
        Pointer db = opened.getValue();
        try {
            assertEquals(0, sql.sqlite3_exec(db, ModrinthRelaunch.utf8("CREATE TABLE instances (id TEXT, path TEXT, name TEXT);"
                    + " CREATE TABLE processes (pid INTEGER, start_time INTEGER, instance_id TEXT);"), null, null, null));
            // The instance id contains a space, which the link must encode as %20.
            insert(sql, db, "INSERT INTO instances VALUES (?, ?, ?)", "my pack", "Pack 1", "Pack");
            insert(sql, db, "INSERT INTO processes VALUES (?, ?, ?)", 4321L, 1000L, "my pack");
            Path game = Files.createDirectories(dir.resolve("profiles/Pack 1"));
            Path launcher = dir.resolve("Modrinth App.exe");
            Instant published = Instant.ofEpochSecond(1000);
            // The row's start_time is 1000 and the seventh argument is second 1000, so a sixth
            // argument of second 998 still matches pid 4321.
            assertEquals(List.of(launcher.toString(), "modrinth://launch/instance/my%20pack"),
                    ModrinthRelaunch.command(game, launcher, app, library, 4321, published.minusSeconds(2), published, "Pack"));
            assertEquals(List.of(), ModrinthRelaunch.command(game, launcher, app, library, 4322, published, published, "Pack"));
            // At 997, one second further off, the row no longer matches.
            assertEquals(List.of(), ModrinthRelaunch.command(game, launcher, app, library, 4321, published.minusSeconds(3), published, "Pack"));
            // A second identical row makes the match ambiguous, so even equal times give no link.
            insert(sql, db, "INSERT INTO processes VALUES (?, ?, ?)", 4321L, 1000L, "my pack");
            assertEquals(List.of(), ModrinthRelaunch.command(game, launcher, app, library, 4321, published, published, "Pack"));
        } finally {
            sql.sqlite3_close(db);
        }
    }
}
