package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InstallerCohortTransaction {
	private static final Logger LOGGER = LoggerFactory.getLogger("MinewildModInstaller");

	@FunctionalInterface
	interface Mover { void move(Path source, Path target) throws IOException; }

	private record Entry(Path source, Path target, Map<String, String> hashes, boolean existed, Path staged, Path backup, Path restore) {}

	private InstallerCohortTransaction() {}

	static void install(Path workRoot, Map<Path, Path> sources, Map<Path, Map<String, String>> hashes) throws IOException {
		install(workRoot, sources, hashes, (source, target) -> Files.move(source, target, StandardCopyOption.REPLACE_EXISTING));
	}

	static void install(Path workRoot, Map<Path, Path> sources, Map<Path, Map<String, String>> hashes, Mover mover) throws IOException {
		if (workRoot == null || sources == null || hashes == null || mover == null) throw new IOException("Hiányos modkészlet-tranzakció.");
		if (sources.isEmpty()) return;
		Path work = workRoot.toAbsolutePath().normalize();
		List<Entry> entries = prepare(work, sources, hashes);
		List<Path> ownedFiles = new ArrayList<>();
		List<Entry> attempted = new ArrayList<>();
		Path directory = null;
		IOException failure = null;
		boolean preserveBackups = false;
		try {
			Files.createDirectories(work);
			directory = Files.createTempDirectory(work, ".minewild-cohort-");
			List<Entry> stagedEntries = new ArrayList<>();
			for (int index = 0; index < entries.size(); index++) {
				Entry entry = entries.get(index);
				Path staged = directory.resolve("stage-" + index + ".bin");
				Path backup = directory.resolve("backup-" + index + ".bin");
				Path restore = directory.resolve("restore-" + index + ".bin");
				Entry owned = new Entry(entry.source(), entry.target(), entry.hashes(), entry.existed(), staged, backup, restore);
				stagedEntries.add(owned);
				ownedFiles.add(staged);
				Files.copy(entry.source(), staged);
				if (!InstallerDownloadValidation.isValidArchive(staged, entry.hashes())) throw new IOException("A modkészlet előkészített fájlja nem ellenőrizhető: " + entry.target());
			}
			for (Entry entry : stagedEntries) {
				if (entry.existed()) {
					ownedFiles.add(entry.backup());
					Files.copy(entry.target(), entry.backup(), StandardCopyOption.COPY_ATTRIBUTES);
					if (Files.mismatch(entry.target(), entry.backup()) != -1L) throw new IOException("A mod eredeti fájljának mentése nem egyezik: " + entry.target());
				} else if (Files.exists(entry.target(), LinkOption.NOFOLLOW_LINKS)) throw new IOException("A mod célfájlja az előkészítés közben létrejött: " + entry.target());
			}
			for (Entry entry : stagedEntries) {
				attempted.add(entry);
				try { mover.move(entry.staged(), entry.target()); }
				catch (IOException exception) { throw new IOException("A modkészlet fájlja nem cserélhető: " + entry.target(), exception); }
			}
		} catch (IOException exception) {
			failure = exception;
			// Roll back the replaced targets in reverse order.
			for (int index = attempted.size() - 1; index >= 0; index--) {
				Entry entry = attempted.get(index);
				try {
					if (entry.existed()) {
						ownedFiles.add(entry.restore());
						Files.copy(entry.backup(), entry.restore(), StandardCopyOption.COPY_ATTRIBUTES);
						mover.move(entry.restore(), entry.target());
					} else Files.deleteIfExists(entry.target());
				} catch (IOException rollbackFailure) {
					preserveBackups = true;
					failure.addSuppressed(new IOException("A mod nem állítható vissza: " + entry.target() + "; az eredeti mentése megmaradt: " + entry.backup(), rollbackFailure));
				}
			}
			if (preserveBackups) failure.addSuppressed(new IOException("A visszaállításhoz szükséges fájlok megmaradtak: " + directory));
		} finally {
			if (!preserveBackups) {
				IOException cleanupFailure = cleanup(directory, ownedFiles);
				if (cleanupFailure != null) {
					if (failure != null) failure.addSuppressed(cleanupFailure);
					else LOGGER.warn("A modkészlet telepítve lett, de az ideiglenes fájlok megmaradtak: {}", directory, cleanupFailure);
				}
			}
		}
		if (failure != null) throw failure;
	}

	private static List<Entry> prepare(Path work, Map<Path, Path> sources, Map<Path, Map<String, String>> hashes) throws IOException {
		List<Entry> entries = new ArrayList<>();
		Set<Path> targets = new HashSet<>();
		for (Map.Entry<Path, Path> source : sources.entrySet()) {
			if (source.getKey() == null || source.getValue() == null) throw new IOException("Hiányzó forrás vagy cél a modkészletben.");
			Path target = source.getKey().toAbsolutePath().normalize();
			Path cached = source.getValue().toAbsolutePath().normalize();
			Map<String, String> expected = hashes.get(source.getKey());
			if (expected == null || expected.isEmpty()) throw new IOException("Hiányzó ellenőrzőösszeg a mod céljához: " + target);
			try {
				expected = Map.copyOf(expected);
			} catch (NullPointerException exception) {
				throw new IOException("Hibás ellenőrzőösszeg a mod céljához: " + target, exception);
			}
			if (!targets.add(target)) throw new IOException("Ismétlődő modcél: " + target);
			if (target.getParent() == null || !Files.isDirectory(target.getParent()) || work.startsWith(target.getParent())) throw new IOException("A mod célmappája hibás, vagy a munkamappa a modok között van: " + target);
			boolean exists = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
			if (exists && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) throw new IOException("A mod célja nem közönséges fájl: " + target);
			if (!InstallerDownloadValidation.isValidArchive(cached, expected)) throw new IOException("A mod gyorsítótárazott forrása nem ellenőrizhető: " + cached + "; cél: " + target);
			entries.add(new Entry(cached, target, expected, exists, null, null, null));
		}
		return entries;
	}

	private static IOException cleanup(Path directory, List<Path> ownedFiles) {
		IOException failure = null;
		List<Path> paths = new ArrayList<>(ownedFiles);
		if (directory != null) paths.add(directory);
		for (Path path : paths) {
			try { Files.deleteIfExists(path); }
			catch (IOException exception) {
				if (failure == null) failure = new IOException("A tranzakció ideiglenes fájlja nem törölhető: " + path, exception);
				else failure.addSuppressed(exception);
			}
		}
		return failure;
	}
}
