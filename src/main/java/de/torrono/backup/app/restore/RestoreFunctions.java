package de.torrono.backup.app.restore;

import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.LogLevel;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.ConnectionInfo;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.InsufficientMemoryException;
import de.torrono.backup.shared.utils.MandantTxtRewriter;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.backup.shared.utils.Zip;
import de.torrono.backup.shared.utils.log.LogSetup;
import de.torrono.core.crypt.GDICryptUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.logging.log4j.Logger;

/**
 * Static helpers for restoring one tenant from a backup ZIP, plus the dialog listing open database
 * connections. The counters and time fields are static, so concurrent restores in one JVM would
 * share them.
 */
public class RestoreFunctions {
	/**
	 * Variable zum Speichern des aktuellen Backup-Status (abgeschlossen).
	 */
	private static int completedDatabases;
	/**
	 * Variable zum Speichern des aktuellen Backup-Status (Fehler).
	 */
	private static int failedDatabases;
	/**
	 * Variable zum Speichern der Backup-Dauer.
	 */
	private static String duration;
	/**
	 * Variable zum Speichern des Backup-Startdatums.
	 */
	private static LocalDateTime started;
	/**
	 * Variable zum Speichern des Backup-Enddatums.
	 */
	private static LocalDateTime finished;

	/**
	 * Added on top of the computed peak, so the required space is peak × 1.15.
	 */
	static final double RESERVE = 0.15; // 15% Puffer

	/**
	 * Byte sums for one ZIP, split into .fdb entries and all other file entries. Directory entries
	 * are not counted.
	 */
	private static class ZipUncompressedSizes {
		long sumFdb;    // Summe unzip Größe der .fdb Einträge (unzip)
		long sumOthers; // Summe unzip Größe der restlichen Einträge
	}

	/**
	 * Size estimate for one database. fdbBytes is 0 when foundInZip is false.
	 */
	private static class DbEstimate {
		String name;        // DB-Basename ohne .fdb
		long fdbBytes;      // vorhandene oder geschätzte unzip Bytes
		boolean foundInZip; // ob es diesen .fdb-Eintrag in der ZIP gab
	}

	private static final class ZipEntryInfo {
		final String entryName;          // Originalpfad in der ZIP
		final String baseName;           // Dateiname ohne Pfad und ohne .fdb
		final long uncompressedBytes;    // echte unzip Größe

		ZipEntryInfo(String entryName, String baseName, long uncompressedBytes) {
			this.entryName = entryName;
			this.baseName = baseName;
			this.uncompressedBytes = uncompressedBytes;
		}
	}

