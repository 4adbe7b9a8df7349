/*
 * Shows the user job logs from one folder as a three-level tree of job, process and log date, and
 * keeps the tree in step with the folder. The tree is filled once from a directory listing at
 * construction. After that, a daemon thread watches the folder and hands creations and deletions
 * to the JavaFX thread, which adds or removes entries. jobTreeItems caches the job nodes under the
 * root so that lookups and removals match the tree.
 */
package de.torrono.backup.app.history;

import de.torrono.backup.app.history.logTreeView.JobItem;
import de.torrono.backup.app.history.logTreeView.LogItem;
import de.torrono.backup.app.history.logTreeView.ProcessItem;
import de.torrono.backup.shared.utils.Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

public class HistoryTreeView extends BorderPane {

    private final TreeView<String> treeView;
    /**
     * Holds the JobItems under the root; removeLogFromTree drops the entries for jobs it removes.
     */
    private final Map<String, JobItem> jobTreeItems = new HashMap<>(); // Speichert Jobname→JobItem Zuordnung
    private final List<File> backupList = new ArrayList<>();
    private final List<File> restoreList = new ArrayList<>();
    private final Path logsPath;
    /**
     * Static, so one stopWatching call affects the watcher of every instance; volatile, so the
     * watcher thread sees the change.
     */
    private static volatile boolean running = true;
    private Thread thread;

    public HistoryTreeView(Path logsPath) {
        this.logsPath = logsPath;
        this.treeView = new TreeView<>();

        treeView.setShowRoot(false);
        setCenter(treeView);

        initializeTreeView();
        watchLogDirectory();
    }

    /**
     * Accepts only .log names containing both parentheses, as in Job(Process)-..., and skips the
     * two service and restore UI log prefixes.
     */
    private boolean isUserJobLog(String fileName) {
        if (fileName.startsWith("GDI-Datensicherung-Service")) {
            return false;
        }

        if (fileName.startsWith("RestoreUI")) {
            return false;
        }

        if (!fileName.endsWith(".log")) {
            return false;
        }
        return fileName.contains("(") && fileName.contains(")");
    }

    private void initializeTreeView() {
        if (treeView.getRoot() == null) {
            treeView.setRoot(new TreeItem<>("Jobs"));
        }

        treeView.getRoot().getChildren().clear();
        jobTreeItems.clear();
        backupList.clear();
        restoreList.clear();

        File logDir = logsPath.toFile();
        if (logDir.exists() && logDir.isDirectory()) {
            // listFiles returns null if the folder cannot be read, hence the check below.
            File[] files = logDir.listFiles(file -> file.isFile() && isUserJobLog(file.getName()));

            if (files != null) {
                // Oldest files first by modification time, since each log is put on top: the newest ends on top.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));

                for (File file : files) {
                    // Any name containing Backup counts as a backup log and all others go to
                    // restore; backups are added to the tree first.
                    if (file.getName().contains("Backup")) {
                        backupList.add(file);
                    } else {
                        restoreList.add(file);
                    }
                }
            }

            // If no files matched, both lists are empty and only the bare root remains.
            Stream.of(backupList, restoreList)
                    .flatMap(Collection::stream)
                    .forEach(this::addLogToTree);
        }
    }

    private void addLogToTree(File logFile) {
        String jobName = Utils.extractJobName(logFile.getName());
        String processName = Utils.extractProcessName(logFile.getName());
        String logName = logFile.getName();

        // computeIfAbsent attaches a new job node to the root only the first time a job name is
        // seen.
        JobItem jobItem = jobTreeItems.computeIfAbsent(jobName, key -> {
            JobItem newJobItem = new JobItem(jobName);
            treeView.getRoot().getChildren().add(newJobItem);
            return newJobItem;
        });

        // Process nodes are found by a linear search on their name among the job's children, and
        // one is appended if none matches.
        ProcessItem processItem = jobItem.getChildren().stream()
                .filter(child -> child instanceof ProcessItem && child.getValue().equals(processName))
                .map(child -> (ProcessItem) child)
                .findFirst()
                .orElseGet(() -> {
                    ProcessItem newProcessItem = new ProcessItem(processName);
                    jobItem.getChildren().add(newProcessItem);
                    return newProcessItem;
                });

        // Compares formatted dates, so a create event for a file already loaded at startup does
        // not add a second entry.
        boolean logExists = processItem.getChildren().stream()
                .anyMatch(child -> child instanceof LogItem && child.getValue().equals(LogItem.formatLogDate(logName)));

        if (!logExists) {
            LogItem logItem = new LogItem(logName);
            // Logs arriving later from the watcher also land on top of their process.
            processItem.getChildren().add(0, logItem); // Log-Datei oben einfügen
        }
    }

