/*
 * Reloads Iris shaders at runtime on a Minecraft 1.21.11 client whenever ShaderPackInstaller calls
 * the registered listener with a shader pack name. The no-argument registerShaderReload checks the
 * version and passes real dependencies to the overload, which hands the installer a listener. That
 * listener queues reloadShader on the client executor, where Iris's static reload is called by
 * reflection.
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

@Environment(EnvType.CLIENT)
final class Iris12111Compat {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris12111Compat");
    /**
     * Looked up through ClassLookup rather than linked directly.
     */
    private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

    private Iris12111Compat() {
    }

    static void registerShaderReload() {
        String gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        // Exact match, so 1.21.1 does not count; with no minecraft container the fallback never
        // matches and nothing is registered.
        if (!"1.21.11".equals(gameVersion)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client != null) {
            registerShaderReload(
                    gameVersion,
                    ShaderPackInstaller::setShaderReloadListener12111,
                    client::execute,
                    Class::forName
            );
        }
    }

    static void registerShaderReload(
            String gameVersion,
            Consumer<Consumer<String>> register,
            Executor clientExecutor,
            ClassLookup lookup
    ) {
        // Checked again so direct callers of the overload with another version register nothing.
        if (!"1.21.11".equals(gameVersion)) {
            return;
        }

        register.accept(shaderPackFilename -> {
            // A blank name like " " is dropped; null still reloads and is logged with a fixed
            // label instead of a name.
            if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
                return;
            }
            clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
        });
    }

    private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
        try {
            Class<?> irisClass = lookup.find(IRIS_CLASS);
            // getMethod needs a public no-argument reload; invoke(null) on an instance method
            // throws NullPointerException, which reaches the warning branch.
            irisClass.getMethod("reload").invoke(null);
            LOGGER.info("Minecraft 1.21.11: a shaderbeállítások futás közben újratöltve: {}", shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
        } catch (ClassNotFoundException ignored) {
            // Az Iris nincs jelen a példányban; biztonságos kihagyni.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("Minecraft 1.21.11: nem sikerült futás közben újratölteni az Iris shadert.", e);
        }
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    interface ClassLookup {
        /**
         * Declares ClassNotFoundException so Class::forName fits; reloadShader skips that
         * exception without logging.
         */
        Class<?> find(String className) throws ClassNotFoundException;
    }
}
