/*
 * On Minecraft 1.21 clients, registers a callback with ShaderPackInstaller that schedules a
 * reflective call to Iris's static reload method on the client thread. The overload takes the
 * registration hook, executor and class lookup as parameters, and the no-argument version supplies
 * the real ones. A missing Iris is ignored silently, while other reflective failures are logged.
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
 * Minecraft 1.21-en az Iris jelenléte csak futásidőben derül ki.
 */
@Environment(EnvType.CLIENT)
final class Iris121Compat {
	private static final Logger LOGGER = LoggerFactory.getLogger("MinewildIris121Compat");
	private static final String IRIS_CLASS = "net.irisshaders.iris.Iris";

	private Iris121Compat() {
	}

	static void registerShaderReload() {
		String gameVersion = FabricLoader.getInstance().getModContainer("minecraft")
			.map(mod -> mod.getMetadata().getVersion().getFriendlyString())
			.orElse("");
		// Only an exact match proceeds, so "1.21.1" returns here, as does the empty string used
		// when no minecraft container is found.
		if (!"1.21".equals(gameVersion)) {
			return;
		}

		class_310 client = class_310.method_1551();
		// With no client instance, nothing is registered and later filenames are never acted on.
		if (client != null) {
			registerShaderReload(gameVersion, ShaderPackInstaller::setShaderReloadListener121, client::execute, Class::forName);
		}
	}

	static void registerShaderReload(String gameVersion, Consumer<Consumer<String>> register, Executor clientExecutor, ClassLookup lookup) {
		if (!"1.21".equals(gameVersion)) {
			return;
		}

		register.accept(shaderPackFilename -> {
			// A null filename is still reloaded and logged as switching shaders off; only a
			// non-null blank name is skipped.
			if (shaderPackFilename != null && shaderPackFilename.isBlank()) {
				// Üres fájlnév esetén nem töltünk újra.
				return;
			}

			// Az újratöltést a kliens főszálára ütemezzük.
			clientExecutor.execute(() -> reloadShader(shaderPackFilename, lookup));
		});
	}

	private static void reloadShader(String shaderPackFilename, ClassLookup lookup) {
		try {
			Class<?> irisClass = lookup.find(IRIS_CLASS);
			// getMethod finds only a public reload with no parameters, and the null receiver works
			// only if it is static.
			irisClass.getMethod("reload").invoke(null);
			LOGGER.info("Minecraft 1.21: a shaderbeállítások futás közben újratöltve: {}",
				shaderPackFilename == null ? "kikapcsolás" : shaderPackFilename);
		} catch (ClassNotFoundException ignored) {
			// Az Iris nincs telepítve.
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			LOGGER.warn("Minecraft 1.21: nem sikerült futás közben újratölteni az Iris shadert.", exception);
		}
	}

	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	interface ClassLookup {
		/**
		 * A ClassNotFoundException thrown here is the one failure reloadShader skips without
		 * logging.
		 */
		Class<?> find(String className) throws ClassNotFoundException;
	}
}
