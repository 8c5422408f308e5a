/*
 * Keeps two properties files in the config directory in step. minewild-shader.properties records
 * the user's shader choice and a selection state, and iris.properties holds the shader switch and
 * pack that are actually applied. When requestPreference enables shaders, it snapshots the current
 * iris selection as pending, so applyAutomatically can later tell whether iris was edited in
 * between. applyAutomatically writes a pack only while iris still matches that snapshot or the
 * last pack it set itself. Any mismatch switches the state to manual and leaves iris alone from
 * then on. Every call rereads both files, so no state is kept in memory between calls.
 */
package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Properties;

final class ShaderSettingsController {
    private static final String ENABLED = "enabled";
    private static final String SELECTION_STATE = "selectionState";
    private static final String PENDING = "pending";
    private static final String MANAGED = "managed";
    private static final String MANUAL = "manual";
    private static final String PENDING_ENABLED = "pendingEnabled";
    private static final String PENDING_PACK = "pendingPack";
    private static final String MANAGED_PACK = "managedPack";
    private static final String IRIS_ENABLED = "enableShaders";
    private static final String IRIS_PACK = "shaderPack";

    private final Path configDir;
    private final Path choiceFile;
    private final Path irisFile;
    private final String gameVersion;

    ShaderSettingsController(final Path configDir,
            final String gameVersion) {
        this.configDir = Objects.requireNonNull(configDir, "configDir");
        choiceFile = configDir.resolve("minewild-shader.properties");
        irisFile = configDir.resolve("iris.properties");
        this.gameVersion = gameVersion;
    }

    /**
     * Returns null when the file or the enabled key is missing, so callers can tell "no choice"
     * apart from false. A malformed value throws.
     */
    Boolean getUserPreference() throws IOException {
        return readBoolean(readProperties(choiceFile).properties(),
                ENABLED, null);
    }

    void requestPreference(final boolean enabled) throws IOException {
        final var choice = readProperties(choiceFile).properties();
        final var iris = readProperties(irisFile).properties();
        final var current = readIrisSelection(iris);

        choice.setProperty(ENABLED, Boolean.toString(enabled));
        // Old pending or managed details are dropped, so they never outlive the state they
        // belonged to.
        clearSelectionDetails(choice);

        if (enabled) {
            choice.setProperty(SELECTION_STATE, PENDING);
            // The current iris selection is stored so applyAutomatically can detect later manual
            // edits; iris itself is not changed yet.
            choice.setProperty(PENDING_ENABLED,
                    Boolean.toString(current.enabled()));
            choice.setProperty(PENDING_PACK, current.pack());
            storeChoiceProperties(choice);
            return;
        }

        // Disabling takes effect at once: the state becomes manual and the iris shader switch is
        // turned off.
        choice.setProperty(SELECTION_STATE, MANUAL);
        storeChoiceProperties(choice);
        iris.setProperty(IRIS_ENABLED, "false");
        storeIrisProperties(iris);
    }

