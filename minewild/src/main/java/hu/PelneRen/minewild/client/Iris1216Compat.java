/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.6. The parameterless entry resolves the version and passes the 1.21.6 hook, the client
 * executor and Class.forName to the overload. The overload wires these together by giving the hook
 * a listener. That listener drops blank names and queues a reflective Iris reload for any other
 * value, including null. The reload treats a missing Iris class as normal and logs any other
 * failure.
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
 * Minecraft 1.21.6 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 */
@Environment(EnvType.CLIENT)
final class Iris1216Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1216Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1216Compat() {
    }

    /**
     * Regisztrálja az 1.21.6 shaderváltására futó Iris-reloadot.
     */
    static void registerShaderReload() {
        // If the minecraft container cannot be found, the version becomes "" and the check below
        // exits early.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.6".equals(gameVersion)) {
            return;
        }

        // No listener is installed when method_1551 returns null, so shader changes then cause no
        // reload at all.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1216,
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
        // Guarding again means the overload only ever registers for "1.21.6", whatever the caller
        // passes as collaborators.
        if (!"1.21.6".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // null deliberately skips this filter and triggers a switch-off reload; "" and
            // whitespace-only names do nothing.
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // The captured name is used only for the log line after reload; the reload call itself
            // receives no arguments.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflekcióval meghívja az Iris {@code reload} metódusát 1.21.6 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // getMethod looks up a public, parameterless reload; invoke with null works only if
            // that method is static.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.6: a shaderbeállítások futás közben újratöltve: {}",
                    shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs telepítve.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Failures other than a missing Iris class are reported once with a stack trace and
            // never rethrown from the executor task.
            LOGGER.warn("Minecraft 1.21.6: nem sikerült futás közben újratölteni az Iris shadert.", error);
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
