/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.8. The parameterless method gathers the 1.21.8 installer hook, the client's execute method
 * and Class.forName, then delegates to the overload. The overload checks the version again and
 * registers a listener. That listener turns each non-blank name, or null for switch-off, into one
 * executor task. The task calls Iris's static reload by reflection and logs the result.
 */
package hu.PelneRen.minewild.client;

import hu.PelneRen.minewild.installer.ShaderPackInstaller;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minecraft 1.21.8 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 *
 * <p>Az Iris nem kötelező dependency, ezért a reloadot reflekcióval és
 * hibakezeléssel hajtjuk végre.</p>
 */
@Environment(EnvType.CLIENT)
final class Iris1218Compat {
    /**
     * A logger per version class keeps the 1.21.8 messages separate from those of the other compat
     * classes.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1218Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1218Compat() {
    }

    /**
     * Regisztrálja az 1.21.8 shaderváltására futó Iris-reload eseménykezelőt.
     *
     * <p>A reload a kliens végrehajtási során fut.</p>
     */
    static void registerShaderReload() {
        // When no minecraft mod container exists, "" is used, which the equality test below
        // rejects.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.8".equals(gameVersion)) {
            return;
        }

        // method_1551 must return non-null for registration; otherwise the method ends and no
        // reload hook exists.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1218,
                    client::execute, Class::forName);
        }
    }

    /**
     * A megadott verziónál listenert regisztrál a kapott hookra; a listener
     * üres fájlnév esetén nem tölt újra.
     *
     * @param gameVersion a ténylegesen betöltött játékverzió
     * @param register installer shader-reload hook regisztrálója
     * @param clientExecutor kliens végrehajtási sor
     * @param lookup Iris-osztály keresője
     */
    static void registerShaderReload(String gameVersion, Consumer<Consumer<String>> register,
                                     Executor clientExecutor, ClassLookup lookup) {
        // Direct callers of this overload get no effect unless they pass exactly "1.21.8"; for
        // example, "1.21.9" returns here.
        if (!"1.21.8".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // null skips the filter because it means switch-off and still needs a reload; only ""
            // or whitespace-only names return.
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // One task per accepted call is given to the executor; the lambda captures the file
            // name only for the log message.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflektív és biztonságos reloadot végez 1.21.8 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // The lookup must return a class with a public, static, no-argument reload; otherwise
            // getMethod or invoke throws and the warning branch below handles it.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.8: a shaderbeállítások futás közben újratöltve: {}", shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Ha az Iris nincs a classpathon, nincs mit újratölteni, ezért nincs hibaüzenet.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Any reflective, runtime or linkage failure other than a missing class is logged with
            // its cause and swallowed, so it never reaches the executor.
            LOGGER.warn("Minecraft 1.21.8: nem sikerült futás közben újratölteni az Iris shadert.", error);
        }
    }

    /**
     * Osztálykereső. Éles esetben a {@link Class#forName(String)} fut le, amely
     * {@link ClassNotFoundException} hibát dob, ha az Iris nincs jelen.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    interface ClassLookup {
        /**
         * Megkeresi az Iris belépési osztályát.
         *
         * @param className a teljes minősített osztálynév
         * @return a talált osztály
         * @throws ClassNotFoundException ha az osztály nem található
         */
        Class<?> find(String className) throws ClassNotFoundException;
    }
}
