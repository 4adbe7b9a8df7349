/*
 * Runs one backup job: for each tenant of each product, every database selected for backup is
 * written by a Firebird server to an .fbk file and restored into a validate database beside the
 * original as a check. The restored copy, or the .fbk when the restore is skipped, is zipped
 * together with the tenant's other files in ALL folder mode. The ZIP is then moved to the job's
 * backup path. Each tenant's databases run as Callables on a fixed thread pool, and a static lock
 * per database path serialises work on the same file within this process. Static maps keyed by
 * tenant carry swap plans and pending validate databases between the tasks, performSwap and the
 * cleanup in finally blocks. Status and progress go to the JavaFX thread for Play starts and to
 * the service client otherwise, and old archives with their logs are pruned afterwards.
 */
package de.torrono.backup.app.backup;

import de.torrono.backup.Constants;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.service.ServiceMain;
import de.torrono.backup.shared.CompactExceptionInfo;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.FolderMode;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.LogLevel;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.FB;
import de.torrono.backup.shared.utils.InsufficientMemoryException;
import de.torrono.backup.shared.utils.UserFriendlyException;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.backup.shared.utils.log.LogSetup;
import de.torrono.core.crypt.GDICryptUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupFunctions implements Runnable {

    private final Job job;
    /**
     * True for runs started with the UI's play action; updateJobStatus only acts then, and status
     * updates go to the JavaFX thread instead of ServiceMain.
     */
    private boolean isStartedWithPlay;
    /**
     * Receives the running progress sum from updateProgress on the JavaFX thread, and 0.0 at the
     * end of a run; it may stay null.
     */
    private Consumer<Double> onProgressUpdate;
    /**
     * Created at the start of each executeBackup call; it is null if the run fails before that,
     * which run() and cleanupPendingForTenant check.
     */
    private Logger logger;
    private LocalDateTime finished;
    /**
     * Sum of all progress increments. With n selected databases across the whole job, each step is
     * 1/(5n), so 2 databases give steps of 0.1 and the sum reaches 1.0 after all ten.
     */
    private double currentProgress = 0.0;
    private String duration;
    /**
     * Counted by the pool tasks under synchronized(this) and passed into the notification email.
     */
    private int completedDatabases = 0;
    private int failedDatabases = 0;

    /**
     * Shared by every instance: per tenant, the swap plans the tasks produce, consumed after all
     * of that tenant's tasks finish and removed after the swaps or on failure.
     */
    private static final ConcurrentMap<Tenant, List<SwapPlan>> SWAPS = new ConcurrentHashMap<>();
    /**
     * Validate databases kept on the server for a pending swap; an entry leaves through
     * unregisterValidate after a successful move, or through cleanupPendingForTenant, which drops
     * and deletes it.
     */
    private static final ConcurrentMap<Tenant, List<SwapPlan>> PENDING_VALIDATES = new ConcurrentHashMap<>();
    /**
     * One monitor object per database key; entries are only added in this class, so the same key
     * always yields the same monitor for every job in the process.
     */
    private static final ConcurrentHashMap<String, Object> DB_LOCKS = new ConcurrentHashMap<>();

    public void setOnProgressUpdate(Consumer<Double> onProgressUpdate) {
        this.onProgressUpdate = onProgressUpdate;
    }

    /**
     * Constructor for runs not started with Play; status and progress are then sent through
     * ServiceMain.
     */
    public BackupFunctions(Job job) {
        this(job, false);
    }

    public BackupFunctions(Job job, boolean isStartedWithPlay) {
        this.job = job;
        this.isStartedWithPlay = isStartedWithPlay;
    }

    /**
     * Entry point for the executing thread; anything thrown by executeBackup is printed and logged
     * but not rethrown, so the thread ends normally.
     */
    @Override
    public void run() {
        try {
            executeBackup();
        } catch (Exception e) {
            e.printStackTrace();
            if (logger != null)
                logger.error("Backup Thread Error", e);
        }
    }

    /**
     * RUNNING also stamps lastStarted and marks the job not runnable, which makes the
     * getIsRunnable check in executeBackup refuse a second start while this one runs.
     */
    private void updateJobStatus(Status status) {
        if (isStartedWithPlay) {
            Platform.runLater(() -> {
                job.setLastBackup(status);
                if (status == Status.RUNNING) {
                    job.setLastStarted(LocalDateTime.now().format(Constants.DD_MM_YYYY_HH_MM_SS));
                    job.setIsRunnable(false);
                }
            });
        }
    }

    /**
     * Works through products and tenants in order on the calling thread, submits each tenant's
     * database tasks to the pool and waits for all of them before swapping, zipping and cleaning
     * up that tenant. A failure in one tenant is rethrown, leaving the loops, so later tenants are
     * not processed. The outer finally cleans pending validate databases, shuts the pool down,
     * resets progress and closes the job logger on every path, including early returns.
     */
    private void executeBackup() throws Exception {
        Path tempBackupWorkDir = null;
        Path localWorkDir = null;
        boolean notDeleteTempDir = false;
        ExecutorService executor = null;

        String logDirPath = DataStore.getAppDataDir().resolve("Logs").toString();
        LocalDateTime zipTime = LocalDateTime.now();
        String timestamp = zipTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss"));
        // Trims the name and turns every character that is not a letter, digit, dot or hyphen into
        // an underscore, e.g. "Täglich 1/2" becomes "Täglich_1_2".
        String cleanJobName = job.getName().trim().replaceAll("[^\\p{L}\\p{N}.\\-]", "_");
        String finalLogFileName = Paths.get(logDirPath, cleanJobName + "(Backup)-" + timestamp + ".log").toString();

        try {
            AtomicBoolean skippedRestore = new AtomicBoolean(false);
            AtomicBoolean exitedWithError = new AtomicBoolean(false);

            // The logger is opened before any check so that early returns are still logged; the
            // outer finally closes it with LogSetup.closeLogger.
            logger = LogSetup.createJobLogger(job.getId(), job.getName(), "Backup", zipTime, logDirPath,
                    job.getLogLevel());

            if (Objects.nonNull(Utils.getBackuptoolVersion()))
                logger.info("GDI-Datensicherung Version: {}", Utils.getBackuptoolVersion());

            // A job already marked not runnable, for example during a Play run, is refused here;
            // the outer finally still runs.
            if (!job.getIsRunnable()) {
                logger.error("Job nicht lauffähig!");
                return;
            }

            // Scheduled service runs reset the client's progress bar to 0; manual intervals and
            // Play starts set RUNNING instead, and updateProgress(0.0) re-sends the current sum.
            if (!job.getInterval().equals("Manuell") && !isStartedWithPlay)
                ServiceMain.sendProgressToClient(job.getId(), 0.0);
            else {
                updateJobStatus(Status.RUNNING);
                updateProgress(0.0);
            }

            int numberOfDataBases = 0;
            long neededSpace = 0;
            long dbSpace = 0;

            // First pass estimates space. In ALL mode neededSpace adds the size of the whole
            // tenant folder, otherwise the sizes of the listed database files. dbSpace adds only
            // the databases selected for backup, and numberOfDataBases counts them across every
            // product and tenant.
            for (Product product : job.getProducts()) {
                for (Tenant tenant : product.getTenants()) {
                    if (tenant.getFolderMode().equals(FolderMode.ALL)) {
                        neededSpace += Utils.getDirectorySize(Utils.normalizeForLocalProcess(tenant.getPath()));
                    } else {
                        for (Database db : tenant.getDatabases())
                            neededSpace += Utils.normalizeForLocalProcess(db.getPathProperty()).toFile().length();
                    }
                    for (Database db : tenant.getDatabases()) {
                        if (db.getBackupProperty()) {
                            numberOfDataBases++;
                            dbSpace += Utils.normalizeForLocalProcess(db.getPathProperty()).toFile().length();
                        }
                    }
                }
            }
            // Each database accounts for five progress steps
            numberOfDataBases *= 5;

            // Inactive scheduled jobs from the service stop here, after the logger has been
            // opened; manual and Play runs go on even when inactive.
            if (!job.isActive() && !job.getInterval().equals("Manuell") && !isStartedWithPlay)
                return;

            // One pool sized to the processor count serves every tenant of the job; it is shut
            // down after the loops and again in the outer finally.
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            Map<Tenant, String> finalZipFilePaths = new HashMap<>();

            for (Product product : job.getProducts()) {
                // Checked for each product, but a missing backup path ends the whole run before
                // any tenant work starts.
                if (job.getBackupPath() == null) {
                    if (!isStartedWithPlay)
                        ServiceMain.sendStatusToClient(job.getId(), Status.ERROR, "Kein Sicherungspfad");
                    else
                        updateJobStatus(Status.FAILED);
                    logger.error("Kein Sicherungspfad ausgewählt");
                    return;
                }

                for (Tenant tenant : product.getTenants()) {

                    boolean backupEverything = tenant.getFolderMode().equals(FolderMode.ALL);

                    // getSortedBackupArchives finds earlier archives of the same job, product and
                    // tenant by this prefix, so this pattern and the one there must stay in step.
                    String zipFileName = String.format("GDI-Datensicherung(%d)-%s_%s_%s.zip",
                            job.getId(), product.getName(), tenant.getName(),
                            zipTime.format(Constants.DD_MM_YYYY_HH_MM_SS_ZIPNAME));

                    Path finalNetworkZipPath = job.getBackupPath().resolve(zipFileName);
                    // Recorded before any work, so error emails list the intended ZIP path even
                    // when it was never written.
                    finalZipFilePaths.put(tenant, finalNetworkZipPath.toString());

                    // Reassigned for each tenant; it only receives files when building the ZIP
                    // fails in ALL mode, and it is kept then through notDeleteTempDir.
                    tempBackupWorkDir = job.getBackupPath()
                            .resolve(product.getName() + "_" + tenant.getName() + "_temp");

                    // If a selected database asks for local zipping and has a custom temp path,
                    // the tenant's working folder goes under that path; otherwise it goes under
                    // the JVM temp dir. The UUID keeps concurrent runs of the same job apart.
                    Database dbWithLocalZip = tenant.getDatabases().stream()
                            .filter(Database::getBackupProperty)
                            .filter(Database::getZipLocallyProperty)
                            .filter(db -> Objects.nonNull(db.getCustomTempPathProperty()))
                            .findFirst().orElse(null);

                    if (dbWithLocalZip != null) {
                        localWorkDir = dbWithLocalZip.getCustomTempPathProperty()
                                .resolve("Job_" + job.getId() + "_" + UUID.randomUUID());
                    } else {
                        localWorkDir = Paths.get(System.getProperty("java.io.tmpdir"))
                                .resolve("GDI_Backup_" + System.currentTimeMillis() + "_" + UUID.randomUUID());
                    }

                    Files.createDirectories(localWorkDir);
                    // Off Windows the Firebird server runs as its own user and writes the .fbk here.
                    if (!com.sun.jna.Platform.isWindows())
                        localWorkDir.toFile().setWritable(true, false);
                    logger.info("Temp: {}", localWorkDir);

                    // The ZIP is built in the local working folder first and moved to the backup
                    // path only when it is complete.
                    Path localZipFilePath = localWorkDir.resolve(zipFileName);

                    // Synchronized because the pool tasks add entries concurrently.
                    Map<File, String> filesToZip = java.util.Collections.synchronizedMap(new HashMap<>());
                    List<Path> tempFilesCleanup = java.util.Collections.synchronizedList(new ArrayList<>());
                    List<Callable<Void>> backupTasks = new ArrayList<>();

                    for (Database database : tenant.getDatabases()) {
                        if (database.getBackupProperty()) {

                            // Each database can write its .fbk into its own custom temp path; if
                            // that folder cannot be created, the JVM temp dir is used instead.
                            Path currentDbTempDir = Objects.nonNull(database.getCustomTempPathProperty())
                                    ? database.getCustomTempPathProperty() : localWorkDir;
                            try {
                                if (!Files.exists(currentDbTempDir))
                                    Files.createDirectories(currentDbTempDir);
                            } catch (IOException e) {
                                currentDbTempDir = Paths.get(System.getProperty("java.io.tmpdir"));
                            }

                            // Removes a trailing .fdb, .fbk or .gdb in any case, so "Kunden.FDB"
                            // gives "Kunden" and the target "Kunden.fbk".
                            String dbNameClean = database.getNameProperty().replaceAll("(?i)\\.(fdb|fbk|gdb)$", "");
                            Path targetBackupFile = currentDbTempDir.resolve(dbNameClean + ".fbk");
                            // Registered before the task runs, so the tenant's finally deletes the
                            // .fbk whether or not the backup succeeds.
                            tempFilesCleanup.add(targetBackupFile);
                            // A one-element array lets the task replace the target path, from a
                            // mapped drive to UNC, while the captured variable stays effectively
                            // final.
                            Path[] backupPath = { targetBackupFile };
                            int finalNumberOfDataBases = numberOfDataBases;
                            // Matches the database's server id; with no match the task skips
                            // backup, restore and verify and only adds an already existing file to
                            // the ZIP.
                            Server server = DataProvider.getData().getServers().stream()
                                    .filter(s -> s.getId() == database.getServerIdProperty()).findFirst()
                                    .orElse(null);
                            Logger finalLogger = logger;
                            // These copies hold totals over the whole job, not just this database,
                            // because the first pass finished before the loop.
                            long finalNeededSpace = neededSpace;
                            long finalDbSpace = dbSpace;
                            Path finalDbTempDir = currentDbTempDir;

                            backupTasks.add(() -> {
                                // Keyed by the lowercased absolute client path, so differently
                                // cased spellings of the same file share one lock and tasks of
                                // other jobs on that database wait here.
                                String dbKey = tenant.getPath().resolve(database.getNameProperty()).toAbsolutePath()
                                        .toString().toLowerCase();
                                Object dbLock = DB_LOCKS.computeIfAbsent(dbKey, k -> new Object());

                                synchronized (dbLock) {
                                    Path tempFdbOnServer = null;
                                    boolean validateRegistered = false;
                                    Path dbPathClientView = tenant.getPath().resolve(database.getNameProperty());

                                    try {
                                        // A usable space of 0 skips the check; otherwise the
                                        // backup path needs 5% more than the job's estimated
                                        // total, e.g. 10 GB needed requires at least 10.5 GB free.
                                        long usableSpace = job.getBackupPath().toFile().getUsableSpace();
                                        if (usableSpace > 0 && usableSpace < finalNeededSpace * 1.05)
                                            throw new UserFriendlyException("Zu wenig Speicher",
                                                    new InsufficientMemoryException("Space"));

                                        finalLogger.info("Backup Start: {}", database.getNameProperty());
                                        if (server != null) {

                                            // First of the five progress steps for this database.
                                            updateProgress(1.0 / finalNumberOfDataBases);

                                            // The UNC path is used when it is set and non-empty,
                                            // otherwise the normal database path;
                                            // needsStreamingManager then decides from where the
                                            // database and the backup path live.
                                            boolean needsStreaming = needsStreamingManager(job.getBackupPath(),
                                                    Utils.nonNullOrEmptyString(
                                                            Objects.nonNull(database.getUncPathProperty()) ? database.getUncPathProperty().toString() : "")
                                                            ? database.getUncPathProperty()
                                                            : database.getPathProperty());

                                            // A target on a mapped drive letter is rewritten to
                                            // its UNC form before it is handed to the server.
                                            if (Utils.isMappedNetworkDrive(backupPath[0].toString()))
                                                backupPath[0] = Path
                                                        .of(Utils.getUncForMappedDrive(backupPath[0].toString()));

                                            if (needsStreaming) {
                                                FB.startBackupWithStreamingManager(server, backupPath[0].toString(),
                                                        database, finalLogger, job.getLogLevel());
                                            } else {
                                                // Falls back to the streaming variant when the
                                                // server reports "cannot open" for the target.
                                                doBackupWithServiceOrFallback(server, backupPath[0], database,
                                                        finalLogger, job.getLogLevel());
                                            }

                                            finalLogger.info("Backup OK");
                                            updateProgress(1.0 / finalNumberOfDataBases);
                                            finalLogger.info("Verify Start");
                                            updateProgress(1.0 / finalNumberOfDataBases);

                                            // The restore target is derived from the database path
                                            // as the server sees it, so the validate file lands in
                                            // the folder of the original, e.g.
                                            // "Kunden_VALIDATE_<millis>.fdb".
                                            String dbPathForService = resolveDbPathForService(server,
                                                    dbPathClientView, finalLogger);
                                            String restoreDirOnServer = getParentDir(dbPathForService);

                                            String tempFdbServerPathStr = Paths
                                                    .get(restoreDirOnServer, dbNameClean + "_VALIDATE_"
                                                            + System.currentTimeMillis() + ".fdb")
                                                    .toString();
                                            // Set before the restore starts, so the finally block
                                            // also drops and deletes a validate file left by a
                                            // failed restore.
                                            tempFdbOnServer = Paths.get(tempFdbServerPathStr);

                                            // Free space is checked on the volume of the product
                                            // path. When the restore is skipped, the .fbk stays
                                            // and is zipped instead, and the skippedRestore check later marks the
                                            // tenant as failed with a warning.
                                            if (finalDbSpace * 1.05 >= product.getPath().toFile()
                                                    .getUsableSpace()) {
                                                finalLogger.error("Zu wenig Platz für Restore.");
                                                skippedRestore.set(true);
                                            } else {
                                                if (needsStreaming) {
                                                    FB.startRestoreWithStreamingManager(server,
                                                            backupPath[0].toString(), tempFdbServerPathStr,
                                                            finalLogger);
                                                } else {
                                                    doRestoreWithServiceOrFallback(server, backupPath[0].toString(),
                                                            tempFdbServerPathStr, finalLogger, job.getLogLevel());
                                                }

                                                // Reached only when the restore returned without an
                                                // exception.
                                                finalLogger.info("Verify OK");

                                                try {

                                                    // The "_neu.fdb" copy in the temp folder is what
                                                    // gets zipped, e.g. "Kunden_neu.fdb".
                                                    String finalDbFileName = dbNameClean + "_neu.fdb";
                                                    Path finalDbInTemp = finalDbTempDir
                                                            .resolve(finalDbFileName);

                                                    // Reads the validate file through its client-visible
                                                    // path next to the original database and copies it
                                                    // into the temp folder.
                                                    copyValidateToWorkDir(dbPathClientView, tempFdbServerPathStr,
                                                            finalDbTempDir, finalDbFileName, finalLogger);

                                                    tempFilesCleanup.add(finalDbInTemp);

                                                    // With replaceExisting the plan goes into SWAPS and
                                                    // PENDING_VALIDATES; validateRegistered stops the
                                                    // finally block from dropping the validate database
                                                    // that performSwap still needs.
                                                    if (tenant.isReplaceExisting()) {
                                                        SwapPlan sp = new SwapPlan(database, server,
                                                                dbPathClientView, tempFdbServerPathStr,
                                                                dbPathForService);
                                                        SWAPS.computeIfAbsent(tenant,
                                                                k -> java.util.Collections
                                                                        .synchronizedList(new ArrayList<>()))
                                                                .add(sp);
                                                        registerValidate(tenant, sp);
                                                        validateRegistered = true;
                                                    }

                                                    try {
                                                        // The .fbk is removed once a verified copy exists,
                                                        // so the ZIP gets the restored copy instead; a
                                                        // failed delete is ignored because the tenant's
                                                        // cleanup list tries again.
                                                        Files.deleteIfExists(backupPath[0]);
                                                    } catch (Exception delEx) {
                                                    } // FBK im Temp löschen

                                                } catch (IOException ioex) {
                                                    throw new UserFriendlyException("Kopie Verify DB fehlgeschlagen",
                                                            ioex);
                                                }
                                            }
                                            updateProgress(1.0 / finalNumberOfDataBases);
                                            // The counters are shared by all tasks of the
                                            // instance, hence the lock on this.
                                            synchronized (this) {
                                                completedDatabases++;
                                            }
                                        }

                                        // Prefers the restored "_neu.fdb" and falls back to the
                                        // .fbk, which remains when the restore was skipped; if
                                        // neither exists, nothing is added for this database.
                                        File fileToAdd = null;
                                        Path possibleFdb = finalDbTempDir
                                                .resolve(dbNameClean + "_neu.fdb");

                                        if (Files.exists(possibleFdb)) {
                                            fileToAdd = possibleFdb.toFile();
                                        } else if (Files.exists(backupPath[0])) {
                                            fileToAdd = backupPath[0].toFile();
                                        }

                                        if (fileToAdd != null) {
                                            // The entry name is the bare file name, so the archive
                                            // holds these database files flat at its root.
                                            filesToZip.put(fileToAdd, fileToAdd.getName());
                                        }

                                    } catch (Exception e) {
                                        // Reports the friendly message when there is one, counts
                                        // the failure and flags the run, then rethrows as a
                                        // UserFriendlyException so future.get() in the tenant loop
                                        // raises it.
                                        String errMsg = (e instanceof UserFriendlyException ufe)
                                                ? ufe.getUserFriendlyMessage()
                                                : e.getMessage();
                                        if (!isStartedWithPlay)
                                            ServiceMain.sendStatusToClient(job.getId(), Status.ERROR, errMsg);
                                        else
                                            updateJobStatus(Status.FAILED);
                                        finalLogger.error("Error {}: {}", database.getNameProperty(), errMsg);
                                        synchronized (this) {
                                            failedDatabases++;
                                        }
                                        exitedWithError.set(true);
                                        if (e instanceof UserFriendlyException)
                                            throw e;
                                        throw new UserFriendlyException(e);
                                    } finally {
                                        // A validate database registered for the swap is kept on
                                        // the server for performSwap. It is removed later by the
                                        // swap or by cleanupPendingForTenant.
                                        if (tempFdbOnServer != null && !validateRegistered) {
                                            // DROP DATABASE over JDBC comes first; the file is
                                            // then deleted locally with retries, or through a UNC
                                            // path when the server is remote.
                                            dropTempDatabaseOnServer(server, tempFdbOnServer.toString(), finalLogger);
                                            if (isLocalServer(server))
                                                deleteLocalWithRetries(tempFdbOnServer, finalLogger);
                                            else
                                                deleteVerifyViaUncFallback(dbPathClientView,
                                                        tempFdbOnServer.toString(), finalLogger);
                                        }
                                    }
                                }
                                // Fifth progress step; it is also reached for databases without a
                                // server, but not when the task threw.
                                updateProgress(1.0 / finalNumberOfDataBases);
                                return null;
                            });
                        }
                    }
                    // Reset for each tenant; only the zip failure handler sets it.
                    notDeleteTempDir = false;

                    try {
                        if (!isStartedWithPlay)
                            ServiceMain.sendStatusToClient(job.getId(), Status.STARTED, null);
                        else
                            updateJobStatus(Status.RUNNING);

                        // invokeAll returns after every task of this tenant has ended; get()
                        // rethrows the first failure wrapped in an ExecutionException, which the
                        // catch below handles.
                        for (Future<Void> future : executor.invokeAll(backupTasks)) {
                            future.get();
                        }

                        // Swaps only when every selected database produced a plan; e.g. 3 selected
                        // with 2 plans, after a skipped restore or a missing server, throws before
                        // any original is replaced.
                        if (tenant.isReplaceExisting()) {

                            List<SwapPlan> plans = SWAPS.getOrDefault(tenant, List.of());
                            if (plans.size() != tenant.getDatabases().stream().filter(Database::getBackupProperty)
                                    .count())
                                throw new UserFriendlyException(new Exception("Swap Error"));

                            // Swaps run one after another; the first failure stops the rest, and
                            // their validate databases stay pending until the finally block drops
                            // them.
                            for (SwapPlan sp : plans)
                                performSwap(tenant, sp, logger, job);

                            SWAPS.remove(tenant);
                        }

                        // Nothing to zip outside ALL mode means the tenant is skipped with a
                        // warning and no ZIP is written.
                        if (filesToZip.isEmpty() && !backupEverything) {
                            logger.warn("Mandant '{}': Keine Daten zum Sichern ausgewählt – wird übersprungen.",
                                    tenant.getName());
                        } else {
                            logger.info("ZIP erstellen...");

                            // An empty or missing password leaves the ZIP unencrypted; otherwise
                            // entries are AES-encrypted with it.
                            char[] zipPwd = (tenant.retrieveEncryptedZipPassword() != null
                                    && !tenant.retrieveEncryptedZipPassword().isEmpty())
                                            ? tenant.retrieveEncryptedZipPassword().toCharArray()
                                            : null;
                            ZipParameters parameters = new ZipParameters();

                            if (zipPwd != null) {
                                parameters.setEncryptFiles(true);
                                parameters.setEncryptionMethod(EncryptionMethod.AES);
                            }

                            parameters.setIncludeRootFolder(false);

                            try {
                                // The ZipFile is closed by try-with-resources before the move, so
                                // the archive is complete when it leaves the working folder.
                                try (ZipFile zipFile = (zipPwd != null) ? new ZipFile(localZipFilePath.toFile(), zipPwd)
                                        : new ZipFile(localZipFilePath.toFile())) {

                                    for (var entry : filesToZip.entrySet()) {
                                        // The single parameters object is reused, so the entry
                                        // name must be set before each addFile.
                                        parameters.setFileNameInZip(entry.getValue());
                                        zipFile.addFile(entry.getKey(), parameters);
                                    }

                                    // ALL mode adds the tenant folder's other files; addFilesToZip
                                    // skips .fdb and .fbk, since databases come in through
                                    // filesToZip.
                                    if (backupEverything)
                                        addFilesToZip(zipFile, new File(tenant.getPath().toString()),
                                                tenant.getPath().toString(), parameters);

                                    // The comment is written after all entries, built from the
                                    // job, product, tenant, databases and timestamp.
                                    zipFile.setComment(Utils.buildZipCommentString(job, product, tenant,
                                            tenant.getDatabases(), timestamp));
                                }

                                logger.info("Move ZIP -> {}", finalNetworkZipPath);
                                Files.createDirectories(finalNetworkZipPath.getParent());

                                try {
                                    // Move replacing an existing file; any IOException, for
                                    // example across volumes, falls back to copy then delete.
                                    Files.move(localZipFilePath, finalNetworkZipPath,
                                            StandardCopyOption.REPLACE_EXISTING);
                                } catch (IOException e) {
                                    Files.copy(localZipFilePath, finalNetworkZipPath,
                                            StandardCopyOption.REPLACE_EXISTING);
                                    Files.delete(localZipFilePath);
                                }
                            } catch (Exception e) {
                                try {
                                    // On a failed ZIP in ALL mode, the tenant folder's filtered
                                    // contents are moved into tempBackupWorkDir, and
                                    // notDeleteTempDir keeps that folder from the cleanup.
                                    if (backupEverything)
                                        Utils.moveFilteredContents(tenant.getPath(), tempBackupWorkDir);
                                } catch (Exception ignore) {
                                }
                                notDeleteTempDir = true;
                                throw e;
                            }

                            // Adds the archive to the runtime backup list once.
                            if (!DataProvider.getRuntimeBackups().contains(finalNetworkZipPath.toString()))
                                DataProvider.addRuntimeBackup(finalNetworkZipPath.toString());

                            logger.info("Fertig.");
                        }

                        // A skipped restore marks the tenant failed after its ZIP was already
                        // moved, so the archive exists but the run reports an error.
                        if (skippedRestore.get())
                            throw new UserFriendlyException("Warning: Restore Skipped",
                                    new Exception("Restore Skipped"));

                    } catch (Exception e) {

                        // Drops this tenant's plans so they cannot be swapped by a later run of
                        // the same tenant.
                        SWAPS.remove(tenant);

                        handleJobError(job, finalLogFileName, e);
                        exitedWithError.set(true);
                        job.setLastExceptionInfo(CompactExceptionInfo.of(e));
                        // Exceptions whose cause is a UserFriendlyException are rethrown
                        // unchanged, others are wrapped as "Critical"; either way the rethrow ends
                        // the product and tenant loops.
                        if (e.getCause() instanceof UserFriendlyException)
                            throw e;
                        throw new UserFriendlyException("Critical", e);
                    } finally {

                        try {
                            // Drops and deletes validate databases that were registered but not
                            // swapped, e.g. after a failed swap or a failed sibling task.
                            cleanupPendingForTenant(tenant);
                        } catch (Exception ignore) {
                        }
                        // Removes each .fbk and "_neu.fdb" registered by the tasks, including
                        // those in custom temp paths outside localWorkDir.
                        for (Path p : tempFilesCleanup) {
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException ignore) {
                            }
                        }

                        if ((Objects.nonNull(tempBackupWorkDir) && Files.exists(tempBackupWorkDir)) && !notDeleteTempDir)
                            deleteDirectoryRecursively(tempBackupWorkDir.toFile());

                        if (localWorkDir != null) {
                            try {
                                deleteDirectoryRecursively(localWorkDir.toFile());
                            } catch (Exception ignore) {
                            }
                        }

                        // Pruning also runs after a failed tenant, and it counts the new ZIP if
                        // one was moved.
                        if (job.isOverwrite()) {
                            try {
                                manageBackupArchives(job, product.getName(), tenant.getName(), zipTime, logger);
                            } catch (IOException e) {
                                logger.error(e);
                            }
                        }
                        finished = LocalDateTime.now();
                        // job.getLastStarted() must hold a value in the DD_MM_YYYY_HH_MM_SS
                        // pattern; LocalDateTime.parse throws otherwise.
                        duration = Utils.calcDuration(
                                LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS), finished);

                        // The error email is sent from this per-tenant finally; a tenant without
                        // errors clears the stored exception info.
                        if (exitedWithError.get()) {
                            if (job.isSendEmail())
                                sendNotificationEmail(job, Status.ERROR, duration, finalLogFileName, finalZipFilePaths,
                                        true);
                        } else
                            job.setLastExceptionInfo(null);
                    }
                }
            }

            // Reached only when every tenant finished without an exception.
            finished = LocalDateTime.now();
            duration = Utils.calcDuration(
                    LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS), finished);

            if (!isStartedWithPlay)
                ServiceMain.sendStatusToClient(job.getId(), Status.FINISHED, null);
            else {
                updateJobStatus(Status.COMPLETED);
                Platform.runLater(() -> job.setDuration(duration));
            }

            // The success email is skipped when the job only sends emails on error.
            if (job.isSendEmail() && !job.isOnlySendEmailOnError())
                sendNotificationEmail(job, Status.FINISHED, duration, finalLogFileName, finalZipFilePaths, true);

            updateJobStatusOnSuccess(job, duration, finished);

            // invokeAll has already waited for every task, so this wait normally returns at once.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.HOURS))
                    executor.shutdownNow();
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }

        } catch (Exception e) {
            // Logs the failure and rethrows it; run() catches whatever comes out.
            if (logger != null)
                logger.error("Critical Error", e);
            if (e.getCause() instanceof UserFriendlyException)
                throw e;
            throw new UserFriendlyException("Critical Error", e);
        } finally {
            try {
                // PENDING_VALIDATES is static and shared with other running jobs, so only the
                // leftover validate databases of this job's tenants are cleaned.
                cleanupAllPending();
            } catch (Exception ignore) {
            }
            // Returns and failures end the run here too, so the pool's threads must end with it.
            if (executor != null)
                executor.shutdown();
            // Resets the progress shown to 0 whether the run succeeded, failed or returned early.
            if (!job.getInterval().equals("Manuell") && !isStartedWithPlay)
                ServiceMain.sendProgressToClient(job.getId(), 0.0);
            else if (onProgressUpdate != null)
                onProgressUpdate.accept(0.0);

            if ((Objects.nonNull(tempBackupWorkDir) && Files.exists(tempBackupWorkDir)) && !notDeleteTempDir)
                deleteDirectoryRecursively(tempBackupWorkDir.toFile());

            LogSetup.closeLogger(job.getId());
        }
    }

    /**
     * Updates the job held by DataProvider, matched by id and falling back to the given object. It
     * stamps finish time, status and duration, counts the success only for Play runs, makes the
     * job runnable again and saves. For Play runs this happens on the JavaFX thread.
     */
    private void updateJobStatusOnSuccess(Job job, String duration, LocalDateTime finished) {
        // Wir definieren eine Logik, die wir entweder direkt oder verzögert ausführen
        Runnable update = () -> {
            Job liveJob = DataProvider.getData().getJobs().stream()
                    .filter(j -> j.getId() == job.getId())
                    .findFirst()
                    .orElse(job);

            if (liveJob == null) {
                System.err.println("Kritischer Fehler: Job nicht im DataProvider gefunden!");
                return;
            }

            liveJob.setLastFinished(finished.format(Constants.DD_MM_YYYY_HH_MM_SS));
            liveJob.setLastBackup(Status.COMPLETED);
            liveJob.setDuration(duration);

            // Der Zähler
            if (isStartedWithPlay) {
                int oldVal = liveJob.getCompletedBackup();
                int newVal = oldVal + 1;
                liveJob.setCompletedBackup(newVal);
                // Debug-Ausgabe in die Konsole
                System.out.println("Speichere Job: " + liveJob.getName() + " Count Update: " + oldVal + " -> " + newVal);
            }

            liveJob.setIsRunnable(true);

            DataProvider.saveToDataStore();
        };

        // Wenn Play gedrückt wurde, muss das Update auf dem JavaFX Thread laufen
        if (isStartedWithPlay) {
            Platform.runLater(update);
        } else {
            // Sonst direkt ausführen (wir sind eh schon im Worker-Thread)
            update.run();
        }
    }

    /**
     * Computes finished and duration right away, then updates the live job: status FAILED, failure
     * counter plus one, exception info, runnable again, progress reset and save. For Play runs
     * that update runs later on the JavaFX thread, after the error has already been logged.
     */
    private void handleJobError(Job job, String logFileName, Exception e) {
        finished = LocalDateTime.now();
        duration = Utils.calcDuration(
                LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS), finished);

        Runnable errorUpdate = () -> {

            Job liveJob = DataProvider.getData().getJobs().stream()
                    .filter(j -> j.getId() == job.getId())
                    .findFirst()
                    .orElse(job);

            liveJob.setLastFinished(finished.format(Constants.DD_MM_YYYY_HH_MM_SS));
            liveJob.setLastBackup(Status.FAILED);
            liveJob.setFailedBackup(liveJob.getFailedBackup() + 1);
            liveJob.setDuration(duration);
            liveJob.setLastExceptionInfo(CompactExceptionInfo.of(e));
            liveJob.setLiveException(e);
            liveJob.setIsRunnable(true);

            if (isStartedWithPlay && onProgressUpdate != null)
                onProgressUpdate.accept(0.0);
            else if (!isStartedWithPlay)
                ServiceMain.sendProgressToClient(job.getId(), 0.0);

            DataProvider.saveToDataStore(); // Speichern
        };

        if (isStartedWithPlay)
            Platform.runLater(errorUpdate);
        else
            errorUpdate.run();

        logger.error("Job Error", e);
    }

    /**
     * Holds what performSwap and cleanupValidate need for one database. The class defines no
     * equals, so list removal in unregisterValidate matches only the exact instance that was
     * registered.
     */
    private static class SwapPlan {
        Database db;
        Server server;
        Path clientViewDbPath;
        String validateServerPath;
        String originalServerPath;

        SwapPlan(Database db, Server server, Path clientViewDbPath, String validateServerPath,
                String originalServerPath) {
            this.db = db;
            this.server = server;
            this.clientViewDbPath = clientViewDbPath;
            this.validateServerPath = validateServerPath;
            this.originalServerPath = originalServerPath;
        }
    }

    /**
     * The swap is refused while connections are open. Otherwise the database is shut down, the
     * validate file is moved onto the original file, replacing it, and the database is started
     * again. Shutdown and start failures are only logged.
     */
    private void performSwap(Tenant tenant, SwapPlan plan, Logger log, Job job) throws Exception {
        // Counts connections on the server-side path; the swap is refused before anything is shut
        // down.
        int open = FB.getOpenConnectionCount(plan.server, Path.of(plan.originalServerPath));
        if (open > 0) {
            String msg = "Open Connections: " + open;
            log.error(msg);
            if (job.isSendEmail())
                ServiceMain.getMessageService().sendMessage(job.getId(), Status.ERROR, msg);
            throw new UserFriendlyException(new Exception(msg));
        }
        try {
            Database tmp = new Database();
            tmp.setPathProperty(Path.of(plan.originalServerPath));
            FB.shutdown(plan.server, tmp);
        } catch (Exception e) {
            log.warn("Shutdown warn: {}", e.getMessage());
        }

        // Paths are rebuilt next to the client view of the original, using the server file names;
        // e.g. client "\\host\db\Kunden.fdb" with validate "D:\db\Kunden_VALIDATE_1.fdb" gives
        // "\\host\db\Kunden_VALIDATE_1.fdb".
        Path origClient = toClientVisibleSibling(plan.clientViewDbPath,
                Paths.get(plan.originalServerPath).getFileName().toString());
        Path validateClient = toClientVisibleSibling(plan.clientViewDbPath,
                Paths.get(plan.validateServerPath).getFileName().toString());

        moveOrCopy(validateClient, origClient, log);

        // Unregistering happens only after the move succeeded. A failed move leaves the original
        // in place and the plan pending, so the final cleanup still drops the validate database.
        unregisterValidate(tenant, plan);

        log.info("DB Swapped.");

        try {
            Database tmp = new Database();
            tmp.setPathProperty(Path.of(plan.originalServerPath));
            FB.startDatabase(plan.server, tmp);
        } catch (Exception e) {
            log.warn("Start warn: {}", e.getMessage());
        }
    }

    /**
     * Assumes clientViewDbPath has a parent folder; getParent returns null for a bare file name.
     */
    private Path toClientVisibleSibling(Path clientViewDbPath, String targetFileName) {
        return clientViewDbPath.getParent().resolve(targetFileName);
    }

    private void safeDelete(Path p) {
        try {
            if (Files.exists(p))
                Files.delete(p);
        } catch (IOException ioe) {
            logger.warn("Delete fail: {}", ioe.getMessage());
        }
    }

    /**
     * Synchronized because pool tasks call it concurrently. The runLater lambda reads the field
     * when it runs, so the UI may receive a later sum than this call produced.
     */
    private synchronized void updateProgress(double amount) {
        currentProgress += amount;
        if (onProgressUpdate != null)
            Platform.runLater(() -> onProgressUpdate.accept(currentProgress));
        if (!job.getInterval().equals("Manuell") && !isStartedWithPlay)
            ServiceMain.sendProgressToClient(job.getId(), currentProgress);
    }

    /**
     * Builds the HTML from the job-wide counters, using "0" when there is no duration, and sends
     * it with the log file. Failures are logged and rethrown as a RuntimeException.
     */
    private void sendNotificationEmail(Job job, Status status, String duration, String logFileName,
            Map<Tenant, String> zipPaths, boolean attachLog) {
        try {
            String html = Utils.createHTMLString(job, Objects.isNull(duration) ? "0" : duration, status, true,
                    isStartedWithPlay, failedDatabases, completedDatabases, zipPaths);
            Utils.sendBackupNotification(job, status, html, logFileName, attachLog, logger);
        } catch (Exception e) {
            logger.error("Mail Error", e);
            throw new RuntimeException("Mail Error", e);
        }
    }

    /**
     * Depth-first: children are deleted before their folder. A plain file gets null from listFiles
     * and is deleted directly; failed deletes are not reported.
     */
    private void deleteDirectoryRecursively(File directory) {
        File[] allContents = directory.listFiles();
        if (Objects.nonNull(allContents))
            for (File file : allContents)
                deleteDirectoryRecursively(file);
        directory.delete();
    }

    /**
     * Adds files under rootPath with paths relative to it, skipping .fdb and .fbk in any case. An
     * empty subfolder becomes a zero-byte entry whose name ends in "/", e.g. "sub/"; an empty root
     * adds nothing because its relative path is empty.
     */
    private void addFilesToZip(ZipFile zipFile, File folder, String rootPath, ZipParameters parameters)
            throws ZipException {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        if (files.length == 0) {
            String relativePath = new File(rootPath).toPath().relativize(folder.toPath()).toString();
            if (!relativePath.isEmpty()) {
                parameters.setFileNameInZip(relativePath + "/");
                zipFile.addStream(new ByteArrayInputStream(new byte[0]), parameters);
            }
        } else {
            for (File file : files) {
                if (file.isDirectory())
                    addFilesToZip(zipFile, file, rootPath, parameters);
                else if (!file.getName().toLowerCase().endsWith(".fdb")
                        && !file.getName().toLowerCase().endsWith(".fbk")) {
                    String relativePath = new File(rootPath).toPath().relativize(file.toPath()).toString();
                    parameters.setFileNameInZip(relativePath);
                    zipFile.addFile(file, parameters);
                }
            }
        }
    }

    /**
     * Prunes the archives of one job, product and tenant by age, by count or both; matching logs
     * are deleted before the archives, since the log lookup reads the archive names.
     */
    public static void manageBackupArchives(Job job, String productName, String tenantName, LocalDateTime startTime,
            Logger logger)
            throws IOException {
        Path backupDirectory = Paths.get(job.getBackupPath().toString());
        Path logsDirectory = DataStore.getAppDataDir().resolve("Logs");
        List<Path> sortedBackupFiles = getSortedBackupArchives(job, productName, tenantName, backupDirectory, logger);
        if (sortedBackupFiles.isEmpty())
            return;
        Set<Path> backupFilesToDelete = determineFilesToDelete(job, sortedBackupFiles, startTime);
        Set<Path> logFilesToDelete = findCorrespondingLogFiles(job, backupFilesToDelete, logsDirectory, logger);
        deleteFiles(logFilesToDelete, "Log", logger);
        deleteFiles(backupFilesToDelete, "Backup", logger);
    }

    /**
     * Returns the archives matching this job, product and tenant prefix followed by two
     * underscore-free parts, sorted oldest first by modification time. A missing folder gives an
     * empty list.
     */
    private static List<Path> getSortedBackupArchives(Job job, String productName, String tenantName,
            Path backupDirectory, Logger logger)
            throws IOException {
        if (!Files.exists(backupDirectory))
            return Collections.emptyList();
        try (Stream<Path> paths = Files.list(backupDirectory)) {
            return paths
                    .filter(p -> p.toString().endsWith(".zip"))
                    .filter(p -> p.getFileName().toString().matches(".*" + java.util.regex.Pattern.quote(String.format(
                            "GDI-Datensicherung(%d)-%s_%s", job.getId(), productName, tenantName)) + "_[^_]*_[^_]*\\.zip"))
                    .sorted(Comparator.comparing(BackupFunctions::getLastModifiedTimeSafe))
                    .collect(Collectors.toList());
        }
    }

    /**
     * An unreadable time becomes the epoch, so such files sort first and are the first to fall
     * under the count limit.
     */
    private static FileTime getLastModifiedTimeSafe(Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (IOException e) {
            return FileTime.fromMillis(0);
        }
    }

    /**
     * The union of both rules. E.g. with 7 archives and a limit of 5, the two oldest go; with 30
     * days set, an archive modified 30 or more whole days before startTime goes as well. A rule
     * set to 0 or below is off.
     */
    private static Set<Path> determineFilesToDelete(Job job, List<Path> sortedBackupFiles, LocalDateTime startTime) {
        Set<Path> filesToDelete = new HashSet<>();
        if (job.getDeleteAfterXDays() > 0)
            sortedBackupFiles.stream()
                    .filter(file -> isFileOlderThan(file, job.getDeleteAfterXDays(), startTime))
                    .forEach(filesToDelete::add);
        if (job.getDeleteCountGtX() > 0) {
            int overLimitCount = sortedBackupFiles.size() - job.getDeleteCountGtX();
            if (overLimitCount > 0)
                sortedBackupFiles.stream().limit(overLimitCount).forEach(filesToDelete::add);
        }
        return filesToDelete;
    }

    /**
     * Counts whole days, truncated, so 29 days and 23 hours counts as 29; an unreadable time keeps
     * the file.
     */
    private static boolean isFileOlderThan(Path file, int days, LocalDateTime referenceTime) {
        try {
            FileTime fileTime = Files.getLastModifiedTime(file);
            LocalDateTime fileDate = LocalDateTime.ofInstant(fileTime.toInstant(), ZoneId.systemDefault());
            return ChronoUnit.DAYS.between(fileDate, referenceTime) >= days;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Matches logs by the normalized timestamp taken from each archive name; a log must also start
     * with the trimmed job name. Nothing to delete or no log folder gives an empty set.
     */
    private static Set<Path> findCorrespondingLogFiles(Job job, Set<Path> backupFilesToDelete, Path logsDirectory,
            Logger logger) throws IOException {
        if (backupFilesToDelete.isEmpty() || !Files.exists(logsDirectory))
            return Collections.emptySet();

        Set<String> timestampsToDelete = backupFilesToDelete.stream()
                .map(p -> Utils.extractNormalizedTimestamp(p.getFileName().toString(), job))
                .collect(Collectors.toSet());

        if (timestampsToDelete.isEmpty())
            return Collections.emptySet();

        try (Stream<Path> logPaths = Files.list(logsDirectory)) {
            return logPaths.filter(logFile -> {
                String logTimestamp = Utils.extractNormalizedTimestamp(logFile.getFileName().toString(), job);

                return logFile.getFileName().toString().startsWith(job.getName().trim())
                        && timestampsToDelete.contains(logTimestamp);
            }).collect(Collectors.toSet());
        }

    }

    /**
     * Each failure is logged and the remaining files are still tried.
     */
    private static void deleteFiles(Collection<Path> files, String fileType, Logger logger) {
        if (files.isEmpty())
            return;

        files.forEach(file -> {
            try {
                Files.delete(file);
                logger.info("{} deleted: {}", fileType, file);
            } catch (IOException e) {
                logger.error("Delete Error: {}", file);
            }
        });
    }

    private boolean isLocalServer(Server server) {
        try {
            String host = Optional.ofNullable(server.getHost()).orElse("").trim();
            if (host.isEmpty() || "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host))
                return true;
            String localName = InetAddress.getLocalHost().getHostName();
            return host.equalsIgnoreCase(localName);
        } catch (Exception ignore) { return false; }
    }

    /**
     * Connects to the validate database itself with linger 0 and issues DROP DATABASE, which
     * removes it on the server. Failures are only logged, so callers still delete the file
     * afterwards.
     */
    private void dropTempDatabaseOnServer(Server server, String dbPathOnServer, Logger log) {
        String url = "jdbc:firebirdsql://" + server.getHost() + ":" + server.getPort() + "/" + dbPathOnServer
                + "?isc_dpb_linger=0";
        try (Connection con = DriverManager.getConnection(url, server.getUsername(),
                GDICryptUtils.decrypt(server.getPassword())); Statement st = con.createStatement()) {
            st.execute("DROP DATABASE");
        } catch (Exception e) {
            log.warn("DROP failed: {}", e.getMessage());
        }
    }

    /**
     * Up to ten attempts, pausing 250 ms after each I/O failure such as a file still held by the
     * server; worst case about 2.5 seconds before the warning.
     */
    private void deleteLocalWithRetries(Path p, Logger log) {
        for (int i = 0; i < 10; i++) {
            try {
                if (Files.deleteIfExists(p))
                    return;
            } catch (IOException e) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignore) {
                }
            }
        }
        log.warn("Could not delete: {}", p);
    }

    /**
     * For a remote server, deletes the validate file through the client's view of the folder. This
     * only works when that folder is on a mapped drive, converted to UNC, or already a UNC path;
     * for local paths it does nothing.
     */
    private void deleteVerifyViaUncFallback(Path clientViewDbPath, String serverVerifyPath, Logger log) {
        try {
            Path parentClient = clientViewDbPath.getParent();
            if (parentClient == null)
                return;
            String fileName = Paths.get(serverVerifyPath).getFileName().toString();

            String uncBase = null;
            if (Utils.isMappedNetworkDrive(parentClient.toString()))
                uncBase = Utils.getUncForMappedDrive(parentClient.toString());
            else if (Utils.isUncPath(parentClient.toString()))
                uncBase = parentClient.toString();

            if (uncBase == null)
                return;

            Path uncVerifyFile = Paths.get(uncBase, fileName);
            Files.deleteIfExists(uncVerifyFile);
        } catch (Exception ex) {
            log.warn("UNC delete failed");
        }
    }

    /**
     * A mapped drive becomes UNC and then a path the server understands, a UNC path is converted
     * directly, and a local path is returned unchanged; any failure falls back to the client path.
     */
    private String resolveDbPathForService(Server server, Path clientViewPath, Logger logger) {
        try {
            String original = clientViewPath.toString();
            if (Utils.isMappedNetworkDrive(original)) {
                return FB.convertUNCPathToAbsolute(server, Path.of(Utils.getUncForMappedDrive(original)));
            } else if (!Utils.isUncPath(original)) {
                return original;
            }
            return FB.convertUNCPathToAbsolute(server, Path.of(original));
        } catch (Exception e) {
            return clientViewPath.toString();
        }
    }

    /**
     * A path without a parent, such as a root, is returned as it is.
     */
    private String getParentDir(String serverPath) {
        try {
            Path p = Paths.get(serverPath);
            Path parent = p.getParent();
            return parent != null ? parent.toString() : p.toString();
        } catch (Exception e) {
            return serverPath;
        }
    }

    /**
     * Local database with any backup path: no streaming. Remote database with a local backup path:
     * streaming. Both remote: streaming unless both are on the same server, after converting
     * mapped drives to UNC; a failed comparison also means streaming.
     */
    private boolean needsStreamingManager(Path backupPath, Path dbPath) {
        String backupPathStr = backupPath.toString();
        String dbPathStr = dbPath.toString();

        boolean isBackupPathLocal = !Utils.isUncPath(backupPathStr) && !Utils.isMappedNetworkDrive(backupPathStr);
        boolean isDBPathLocal = !Utils.isUncPath(dbPathStr) && !Utils.isMappedNetworkDrive(dbPathStr);

        if (isDBPathLocal && isBackupPathLocal) {
            return false;
        }

        if (isDBPathLocal && !isBackupPathLocal)
            return false;

        if (!isDBPathLocal && isBackupPathLocal) {
            return true;
        }

        if (Utils.isMappedNetworkDrive(backupPathStr))
            backupPathStr = Utils.getUncForMappedDrive(backupPathStr);

        if (Utils.isMappedNetworkDrive(dbPathStr))
            dbPathStr = Utils.getUncForMappedDrive(dbPathStr);

        try {
            if (!Utils.areOnSameServer(backupPathStr, dbPathStr))
                return true;
            else
                return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Only AtomicMoveNotSupportedException falls back to copy and delete; other I/O failures
     * propagate to performSwap.
     */
    private void moveOrCopy(Path src, Path dst, Logger log) throws IOException {
        Files.createDirectories(dst.getParent());
        try {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            Files.delete(src);
        }
    }

    /**
     * A server error whose message contains "cannot open", in any case, retries with the streaming
     * manager; if that fails too, a partial .fbk is removed before rethrowing. Other SQL errors
     * propagate.
     */
    private void doBackupWithServiceOrFallback(Server server, Path targetFbkPath, Database database, Logger log,
            LogLevel logLevel) throws Exception {
        try {
            FB.startBackupIntoBackupPath(server, targetFbkPath.toString(), database, log, logLevel);
        } catch (SQLException ex) {
            if (ex.getMessage().toLowerCase().contains("cannot open")) {
                try {
                    FB.startBackupWithStreamingManager(server, targetFbkPath.toString(), database, log, logLevel);
                } catch (Exception f) {
                    try {
                        Files.deleteIfExists(targetFbkPath);
                    } catch (Exception ignore) {
                    }
                    throw f;
                }
                return;
            }
            throw ex;
        }
    }

    /**
     * Same "cannot open" fallback as the backup, without deleting a partial target.
     */
    private void doRestoreWithServiceOrFallback(Server server, String fbkPath, String targetDbServerPath, Logger log,
            LogLevel logLevel) throws Exception {
        try {
            FB.startRestore(server, fbkPath, targetDbServerPath, log, logLevel);
        } catch (SQLException ex) {
            if (ex.getMessage().toLowerCase().contains("cannot open")) {
                FB.startRestoreWithStreamingManager(server, fbkPath, targetDbServerPath, log);
                return;
            }
            throw ex;
        }
    }

    private void registerValidate(Tenant t, SwapPlan sp) {
        // One synchronized list per tenant, because several pool tasks register at the same time.
        PENDING_VALIDATES.computeIfAbsent(t, k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(sp);
    }

    /**
     * An emptied list is removed so that cleanupPendingForTenant later finds nothing for the
     * tenant.
     */
    private void unregisterValidate(Tenant t, SwapPlan sp) {
        List<SwapPlan> list = PENDING_VALIDATES.get(t);
        if (list != null) {
            list.remove(sp);
            if (list.isEmpty())
                PENDING_VALIDATES.remove(t);
        }
    }

    /**
     * Drops the validate database first and then deletes its file; every failure is swallowed so
     * that cleanup continues with the next plan.
     */
    private void cleanupValidate(SwapPlan sp, Logger log) {
        try {
            dropTempDatabaseOnServer(sp.server, sp.validateServerPath, log);
        } catch (Exception ignore) {
        }
        try {
            Path validateClient = toClientVisibleSibling(sp.clientViewDbPath,
                    Paths.get(sp.validateServerPath).getFileName().toString());
            if (isLocalServer(sp.server))
                deleteLocalWithRetries(validateClient, log);
            else
                deleteVerifyViaUncFallback(sp.clientViewDbPath, sp.validateServerPath, log);
        } catch (Exception ignore) {
        }
    }

    private void cleanupPendingForTenant(Tenant t) {
        // remove hands the list to exactly one caller, so a plan is cleaned once even though the
        // tenant finally and cleanupAllPending both call this.
        List<SwapPlan> left = PENDING_VALIDATES.remove(t);
        if (left == null)
            return;
        for (SwapPlan sp : left)
            cleanupValidate(sp, logger != null ? logger : LogManager.getLogger());
    }

    /**
     * Only the tenants of this job are cleaned; another job running at the same time may still
     * swap its own pending validate databases.
     */
    private void cleanupAllPending() {
        for (Product product : job.getProducts())
            for (Tenant t : product.getTenants())
                cleanupPendingForTenant(t);
    }

    private void copyValidateToWorkDir(Path clientViewDbPath, String validateServerPath, Path workDir, String finalFileName, Logger log) throws IOException {
        // The validate file is read through the client-visible sibling path of the original
        // database, so the server's folder must be reachable from this machine.
        Path validateClient = toClientVisibleSibling(clientViewDbPath, Paths.get(validateServerPath).getFileName().toString());
        
        Path target = workDir.resolve(finalFileName);
        Files.createDirectories(workDir);
        
        Files.copy(validateClient, target, StandardCopyOption.REPLACE_EXISTING);

    }

}