	/**
	 * Methode zum Wiederherstellen einer Datenbank
	 *
	 * @param job			Job, zu dem die Datenbank gehört.
	 * @param tableProduct	Produkt in der TableView, zu dem die Datenbank gehört
	 * @param tableTenant	Mandant in der TableView, zu dem die Datenbank gehört.
	 * @param safeFolderName Name des zu nuntzenden Backup-Ordners
	 * @param adaptPaths	Datenbankpfade anpassen
	 * @throws Exception	Wenn beim Ausführen der Funktion ein Fehler auftritt.
	 */
	public static void restoreDatabase(Job job, Product tableProduct, Tenant tableTenant, String safeFolderName, boolean adaptPaths) throws Exception {
		// The counters are reset on every call because they are static and would otherwise carry
		// over from the previous restore.
		completedDatabases = 0;
		failedDatabases = 0;
		LocalDateTime zipTime = LocalDateTime.now();
		String timestamp = zipTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss"));

		String logDir = DataStore.getAppDataDir().resolve("Logs").toString();
		// Every character other than a letter, digit, dot or hyphen becomes "_", so "Job A/1"
		// gives "Job_A_1".
		String cleanJobName = job.getName().trim().replaceAll("[^\\p{L}\\p{N}.\\-]", "_");
		String logFileName = Paths.get(logDir, cleanJobName + "(Restore)-" + timestamp + ".log").toString();

		// zipTime is used for both the logger and logFileName, so the logger and the attachment
		// name use the same instant.
		Logger logger = LogSetup.createJobLogger(job.getId(), job.getName(), "Restore", zipTime, logDir, LogLevel.ALLES);
		started = LocalDateTime.now();

		try {
			for (Product product : job.getProducts()) {
				for (Tenant tenant : product.getTenants()) {
					// Nur den passenden Tenant behandeln
					if (product.getName().equals(tableProduct.getName()) && tenant.getName().equals(tableTenant.getName())) {
						Path zipPath = Path.of(job.getBackupPath().toString(), safeFolderName);
						// An alternative path takes priority over the regular one. The exception
						// is thrown only when both are null.
						final Path uncMandantenPfad = Optional.ofNullable(tenant.getAltPath()).orElse(tenant.getPath());
						if (uncMandantenPfad == null) {
							throw new IllegalStateException("Kein Restore-Pfad gesetzt für Tenant: " + tenant.getName());
						}

						// The safety copy and the copied ZIP sit next to the tenant folder, not
						// inside it, so the unpacking into the tenant folder does not touch them.
						final Path restoreBackupDir = uncMandantenPfad.getParent().resolve(tenant.getName() + "_WIEDERHERSTELLUNG_ALT");
						Path zipAtTarget = uncMandantenPfad.getParent().resolve(safeFolderName);

						try {
							// Beim Import-Job werden die DBs aus der ZIP gelesen, sonst aus der Tenant-Konfiguration
							final List<DbEstimate> perDb;
							// Exact name match. Only this job type takes its database list from
							// the ZIP contents instead of the tenant configuration.
							if (job.getName().equals("Import-Job")) {
								perDb = estimatePerDatabaseFromZip(zipPath);
							} else {
								perDb = estimatePerDatabase(tenant, zipPath);
							}
							// These sums are only written to the log. assertEnoughDiskSpace reads
							// the ZIP again for its own figures.
							final long F_sum = perDb.stream().mapToLong(d -> d.fdbBytes).sum();
							final ZipUncompressedSizes s = getUncompressedSizesFromZip(zipPath);
							final long E_sum = s.sumOthers;
							final long Z = Files.size(zipPath);

							logger.info("=== Platz-Schätzung (vor Restore) ===");
							for (DbEstimate d : perDb) {
								logger.info("DB {} – FDB(unzip): {}, in ZIP: {}", d.name, human(d.fdbBytes), d.foundInZip);
							}
							logger.info("Summen – FDBs(unzip): {}, Entpackt sonstige: {}, ZIP-Datei: {}",
									human(F_sum), human(E_sum), human(Z));
							// Only a lack of space stops the restore. Any other failure in this
							// block, such as an unreadable ZIP or a missing tenant folder, is
							// logged as a warning and the restore continues.
							assertEnoughDiskSpace(zipPath, uncMandantenPfad);
						} catch (InsufficientMemoryException noSpace) {
							logger.error(noSpace.getMessage());
							throw noSpace;
						} catch (Exception ex) {
							logger.warn("Speicherprüfung konnte nicht vollständig durchgeführt werden: {}", ex.getMessage());
						}

						// ZIP an Zielort kopieren
						Files.copy(zipPath, zipAtTarget, StandardCopyOption.REPLACE_EXISTING);
						logger.info("ZIP an Zielort kopiert: {}", zipAtTarget);

						// Bestehendes Backup löschen
						if (Files.exists(restoreBackupDir)) {
							deleteDirectoryRecursively(restoreBackupDir.toFile());
						}

						// Mandantenordner kopieren
						if (Files.exists(uncMandantenPfad)) {
							copyFilesRecursively(uncMandantenPfad.toString(), restoreBackupDir.toString());
							logger.info("Mandanten-Ordner als Backup kopiert nach: {}", restoreBackupDir);
						}

						// mandant.txt files changen suffix, damit diese nicht überschrieben werden
						renameMandantFiles(restoreBackupDir);

						// ZIP entpacken, danach die _neu.fdb-Dateien anstelle der alten .fdb setzen
						Zip.unzipOverwrite(zipAtTarget.toString(), uncMandantenPfad.toString(), tenant.retrieveEncryptedZipPassword());

						// Only files directly in the tenant folder are matched; subfolders are not
						// searched.
						try (DirectoryStream<Path> neuDbStream = Files.newDirectoryStream(uncMandantenPfad, "*_neu.fdb")) {
							for (Path newDbPath : neuDbStream) {
								String fileName = newDbPath.getFileName().toString();
								// The suffix is matched case-insensitively, e.g. "Kunde_NEU.fdb"
								// becomes "Kunde.fdb".
								String originalName = fileName.replaceAll("(?i)_neu\\.fdb$", ".fdb");
								Path originalDbPath = uncMandantenPfad.resolve(originalName);

								// A failure is counted per file and the loop goes on, so the other
								// databases are still replaced.
								try {
									if (Files.exists(originalDbPath)) {
										Files.delete(originalDbPath); // Alte Datei löschen
										logger.info("Alte Datenbank gelöscht: {}", originalDbPath);
									}
									Files.move(newDbPath, originalDbPath, StandardCopyOption.REPLACE_EXISTING); // Umbenennen
									// The Firebird server (user firebird here) must be able to open the restored file.
									if (!com.sun.jna.Platform.isWindows()) Files.setPosixFilePermissions(originalDbPath, java.nio.file.attribute.PosixFilePermissions.fromString("rw-rw-rw-"));
									logger.info("Datenbank erfolgreich ersetzt: {} -> {}", newDbPath, originalDbPath);
									completedDatabases++;
								} catch (IOException e) {
									logger.error("Fehler beim Ersetzen der Datenbank {}: {}", originalDbPath, e.getMessage());
									failedDatabases++;
								}
							}
						}
						logger.info("ZIP entpackt nach: {}", uncMandantenPfad);

						// Fehlerbehandlung
						if (failedDatabases > 0) {
							throw new IOException(failedDatabases + " Datenbank(en) konnten nicht ersetzt werden. Möglicherweise ist die Datei noch in Verwendung.");
						}

						// Temporäre ZIP-Datei entfernen
						Files.deleteIfExists(zipAtTarget);
						// Runs after the databases are in place, so it rewrites the restored
						// mandant.txt files.
						if (adaptPaths) {
							logger.info("Starte Pfadanpassung der mandant.txt in: {}", uncMandantenPfad);
							MandantTxtRewriter.rewrite(uncMandantenPfad, logger);
						}

						// Abschlusslogs
						finished = LocalDateTime.now();
						duration = Utils.calcDuration(started, finished);
						logger.info("Mandant {} komplett wiederhergestellt", tenant.getName());
						logger.info("Dauer: {}", duration);

						// Email schicken
						if (job.isSendEmail() && !job.isOnlySendEmailOnError()) {
							String html = Utils.createHTMLString(
									job,
									duration,
									Status.FINISHED,
									false,
									true,
									failedDatabases,
									completedDatabases,
									Map.of(tenant, zipPath.toString())
							);
							Utils.sendBackupNotification(job, Status.FINISHED, html, logFileName, false, logger);
						}
					}
				}
			}
		} finally {
			LogSetup.closeLogger(job.getId());
		}
	}