    boolean applyAutomatically(final String desiredPack)
            throws IOException {
        if (desiredPack == null || desiredPack.isBlank()) {
            return false;
        }

        final var choice = readProperties(choiceFile).properties();

        // A missing or false preference means nothing is applied.
        if (!Boolean.TRUE.equals(readBoolean(choice, ENABLED, null))) {
            return false;
        }

        final var state = choice.getProperty(SELECTION_STATE);

        if (MANUAL.equals(state)) {
            return false;
        }
        // Only pending, managed or no state is accepted; any other value is treated as a corrupt
        // file.
        if (state != null && !PENDING.equals(state)
                && !MANAGED.equals(state)) {
            throw new IOException("Ismeretlen shaderkiválasztási állapot: "
                    + state);
        }

        final var irisFileState = readProperties(irisFile);
        final var iris = irisFileState.properties();
        final var current = readIrisSelection(iris);

        // With no state recorded, an existing iris.properties is left to the user and control is
        // handed over. If that file does not exist, the pack is applied below.
        if (state == null) {
            if (irisFileState.exists()) {
                relinquishControl(choice);
                return false;
            }
        } else if (PENDING.equals(state)) {
            final var expectedEnabled =
                    readBoolean(choice, PENDING_ENABLED, null);
            final var expectedPack = choice.getProperty(PENDING_PACK);

            if (expectedEnabled == null || expectedPack == null) {
                throw new IOException("Hiányos függő shaderkiválasztási állapot.");
            }
            // Any difference from the snapshot means iris was changed by hand, so management
            // stops. For example, a snapshot of enabled true with pack A, while pack B is found.
            if (current.enabled() != expectedEnabled
                    || !current.pack().equals(expectedPack)) {
                relinquishControl(choice);
                return false;
            }
        } else {
            final var managedPack = choice.getProperty(MANAGED_PACK);

            if (managedPack == null || managedPack.isBlank()) {
                throw new IOException("Hiányzik a kezelt shadercsomag neve.");
            }
            // In managed state, shaders must still be on with the pack last written here;
            // otherwise the user has taken over.
            if (!current.enabled() || !managedPack.equals(current.pack())) {
                relinquishControl(choice);
                return false;
            }
            // The desired pack is already applied, so nothing is written and false is returned.
            if (managedPack.equals(desiredPack)) {
                return false;
            }
        }

        // Iris is written before the choice file. If the second write fails, the old state no
        // longer matches iris on the next run, so control passes to the user instead of
        // overwriting again.
        iris.setProperty(IRIS_ENABLED, "true");
        iris.setProperty(IRIS_PACK, desiredPack);
        storeIrisProperties(iris);
        clearSelectionDetails(choice);
        choice.setProperty(SELECTION_STATE, MANAGED);
        choice.setProperty(MANAGED_PACK, desiredPack);
        storeChoiceProperties(choice);
        return true;
    }

    /**
     * A manual state makes later applyAutomatically calls return false before iris is even read.
     */
    private void relinquishControl(final Properties choice)
            throws IOException {
        clearSelectionDetails(choice);
        choice.setProperty(SELECTION_STATE, MANUAL);
        storeChoiceProperties(choice);
    }

    private static void clearSelectionDetails(final Properties choice) {
        choice.remove(PENDING_ENABLED);
        choice.remove(PENDING_PACK);
        choice.remove(MANAGED_PACK);
    }

    /**
     * A missing enable key counts as false and a missing pack as an empty string, so comparisons
     * with the pending snapshot never meet null.
     */
    private static IrisSelection readIrisSelection(
            final Properties iris) throws IOException {
        return new IrisSelection(
                readBoolean(iris, IRIS_ENABLED, Boolean.FALSE),
                iris.getProperty(IRIS_PACK, ""));
    }

    private static Boolean readBoolean(final Properties properties,
            final String key, final Boolean fallback) throws IOException {
        final var value = properties.getProperty(key);

        if (value == null) {
            return fallback;
        }
        // Case is ignored, so TRUE or False are accepted. Any other text, including an empty
        // value, throws.
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        throw new IOException("Hibás logikai shaderbeállítás: " + key);
    }

    private static StoredProperties readProperties(final Path file)
            throws IOException {
        final var properties = new Properties();

        // A missing file yields empty properties with exists false. applyAutomatically uses this
        // to tell a fresh setup from existing iris settings.
        try (var input = Files.newInputStream(file)) {
            properties.load(input);
        } catch (final NoSuchFileException exception) {
            return new StoredProperties(properties, false);
        } catch (final IllegalArgumentException exception) {
            throw new IOException(
                    "Hibás shaderbeállítási fájl: " + file, exception);
        }

        return new StoredProperties(properties, true);
    }

    private void storeIrisProperties(final Properties iris)
            throws IOException {
        Files.createDirectories(configDir);
        ShaderPackInstaller.storeShaderProperties(gameVersion, irisFile, iris,
                "Minewild Iris alapértelmezett beállítások");
    }

    private void storeChoiceProperties(final Properties choice)
            throws IOException {
        Files.createDirectories(configDir);

        // The choice is written to a temporary file in the same directory and then moved
        // atomically, so a reader never sees a half-written choice file. The finally removes the
        // temporary file if the move did not happen.
        final var temporary = Files.createTempFile(configDir,
                ".minewild-shader-choice-", ".tmp");

        try {
            try (var output = Files.newOutputStream(temporary)) {
                choice.store(output, "Minewild shader választás");
            }
            Files.move(temporary, choiceFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private record StoredProperties(Properties properties, boolean exists) {
    }

    private record IrisSelection(boolean enabled, String pack) {
    }
}
