/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.2. The no-argument entry reads the game version and passes the real hook, the client
 * executor and Class.forName to the overload. The overload takes them as parameters so they can be
 * swapped. The registered listener ignores blank file names, lets null through, and hands each
 * reload to the executor. reloadShader then calls Iris's static reload by reflection.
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
 * Minecraft 1.21.2 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 */
@Environment(EnvType.CLIENT)
final class Iris1212Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1212Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1212Compat() {
    }

    /**
     * Regisztrálja az 1.21.2 shaderváltására futó Iris-reloadot.
     */
    static void registerShaderReload() {
        // A missing minecraft mod container yields "", which fails the exact check below and ends
        // registration.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.2".equals(gameVersion)) {
            return;
        }

        // If method_1551 returns null, no listener is registered, so later shader changes trigger
        // no reload.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1212,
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
        // Repeated here so direct callers passing any other version, e.g. "1.21.3", get a no-op
        // instead of a registered listener.
        if (!"1.21.2".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // Only a non-null blank name is dropped: "" or "  " returns here, while null continues
            // and is logged as "kikapcsolás".
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // The reload never runs on the thread that calls the listener; one task per accepted
            // name goes to the executor.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflekcióval meghívja az Iris {@code reload} metódusát 1.21.2 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // getMethod finds only a public no-argument reload, and invoke with a null receiver
            // succeeds only if it is static.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.2: a shaderbeállítások futás közben újratöltve: {}",
                    shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs telepítve.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // A missing Iris class is caught silently above; every other reflective, runtime or
            // linkage failure is logged here and swallowed.
            LOGGER.warn("Minecraft 1.21.2: nem sikerült futás közben újratölteni az Iris shadert.", error);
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