    /**
     * Matches by job, process and displayed date. A process or job left empty is removed too.
     */
    private void removeLogFromTree(String logName) {
        List<JobItem> emptyJobs = new ArrayList<>();

        for (TreeItem<String> jobItem : treeView.getRoot().getChildren()) {
            if (jobItem instanceof JobItem && jobItem.getValue().equals(Utils.extractJobName(logName))) {
                for (TreeItem<String> processItem : jobItem.getChildren()) {
                    if (processItem.getValue().equals(Utils.extractProcessName(logName))) {
                        processItem.getChildren().removeIf(logItem -> logItem instanceof LogItem && logItem.getValue().equals(LogItem.formatLogDate(logName)));
                    }
                }
                // Pruning runs for each matching job, so a process emptied by this removal
                // disappears together with its last log.
                jobItem.getChildren().removeIf(processItem -> processItem.getChildren().isEmpty());
                if (jobItem.getChildren().isEmpty()) {
                    emptyJobs.add((JobItem) jobItem);
                }
            }
        }

        treeView.getRoot().getChildren().removeAll(emptyJobs);
        // Removing the job from the map as well lets a later log for that job create and attach a
        // fresh JobItem instead of reusing a detached one.
        emptyJobs.forEach(jobItem -> jobTreeItems.remove(jobItem.getValue()));

        if (treeView.getSelectionModel().getSelectedItem() != null && treeView.getSelectionModel().getSelectedItem().getValue().equals(LogItem.formatLogDate(logName))) {
            treeView.getSelectionModel().clearSelection();
        }
    }

    private void watchLogDirectory() {
        thread = new Thread(() -> {
            try {
                File file = logsPath.toFile();
                // Registering a missing directory would throw, so the folder is created first.
                if (!file.exists()) file.mkdirs();

                System.out.println("Watching Logs: " + logsPath);
                WatchService watchService = logsPath.getFileSystem().newWatchService();
                // Modify events are delivered too, but they match neither branch below, so they
                // change nothing.
                logsPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);

                while (running) {
                    // take blocks until the folder has events, so the running flag is checked only
                    // between batches.
                    WatchKey watchKey = watchService.take();
                    List<WatchEvent<?>> events = watchKey.pollEvents();

                    for (WatchEvent<?> event : events) {
                        WatchEvent.Kind<?> kind = event.kind();
                        String fileName = event.context().toString();

                        if (!isUserJobLog(fileName)) continue;

                        if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
                            File logFile = logsPath.resolve(fileName).toFile();
                            // Tree nodes must be changed on the JavaFX application thread, so the
                            // watcher only queues the work.
                            Platform.runLater(() -> addLogToTree(logFile));
                        } else if (kind.equals(StandardWatchEventKinds.ENTRY_DELETE)) {
                            Platform.runLater(() -> removeLogFromTree(fileName));
                        }
                    }
                    // reset returns false once the key is invalid, for example after the folder is
                    // deleted, which ends the loop.
                    if (!watchKey.reset()) {
                        break;
                    }
                }
                watchService.close();
            } catch (Exception ex) {
                // Once stopWatching has been called, errors from the watcher are silenced; before
                // that they are printed.
                if (running) {
                    ex.printStackTrace();
                }
            }
        });
        // A daemon thread does not keep the JVM alive when the application exits.
        thread.setDaemon(true);
        thread.start();
    }

    public static void stopWatching() {
        running = false;
    }

    public TreeView<String> getTreeView() {
        return treeView;
    }
}
