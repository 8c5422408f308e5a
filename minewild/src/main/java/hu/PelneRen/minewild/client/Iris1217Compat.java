/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.7. registerShaderReload() reads the version and hands the 1.21.7 hook, the client executor
 * and Class.forName to the overload. The overload subscribes a listener to the hook. On each
 * shader change the listener filters out blank names and schedules reloadShader, which looks up
 * Iris by name and reflectively calls its static reload. A missing Iris class is ignored, and
 * other errors are logged.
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
 * Minecraft 1.21.7 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 */
@Environment(EnvType.CLIENT)
final class Iris1217Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1217Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1217Compat() {
    }

    /**
     * Regisztrálja az 1.21.7 shaderváltására futó Iris-reloadot.
     */
    static void registerShaderReload() {
        // If no minecraft container is present, the value falls back to "", so the exact match
        // below fails and nothing is registered.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.7".equals(gameVersion)) {
            return;
        }

        // Because registration needs a non-null result from method_1551, a null here silently
        // leaves reloads disabled.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1217,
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
        // Repeated guard: calling this overload with any version other than "1.21.7" returns
        // before touching the register hook.
        if (!"1.21.7".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // Testing for null first avoids an exception and keeps null as the switch-off signal;
            // blank strings are discarded.
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // Work is deferred to the executor, so the listener's caller never waits for Iris or
            // sees its errors.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflekcióval meghívja az Iris {@code reload} metódusát 1.21.7 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // invoke(null) depends on reload being static; a NullPointerException from a
            // non-static method falls into the RuntimeException branch.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.7: a shaderbeállítások futás közben újratöltve: {}",
                    shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs telepítve.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Catches what remains after the silent ClassNotFoundException branch above:
            // reflective, runtime and linkage errors are logged and then dropped.
            LOGGER.warn("Minecraft 1.21.7: nem sikerült futás közben újratölteni az Iris shadert.", error);
        }
    }

    /**
     * Osztálykereső. Éles esetben a {@link Class#forName(String)} fut le.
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