	/**
	 * Ermittelt summierte UNZIPPED-Größen aus einer ZIP:
	 *  - sumFdb: Summe aller Einträge, die auf .fdb enden
	 *  - sumOthers: Summe aller sonstigen Einträge (ohne Verzeichnisse)
	 * Grundlage: e.getSize() (uncompressed). Falls -1, wird die Größe durch
	 * Streamen der Einträge ermittelt.
	 */
	private static ZipUncompressedSizes getUncompressedSizesFromZip(Path zip) throws IOException {
		ZipUncompressedSizes out = new ZipUncompressedSizes();
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			Enumeration<? extends ZipEntry> en = zf.entries();
			byte[] buf = new byte[8192];

			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (e.isDirectory()) continue;

				String name = e.getName().toLowerCase(Locale.ROOT);
				long uncompressed = e.getSize(); // echte Größe, falls im Header vorhanden

				if (uncompressed < 0L) {
					// Größe nicht im Header → Stream lesen
					try (InputStream is = zf.getInputStream(e)) {
						long sum = 0L;
						int r;
						while ((r = is.read(buf)) != -1) sum += r;
						uncompressed = sum;
					}
				}

				if (name.endsWith(".fdb")) {
					out.sumFdb += Math.max(uncompressed, 0L);
				} else {
					out.sumOthers += Math.max(uncompressed, 0L);
				}
			}
		}
		return out;
	}

	/**
	 * Baut eine Map aller .fdb-Einträge mit Key=Basename ohne .fdb (lowercase)
	 * und Value=vorhandene uncompressed Bytes (oder compressed als Fallback).
	 */
	private static Map<String, Long> mapFdbUncompressedFromZip(Path zip) throws IOException {
		Map<String, Long> map = new HashMap<>();
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (e.isDirectory()) continue;
				if (!e.getName().toLowerCase().endsWith(".fdb")) continue;

				long u = e.getSize(); // uncompressed
				if (u < 0L) {
					// Fallback: komprimierte Größe, wenn die unkomprimierte unbekannt ist
					u = Math.max(0L, e.getCompressedSize());
				}
				String base = Paths.get(e.getName()).getFileName().toString()
						.replaceAll("(?i)\\.fdb$", "");
				map.put(base.toLowerCase(Locale.ROOT), u);
			}
		}
		return map;
	}

	/**
	 * Schätzung anhand der konfigurierten Datenbanken des Tenants.
	 * Nutzt tenant.getDatabases() und ermittelt die .fdb-Größen aus der ZIP.
	 */
	private static List<DbEstimate> estimatePerDatabase(Tenant tenant, Path zipPath) throws IOException {
		Map<String, Long> fdbMap = mapFdbUncompressedFromZip(zipPath);
		List<DbEstimate> list = new ArrayList<>();

		for (Database db : tenant.getDatabases()) {
			String dbNameRaw = db.getNameProperty().replaceAll("(?i)\\.fdb$", ""); // DB-Basename
			String key = dbNameRaw.toLowerCase(Locale.ROOT);
			long fdb = fdbMap.getOrDefault(key, 0L);

			DbEstimate e = new DbEstimate();
			e.name = dbNameRaw;
			e.fdbBytes = fdb; // reine .fdb-Grösse aus ZIP
			e.foundInZip = fdbMap.containsKey(key);
			list.add(e);
		}
		return list;
	}

	/**
	 * Liest aus der ZIP alle .fdb-Dateien.
	 * Liefert Basenamen ohne .fdb und unzip Bytes aus der ZIP.
	 */
	private static List<DbEstimate> estimatePerDatabaseFromZip(Path zipPath) throws IOException {
		Map<String, Long> fdbMap = mapFdbUncompressedFromZip(zipPath);

		List<DbEstimate> list = new ArrayList<>();
		for (ZipEntryInfo z : listFdbsInZip(zipPath)) {
			String dbNameRaw = z.baseName.replaceAll("(?i)\\.fdb$", ""); // DB-Basename
			System.out.println(dbNameRaw);
			String key = dbNameRaw.toLowerCase(Locale.ROOT);
			long fdb = fdbMap.getOrDefault(key, 0L);

			DbEstimate e = new DbEstimate();
			e.name = dbNameRaw;
			e.fdbBytes = fdb; // direkt aus ZIP (unzip)
			e.foundInZip = fdbMap.containsKey(key);
			list.add(e);
		}
		return list;
	}

	/**
	 * Listet alle .fdb-Einträge in der ZIP mit UNZIPPED-Größe.
	 * - uncompressed aus Central Directory (unzip), Fallback: Stream zählen.
	 * - baseName ohne Pfad und ohne ".fdb"
	 */
	private static List<ZipEntryInfo> listFdbsInZip(Path zipPath) throws IOException {
		List<ZipEntryInfo> list = new ArrayList<>();
		try (ZipFile zf = new ZipFile(zipPath.toFile())) {
			Enumeration<? extends ZipEntry> en = zf.entries();
			byte[] buf = new byte[8192];
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (e.isDirectory()) continue;

				String name = e.getName(); // relativer Pfad in der ZIP
				if (!name.toLowerCase(Locale.ROOT).endsWith(".fdb")) continue;

				long uncompressed = e.getSize();
				if (uncompressed < 0L) {
					// fallback: tatsächliche unzip Bytes messen
					try (InputStream is = zf.getInputStream(e)) {
						long sum = 0L;
						int r;
						while ((r = is.read(buf)) != -1) sum += r;
						uncompressed = sum;
					}
				}

				// Basename ohne Pfad und ohne ".fdb"
				String base = Paths.get(name).getFileName().toString()
						.replaceAll("(?i)\\.fdb$", "");
				list.add(new ZipEntryInfo(name, base, Math.max(uncompressed, 0L)));
			}
		}
		return list;
	}

	/**
	 * Rekursive Größe eines Verzeichnisses (Bytes).
	 */
	private static long dirSize(Path dir) throws IOException {
		// A null or missing folder counts as 0 bytes. Files whose size cannot be read are skipped,
		// so the result can be too low.
		if (dir == null || Files.notExists(dir)) return 0L;
		final long[] sum = {0L};
		try (Stream<Path> walk = Files.walk(dir)) {
			walk.filter(Files::isRegularFile).forEach(p -> {
				try { sum[0] += Files.size(p); } catch (IOException ignored) {}
			});
		}
		return sum[0];
	}

	/**
	 * Bytes lesbar machen.
	 */
	private static String human(long bytes) {
		double b = bytes;
		String[] u = {"B","KB","MB","GB","TB"};
		int i = 0;
		while (b >= 1024 && i < u.length - 1) { b /= 1024; i++; }
		return String.format(Locale.US, "%.2f %s", b, u[i]);
	}

	/**
	 * Prüft Extra-Bedarf gegen freien Speicher auf Ziel-Volume.
	 */
	private static void assertEnoughDiskSpace(Path zipPath, Path tenantPath) throws IOException, InsufficientMemoryException {
		ZipUncompressedSizes s = getUncompressedSizesFromZip(zipPath);
		final long F = s.sumFdb;     // .fdb unzip
		final long E = s.sumOthers;  // sonstige unzip
		final long Z = Files.size(zipPath);

		long currentTenantSize = dirSize(tenantPath);

		// Worst case: parallel
		// Spitze A: aktueller Backup nochmal kopiert
		long copyOfTenant = currentTenantSize;
		long peakBackupCopy = copyOfTenant;

		// Spitze B: ZIP am Ziel + Restore-Backup (aktueller Target bereits Teil von copyOfTenant)
		long peakZipCopy = copyOfTenant + Z;

		// Spitze C: ZIP + aktueller Backup + entpackte Inhalte (.fdb + sonstige)
		long peakUnzip = copyOfTenant + Z + E + F;

		long needed = Math.max(peakBackupCopy, Math.max(peakZipCopy, peakUnzip));
		needed = (long) Math.ceil(needed * (1.0 + RESERVE));

		long free = Files.getFileStore(tenantPath).getUsableSpace(); // freier Speicher
		if (free < needed) {
			String msg = String.format(
					"Zu wenig Speicher auf %s.\nFrei: %s  |  Benötigt (inkl. Reserve): %s\n\n" +
							"Details:\n - ZIP (komprimiert): %s\n - Entpackt Nicht-FDB: %s\n - Entpackt FDB: %s\n - Aktueller Mandantenordner: %s (wird 1× kopiert)\n",
					tenantPath.getRoot(), human(free), human(needed), human(Z), human(E), human(F), human(currentTenantSize)
			);
			throw new InsufficientMemoryException(msg);
		}
	}

	/**
	 * Methode zum Kopieren der Datenbankdateien
	 *
	 * @param sourceDir Ursprüngliches Verzeichnis, aus dem die Datenbanken gezogen werden müssen.
	 * @param targetDir Verzeichnis, in das die Datenbanken kopiert werden müssen.
	 * @throws IOException Wenn ein Problem beim Kopieren oder Auslesen der Dateien auftritt.
	 */
	private static void copyFilesRecursively(String sourceDir, String targetDir) throws IOException {
		Path sourcePath = Path.of(sourceDir);
		Path targetPath = Path.of(targetDir);

		// Erstellen des Zielverzeichnisses, falls noch nicht vorhanden
		if (!Files.exists(targetPath)) {
			Files.createDirectories(targetPath);
		}

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourcePath)) {
			for (Path sourceFile : stream) {
				Path targetFile = targetPath.resolve(sourceFile.getFileName());

				if (Files.isDirectory(sourceFile)) {
					// Wenn es sich um ein Verzeichnis handelt, rekursiv kopieren
					if (!Files.exists(targetFile)) {
						Files.createDirectories(targetFile);
					}
					copyFilesRecursively(sourceFile.toString(), targetFile.toString());
				} else {
					// Datei kopieren und vorhandene Datei überschreiben
					try {
						Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException ex) {
						System.err.println("Fehler beim Kopieren von Datei: " + sourceFile);
						throw ex;
					}
				}
			}
		}
	}

	/**
	 * Hilfsmethode zum Löschen des Mandantenordners, wenn dieser bereits existiert.
	 *
	 * @param directory Ordner, der gelöscht werden soll.
	 */
	private static void deleteDirectoryRecursively(File directory) {
		File[] allContents = directory.listFiles();

		if (allContents != null) {
			for (File file : allContents) {
				deleteDirectoryRecursively(file);
			}
		}
		directory.delete();
	}

	/**
	 * Methode zum Ermitteln des Hostnamens einer Datenbank
	 *
	 * @param ipAddress IP-Adresse zu dem Host der Datenbank.
	 * @return Host-Name der Datenbank.
	 */
	public static String getHostName(String ipAddress) {
		if (ipAddress == null) return "";

		// Überprüfen, ob der String einen "/" enthält, und alles ab dort abschneiden
		if (ipAddress.contains("/")) {
			ipAddress = ipAddress.substring(0, ipAddress.indexOf("/"));
		}

		// Versuch, die IP-Adresse als "localhost" zu interpretieren
		if (ipAddress.equals("127.0.0.1")) {
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Versuch, den Hostnamen von der IP-Adresse zu ermitteln
		try {
			InetAddress addr = InetAddress.getByName(ipAddress);
			return addr.getHostName();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Klasse, die den Dialog speichert, welcher angezeigt wird, wenn ein
	 * Restore noch nicht durchgeführt werden kann weil noch Verbindungen
	 * bestehen.
	 */
	public static class ConnectionDialog {
		/**
		 * Holds only the most recently created dialog; getAlert returns that instance.
		 */
		private static Dialog<String> alert;

		/**
		 * Startet einen Dialog, der die Verbindungen darstellt
		 *
		 * @param server Server, auf dem die Facility liegt.
		 * @param database DB-Config der Facility, auf welche eine Wiederherstellung durchgeführt werden soll.
		 * @return String, ob der Dialog bejaht oder verneint wurde.
		 */
		public static Optional<String> showConnectionDialog(Server server, Database database) {
			alert = new Dialog<>();
			alert.setTitle("Offene Verbindungen");
			alert.initOwner(BackupApplication.stage);
			alert.setResizable(true);

			// The query runs before the dialog is shown; a database failure surfaces as a
			// RuntimeException from here.
			ObservableList<ConnectionInfo> connectionInfoList = getConnectionInfoList(server, database);

			DialogPane alertPane = new DialogPane();
			alertPane.setPadding(UIConstants.PADDING_0_10_0_10);
			alert.setDialogPane(alertPane);
			BorderPane borderPane = new BorderPane();
			VBox vBox = new VBox(new Text("Es bestehen noch folgende offene Verbindungen: "));
			vBox.setPadding(UIConstants.PADDING_0_0_10_0);
			vBox.setAlignment(Pos.CENTER);
			borderPane.setTop(vBox);

			borderPane.setCenter(createTableView(connectionInfoList));

			borderPane.setBottom(createButtonBox(alert));

			alertPane.setContent(borderPane);

			// Bevorzugte, minimale und maximale Größe des Dialogs
			alert.getDialogPane().setPrefSize(900, 450);
			alert.getDialogPane().setMinSize(800, 400);  // Minimum size to maintain layout
			alert.getDialogPane().setMaxSize(1000, 500); // Maximum size (optional)

			// The window exists only once the dialog pane is set, so this has to follow
			// setDialogPane.
			alert.getDialogPane().getScene().getWindow().sizeToScene();

			return alert.showAndWait();
		}

        /**
         * Methode zum Holen der Informationen zu den offenen Verbindungen einer Datenbank
         *
         * @param server   Server, auf dem die Datenbank liegt.
         * @param database DB-Config der Datenbank, auf welche eine Wiederherstellung durchgeführt werden soll.
         * @return Liste von Verbindungen, die noch offen sind.
         */
        public static ObservableList<ConnectionInfo> getConnectionInfoList(Server server, Database database) {
            // The database path from the configuration is appended as-is after host and port.
            String url = "jdbc:firebirdsql://" + server.getHost() + ":" + server.getPort() + "/" + database.getPathProperty();

            ObservableList<ConnectionInfo> connectionInfos = FXCollections.observableArrayList();

            try (Connection conn = DriverManager.getConnection(url, server.getUsername(), GDICryptUtils.decrypt(server.getPassword()))) {
                boolean hasUserTable = doesUserTableExist(conn);

                // Excludes this program's own connection and local attachments without a remote
                // address. Ordered by address, then attachment name, then PID.
                String query = hasUserTable
                        ? "SELECT\n" +
                        "  m.MON$ATTACHMENT_NAME, m.MON$REMOTE_ADDRESS, m.MON$REMOTE_PID,\n" +
                        "  m.MON$TIMESTAMP, m.MON$REMOTE_PROCESS,\n" +
                        "  COALESCE(u.BEDIENERNAME, 'Unbekannt') AS BEDIENERNAME\n" +
                        "FROM MON$ATTACHMENTS m\n" +
                        "LEFT JOIN usertable u ON m.MON$ATTACHMENT_ID = u.FBATTACHID\n" +
                        "WHERE m.MON$ATTACHMENT_ID <> CURRENT_CONNECTION\n" +
                        "    AND m.MON$REMOTE_ADDRESS IS NOT NULL\n" +
                        "ORDER BY 2,1,3;\n"
                        : "SELECT\n" +
                        "  m.MON$ATTACHMENT_NAME, m.MON$REMOTE_ADDRESS, m.MON$REMOTE_PID,\n" +
                        "  m.MON$TIMESTAMP, m.MON$REMOTE_PROCESS,\n" +
                        "  'Unbekannt' AS BEDIENERNAME\n" +
                        "FROM MON$ATTACHMENTS m\n" +
                        "WHERE m.MON$ATTACHMENT_ID <> CURRENT_CONNECTION\n" +
                        "    AND m.MON$REMOTE_ADDRESS IS NOT NULL\n" +
                        "ORDER BY 2,1,3;\n";

                try (PreparedStatement stmt = conn.prepareStatement(query);
                     ResultSet resultSet = stmt.executeQuery()) {
                    while (resultSet.next()) {
                        LocalDateTime timestamp = resultSet.getTimestamp("MON$TIMESTAMP").toLocalDateTime();
                        // May be null when the host lookup fails.
                        String remoteAddress = getHostName(resultSet.getString("MON$REMOTE_ADDRESS"));
                        // getLong returns 0 for SQL NULL; wasNull maps that back to null.
                        Long remotePID = resultSet.getLong("MON$REMOTE_PID");
                        if (resultSet.wasNull()) remotePID = null; // Überprüfen auf NULL
                        String remoteProcess = resultSet.getString("MON$REMOTE_PROCESS");
                        String bedienerName = resultSet.getString("BEDIENERNAME");

                        connectionInfos.add(new ConnectionInfo(timestamp, remoteAddress, remotePID, remoteProcess, bedienerName));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Fehler beim Abrufen der Verbindungen", e);
            }

            return connectionInfos;
        }

        /**
		 * Methode um eine spezielle Datenbanktabelle zu überprüfen
		 *
		 * @param conn Verbindung mit der entsprechenden Datenbank, welche überprüft werden soll.
		 * @return Zurückgibt, ob die Tabelle existiert oder nicht.
		 */
		private static boolean doesUserTableExist(Connection conn) {
			// Unquoted identifiers such as usertable are stored upper-case in the system tables,
			// hence the upper-case literal.
			String query = "SELECT 1 FROM RDB$RELATIONS WHERE RDB$RELATION_NAME = 'USERTABLE'";
			try (PreparedStatement stmt = conn.prepareStatement(query);
				 ResultSet rs = stmt.executeQuery()) {
				return rs.next(); // Wenn ResultSet Einträge hat, existiert die Tabelle
			} catch (SQLException e) {
				return false; // Bei einem Fehler wird angenommen, dass die Tabelle nicht existiert
			}
		}

		/**
		 * Methode zum Erzeugen der TableView
		 *
		 * @param connectionInfos Liste von Verbindungen, die die Tabelle beinhalten wird.
		 * @return TableView mit den Verbindungen.
		 */
		private static TableView<ConnectionInfo> createTableView(ObservableList<ConnectionInfo> connectionInfos) {
			TableView<ConnectionInfo> tableView = new TableView<>();
			tableView.setItems(connectionInfos);

			// Make columns resize dynamically
			tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

			// Define columns with proportional widths (percentage-based)
			TableColumn<ConnectionInfo, String> dateColumn = new TableColumn<>("Datum");
			dateColumn.setCellValueFactory(cellData -> cellData.getValue().getDate());

			TableColumn<ConnectionInfo, String> hostColumn = new TableColumn<>("Rechner");
			hostColumn.setCellValueFactory(cellData -> cellData.getValue().getHostName());

			TableColumn<ConnectionInfo, String> applicationColumn = new TableColumn<>("Programm");
			applicationColumn.setCellValueFactory(cellData -> cellData.getValue().getApplication());

			TableColumn<ConnectionInfo, String> userColumn = new TableColumn<>("Bediener");
			userColumn.setCellValueFactory(cellData -> cellData.getValue().getUserName());

			TableColumn<ConnectionInfo, Long> pIDColumn = new TableColumn<>("Prozess ID");
			pIDColumn.setCellValueFactory(cellData -> cellData.getValue().getProcessID().asObject());

			// Bind column widths to table width for percentage-based resizing
			dateColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.2));     // 20% for Timestamp
			hostColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.20));    // 20% for Host Name
			applicationColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.3)); // 30% for Application
			userColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));    // 15% for User Name
			pIDColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));     // 15% for PID

			// Display order differs from the definition order: date, operator, host, program, PID.
			// The bound widths add up to 100%.
			tableView.getColumns().addAll(dateColumn, userColumn, hostColumn, applicationColumn, pIDColumn);

			// Expand table dynamically, but respect min height
			tableView.setPrefHeight(400);
			tableView.setMinHeight(300);
			tableView.setMaxHeight(500); // Optional limit

			return tableView;
		}


		/**
		 * Methode zum Erzeugen der Button-Box
		 *
		 * @param alert Dialog indem die Box integriert wird.
		 * @return Gibt die Vbox zurück, welche die Buttons beinhaltet.
		 */
		private static VBox createButtonBox(Dialog<String> alert) {
			VBox bottomBox = new VBox();
			bottomBox.setSpacing(10);

			Button cancelButton = new Button("Abbrechen");
			// Setting a result closes the dialog and becomes the value returned by showAndWait.
			cancelButton.setOnAction(e -> alert.setResult("no"));
			Button okButton = new Button("Ja");
			okButton.setOnAction(e -> alert.setResult("yes"));
			HBox buttonBox = new HBox(10, okButton, cancelButton);
			buttonBox.setSpacing(10); // Abstand zwischen den Buttons
			buttonBox.setAlignment(Pos.CENTER); // Buttons mittig ausrichten

			bottomBox.setAlignment(Pos.CENTER);
			bottomBox.getChildren().addAll(new Text("Möchten Sie diese Verbindungen trennen?"), buttonBox);
			return bottomBox;
		}

		/**
		 * Getter für den Dialog.
		 * @return Dialog.
		 */
		public static Dialog<String> getAlert() {
			return alert;
		}
	}

        /**
         * Only the top level of the folder is searched. The new name is built from the lower-cased
         * name, so "Mandant.TXT" becomes "mandant.txt.alt". An existing ".alt" file of that name
         * is replaced. A missing folder is a no-op.
         */
        private static void renameMandantFiles(Path restoreBackupDir) throws IOException {
            if (Files.exists(restoreBackupDir) && Files.isDirectory(restoreBackupDir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(restoreBackupDir)) {
                    for (Path entry : stream) {
                        String fileName = entry.getFileName().toString().toLowerCase(Locale.ROOT);
			    if (fileName.contains("mandant") && fileName.endsWith(".txt")) {
				Path newName = entry.resolveSibling(fileName + ".alt");
				Files.move(entry, newName, StandardCopyOption.REPLACE_EXISTING);
                            }
                    }
		}
            }
	}
}
