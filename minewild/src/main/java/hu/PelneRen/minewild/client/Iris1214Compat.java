/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.4. The no-argument entry gathers the version, the 1.21.4 installer hook, the client's
 * execute method and Class.forName, then passes them to the overload. The overload registers a
 * listener, and that listener turns each non-blank shader name or null into one executor task. The
 * task resolves Iris by name and calls its static reload, logging the chosen name or the
 * switch-off case.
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
 * Minecraft 1.21.4 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 */
@Environment(EnvType.CLIENT)
final class Iris1214Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1214Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1214Compat() {
    }

    /**
     * Regisztrálja az 1.21.4 shaderváltására futó Iris-reloadot.
     */
    static void registerShaderReload() {
        // Falls back to "" when no minecraft container is found, which the exact comparison below
        // rejects.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.4".equals(gameVersion)) {
            return;
        }

        // Registration depends on method_1551 returning non-null; otherwise this call leaves no
        // listener in place.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1214,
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
        // The overload repeats the guard, so any caller passing a version other than "1.21.4" gets
        // a no-op.
        if (!"1.21.4".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // Blank but non-null names such as " " are ignored, while null still reloads and logs
            // "kikapcsolás".
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // The listener itself does no reflective work; it only schedules reloadShader through
            // the supplied executor.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflekcióval meghívja az Iris {@code reload} metódusát 1.21.4 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // reload must be public, static and take no arguments, because getMethod is called
            // with no parameter types and invoke with a null receiver.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.4: a shaderbeállítások futás közben újratöltve: {}",
                    shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs telepítve.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Covers NoSuchMethodException, exceptions thrown by reload itself, and linkage
            // errors; all are logged and swallowed so the executor task ends normally.
            LOGGER.warn("Minecraft 1.21.4: nem sikerült futás közben újratölteni az Iris shadert.", error);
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
