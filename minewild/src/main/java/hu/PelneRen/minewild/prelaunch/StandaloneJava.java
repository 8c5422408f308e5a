/*
 * Finds the running JVM's launcher and copies named classes, their nested classes and resources
 * from the classpath into a directory, so a separate JVM can run them with -cp.
 */
package hu.PelneRen.minewild.prelaunch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

final class StandaloneJava {
	private StandaloneJava() {}

	static Path executable() {
		Path bin = Path.of(System.getProperty("java.home"), "bin");
		// Uses javaw.exe when it exists in java.home/bin, and java otherwise.
		return Files.isRegularFile(bin.resolve("javaw.exe")) ? bin.resolve("javaw.exe") : bin.resolve("java");
	}

	static void copyClasses(Path classPath, Class<?>... roots) throws IOException {
		for (Class<?> type : roots) {
			String resource = type.getName().replace('.', '/') + ".class";
			copyResource(classPath, type, "/" + resource);
			// Recursing into declared classes also copies nested types, such as RestartMonitor's
			// Status and listeners.
			copyClasses(classPath, type.getDeclaredClasses());
		}
	}

	static void copyResource(Path classPath, Class<?> owner, String resource) throws IOException {
		// The leading slash is dropped to form a relative path. A missing resource raises
		// IOException, and an existing output file makes Files.copy fail.
		Path output = classPath.resolve(resource.substring(1));
		Files.createDirectories(output.getParent());
		try (InputStream input = owner.getResourceAsStream(resource)) {
			if (input == null) throw new IOException("A segéd egyik fájlja hiányzik: " + resource);
			Files.copy(input, output);
		}
	}
}
