/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.3. The no-argument entry reads the game version and passes the 1.21.3 hook, the client
 * executor and Class.forName to the overload. The overload accepts them as parameters so they can
 * be replaced. Each shader change reaches the listener, which skips blank names and forwards the
 * rest to the executor. reloadShader then calls Iris's static reload by name.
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
 * Minecraft 1.21.3 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 */
@Environment(EnvType.CLIENT)
final class Iris1213Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1213Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1213Compat() {
    }

    /**
     * Regisztrálja az 1.21.3 shaderváltására futó Iris-reloadot.
     */
    static void registerShaderReload() {
        // An absent minecraft container gives "", so the version check below returns without
        // registering anything.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.3".equals(gameVersion)) {
            return;
        }

        // A null result from method_1551 leaves the hook unregistered, and no reload ever follows
        // a shader change.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1213,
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
        // The overload checks the version itself, so a call with e.g. "1.21.4" registers nothing
        // even with real collaborators.
        if (!"1.21.3".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // null is not blank-filtered: it is passed on as the switch-off case, while "" or
            // whitespace-only names stop here.
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // Each accepted name becomes one task on the executor, capturing both the name and the
            // lookup for later use.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflekcióval meghívja az Iris {@code reload} metódusát 1.21.3 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // A non-static or non-public reload fails here; the resulting exception ends up in the
            // warning branch below.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.3: a shaderbeállítások futás közben újratöltve: {}",
                    shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs telepítve.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // ClassNotFoundException is caught first and stays silent; any other failure is logged
            // with its stack trace and not rethrown.
            LOGGER.warn("Minecraft 1.21.3: nem sikerült futás közben újratölteni az Iris shadert.", error);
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
