/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.9. The no-argument entry supplies the 1.21.9 installer hook, the client's execute method
 * and Class.forName to the overload. The overload is also callable with other collaborators. Its
 * listener ignores blank names and, for any other value including null, schedules a task that
 * resolves Iris by name and invokes its static reload. A missing Iris is silent, and other
 * failures produce a warning.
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
 * Minecraft 1.21.9 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 */
@Environment(EnvType.CLIENT)
final class Iris1219Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1219Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1219Compat() {
    }

    /**
     * Regisztrálja az 1.21.9 shaderváltására futó Iris-reloadot.
     */
    static void registerShaderReload() {
        // A missing minecraft container makes this "", so the exact "1.21.9" comparison below ends
        // the method.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.9".equals(gameVersion)) {
            return;
        }

        // If method_1551 yields null, no executor is available, so the hook is never registered.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1219,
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
        // The version test repeats inside the overload, so any caller with another version string
        // gets a no-op.
        if (!"1.21.9".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // Only non-null blank strings are dropped; null goes on as the switch-off case and is
            // logged as "kikapcsolás".
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // The listener only schedules; reflective lookup and invocation happen later inside
            // the executor task.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflektív és biztonságos reloadot végez 1.21.9 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // No parameter types and a null receiver are used, so this works only for a public,
            // static, parameterless reload.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.9: a shaderbeállítások futás közben újratöltve: {}",
                    shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs telepítve.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // After the silent missing-class branch, reflective, runtime and linkage errors end
            // here; each is logged with its stack trace and not rethrown.
            LOGGER.warn("Minecraft 1.21.9: nem sikerült futás közben újratölteni az Iris shadert.", error);
        }
    }

    /**
     * Osztálykereső; éles futtatásnál a Class.forName fut le, így nincs
     * szükség Iris fordítási dependencyre.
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
