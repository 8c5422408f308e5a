/*
 * Hooks a shader reload into the installer only when the loaded Minecraft version is exactly
 * 1.21.5. The no-argument method supplies the 1.21.5 installer hook, the client's execute method
 * and Class.forName to the overload. The overload can also be called directly with other
 * collaborators. Whenever the listener receives a shader name, blank names are dropped and
 * anything else, including null, is scheduled as a reflective call to Iris's static reload. That
 * call reports success or failure only through the logger.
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
 * Minecraft 1.21.5 alatt shaderváltáskor futás közben újratölti az Iris
 * shadert, ha az Iris jelen van.
 */
@Environment(EnvType.CLIENT)
final class Iris1215Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris1215Compat");
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris1215Compat() {
    }

    /**
     * Regisztrálja az 1.21.5 shaderváltására futó Iris-reloadot.
     */
    static void registerShaderReload() {
        // "" results when the minecraft container is missing, and the guard below then skips
        // registration.
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!"1.21.5".equals(gameVersion)) {
            return;
        }

        // With a null result from method_1551 there is nothing to register against, so the method
        // simply ends.
        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener1215,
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
        // An extra guard here ensures a mismatched version, e.g. "1.21.6", never installs a
        // listener through this overload.
        if (!"1.21.5".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // The null check is required because null is a meaningful value meaning switch-off;
            // only non-null blank strings return early.
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            // Scheduling goes through the executor, so the listener returns immediately after
            // handing off one task.
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    /**
     * Reflekcióval meghívja az Iris {@code reload} metódusát 1.21.5 alatt.
     *
     * @param shaderPackFilename a kiválasztott shader fájlneve, {@code null} esetén kikapcsolás
     * @param lookup Iris-osztály keresője
     */
    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // The null first argument to invoke assumes a static reload; an instance method would
            // throw, and the warning branch would catch it.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.5: a shaderbeállítások futás közben újratöltve: {}",
                    shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs telepítve.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Apart from the silent missing-class case above, reflective, runtime and linkage
            // failures are logged here and swallowed.
            LOGGER.warn("Minecraft 1.21.5: nem sikerült futás közben újratölteni az Iris shadert.", error);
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
