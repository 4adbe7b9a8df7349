/*
 * Runs the backup service. A background thread loads the job settings and schedules every job
 * whose interval is not "manuell". It then watches the app-data folder and reschedules all jobs
 * after the settings file changes. A second thread serves one local client at a time on port 4711;
 * it replays the progress of tracked jobs when a client connects and pauses jobs when the client
 * sends the stopped state. sendProgressToClient and sendStatusToClient write to the current
 * client's writer and keep the progress map, and sendStatusToClient also persists the job's
 * outcome through sync.
 */
package de.torrono.backup.service;

import de.torrono.backup.Constants;
import de.torrono.backup.app.job.scheduledBackups.BackupScheduler;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.messageService.MessageService;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.backup.shared.utils.WinSW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.quartz.SchedulerException;

public class ServiceMain {
    /**
     * Receives the error text of failed runs from sync and is handed out by getMessageService.
     */
    static MessageService messageService = new MessageService();
    /**
     * Set by the socket thread on each connect and read by the senders on other threads, hence
     * volatile; it is null until the first client connects.
     */
    private static volatile PrintWriter outputWriter;
    private static BufferedReader input;
    private static ServerSocket serverSocket = null;
    private static Thread socketThread;
    /**
     * Last reported progress per job id. An entry lives from the first progress update until a
     * terminal status, and the whole map is replayed to each newly connected client.
     */
    private static final ConcurrentHashMap<Integer, Double> activeJobProgress = new ConcurrentHashMap<>();

    /**
     * Records the progress before writing, so a client that connects later still sees it. Job 3 at
     * 42.5 gives the line UpdatedProgress:3:42.5. The method is synchronized on the class, like
     * sendStatusToClient, so these two never write at the same time.
     */
    public static synchronized void sendProgressToClient(final int jobId, final double progress) {
        // Speichere aktuellen Fortschritt sofort als double
        activeJobProgress.put(jobId, progress);
        if (outputWriter != null) {
            outputWriter.println("UpdatedProgress:" + jobId + ":" + progress);
            outputWriter.flush();
        }
    }

    public static synchronized void sendStatusToClient(final int jobId, final Status status, String error) {
        // Lösche Fortschritt, wenn der Job fertig oder abgebrochen ist
        if (status == Status.FINISHED || status == Status.ERROR || status == Status.COMPLETED || status == Status.FAILED) {
            activeJobProgress.remove(jobId);
        }

        if (outputWriter != null) {
            // The status line format is '<id> : <status> : <error>'; a null error is written as
            // the text null.
            outputWriter.println(jobId + " : " + status + " : " + error);
            outputWriter.flush();
        }
        // Looks the job up by id in the loaded settings. With no match nothing is persisted, and
        // with duplicate ids only the first match is updated.
        Job job = DataProvider.getData().getJobs().stream().filter(j -> j.getId() == jobId).findFirst().orElse(null);
        if (job != null) {
            sync(job, status, error);
        }
    }

    /**
     * Starts the settings and scheduler thread, then the socket thread. main returns right away,
     * and the two non-daemon threads keep the process running.
     */
    public static void main(String[] args) {
        Thread thread = new Thread(() -> {
            DataProvider.loadFromDataStore();
            System.out.println("Jobs loaded: " + DataProvider.getData().getJobs().size());
            if (!DataProvider.getData().getJobs().isEmpty()) {
                for (Job job : DataProvider.getData().getJobs()) {
                    System.out.println("Job: " + job.getName());
                    // A job whose interval reads "manuell", in any letter case, is never
                    // scheduled; every other job passes its lower-cased interval name to the
                    // scheduler.
                    if (!job.getInterval().toString().equalsIgnoreCase("manuell")) {
                        try {
                            BackupScheduler.scheduleBackup(job.getInterval().toString().toLowerCase(), job);
                        } catch (SchedulerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            try {
                Path watchPath = DataStore.getAppDataDir();

                WatchService watchService = watchPath.getFileSystem().newWatchService();
                // Only the directory is watched, so events for every file in it arrive and are
                // filtered below by name.
                WatchKey watchKey = watchPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.OVERFLOW);

                AtomicLong lastReloadTime = new AtomicLong(0);
                ScheduledExecutorService debouncer = Executors.newSingleThreadScheduledExecutor();
                long DEBOUNCE_MS = 2000;

                // The first pass polls the key returned by register. Each later pass resets the
                // key and blocks in take for the next signalled key, and an interrupt or IO error
                // leaves the loop through the catch below.
                while (Objects.nonNull(watchKey)) {

                    List<WatchEvent<?>> events = watchKey.pollEvents();

                    boolean relevant = false;
                    for (WatchEvent<?> event : events) {
                        // Check if the modified file is actually our settings file
                        if (!event.kind().equals(StandardWatchEventKinds.ENTRY_CREATE)) {
                            if (event.context().equals(DataStore.PATH.getFileName())) {
                                relevant = true;
                                break;
                            }
                        }
                    }

                    if (relevant) {
                        // Only the first relevant batch in any 2000 ms window starts a reload,
                        // which itself runs 2000 ms later. For example, changes at t=0, 1500 and
                        // 2500 ms schedule reloads at 2000 and 4500 ms, and the change at 1500 is
                        // dropped.
                        long now = System.currentTimeMillis();
                        // Wir prüfen, ob seit dem letzten Reload mehr als 2000ms vergangen sind
                        if (now - lastReloadTime.get() > DEBOUNCE_MS) {
                            lastReloadTime.set(now);

                            // The reload runs DEBOUNCE_MS after the triggering event on the
                            // executor's single thread, so two reloads never overlap.
                            debouncer.schedule(() -> {
                                DataProvider.loadFromDataStore();
                                // Jobs deleted or set to "Manuell" in the file lose their trigger.
                                try {
                                    BackupScheduler.clearJobs();
                                } catch (SchedulerException e) {
                                    e.printStackTrace();
                                }
                                for (Job job : DataProvider.getData().getJobs()) {
                                    if (!job.getInterval().toString().equalsIgnoreCase("manuell")) {
                                        try {
                                            BackupScheduler.scheduleBackup(job.getInterval().toString().toLowerCase(), job);
                                        } catch (SchedulerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
                        }
                    }
                    // Without reset the key would no longer be signalled and no further changes
                    // would be seen.
                    watchKey.reset();
                    watchKey = watchService.take();
                }
                debouncer.shutdownNow();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        });

        thread.start();

        System.out.println("JSON Pfad: " + DataStore.PATH);
        System.out.println("Versuche, den ServerSocket auf Port 4711 zu starten...");

        startSocketThread();

    }


    /**
     * STARTED marks the job RUNNING with a start time. FINISHED marks it COMPLETED with an end
     * time and a duration. Every other status takes the failure path, which also counts a failed
     * backup. Each branch saves the whole data store.
     */
    private static synchronized void sync(Job job, Status status, String error) {
        LocalDateTime now = LocalDateTime.now();

        if (status.equals(Status.STARTED)) {
            job.setLastBackup(Status.RUNNING);
            job.setLastStarted(now.format(Constants.DD_MM_YYYY_HH_MM_SS));
            DataProvider.saveToDataStore();
        } else if (status.equals(Status.FINISHED)) {
            job.setLastBackup(Status.COMPLETED);
            job.setLastFinished(now.format(Constants.DD_MM_YYYY_HH_MM_SS));

            try {
                // The duration needs the start time written by the STARTED branch in the same
                // format; a missing or unparsable start leaves the duration empty instead of
                // failing the save.
                LocalDateTime start = LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS);
                job.setDuration(Utils.calcDuration(start, now));
            } catch (Exception e) {
                job.setDuration("");
            }

            DataProvider.saveToDataStore();
        } else {
            // A failure reported without a prior start still gets a start time, so the parse below
            // succeeds and the duration spans from now to now.
            if (job.getLastStarted() == null) {
                job.setLastStarted(now.format(Constants.DD_MM_YYYY_HH_MM_SS));
            }

            if (error != null) {
                messageService.setErrorMessage(error);
            }

            job.setLastBackup(Status.FAILED);
            job.setLastFinished(now.format(Constants.DD_MM_YYYY_HH_MM_SS));

            try {
                LocalDateTime start = LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS);
                job.setDuration(Utils.calcDuration(start, now));
            } catch (Exception e) {
                job.setDuration("");
            }

            // Failures are counted cumulatively; nothing here resets the count.
            job.setFailedBackup(job.getFailedBackup() + 1);
            DataProvider.saveToDataStore();
        }
    }


    public static void startSocketThread() {

        socketThread = new Thread(() -> {

            try {
                // Bound to loopback only. Connections are served one at a time: the next accept
                // runs only after the current client disconnects.
                // The address is reusable only when set before binding, so a restart can bind
                // while the old port is still waiting.
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                // Listens on port 4711 of the loopback address with a backlog of 50 pending
                // connections. A bind failure reaches the outer catch and ends the thread without
                // a server.
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 4711), 50);

                System.out.println("Server is running on port 4711...");

                while (!serverSocket.isClosed()) {
                    // Warten, bis ein Client eine Verbindung herstellt. The client socket, and with
                    // it its streams, is closed on every way out.
                    try (Socket clientSocket = serverSocket.accept()) {
                        System.out.println("Client connected...");

                        input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        outputWriter = new PrintWriter(clientSocket.getOutputStream(), true);
                        // Replays each tracked job as a progress line followed by a RUNNING status
                        // line whose error part reads null, so the new client can rebuild its view
                        // of running jobs.
                        activeJobProgress.forEach((id, progress) -> {
                            outputWriter.println("UpdatedProgress:" + id + ":" + progress);
                            outputWriter.println(id + " : " + Status.RUNNING + " : " + null);
                        });
                        outputWriter.flush();
                        // Verarbeitung der eingehenden Nachrichten vom Client
                        String response;
                        // Reads until the client closes its side and readLine returns null. Only
                        // the stopped-state message has an effect; any other line is ignored.
                        while ((response = input.readLine()) != null) {
                            if (response.equals(WinSW.State.Stopped.toString())) {
                                // A scheduler failure ends neither this client nor the server loop.
                                try {
                                    BackupScheduler.pauseJobs();
                                } catch (SchedulerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        input.close();
                        outputWriter.close();
                    } catch (IOException e) {
                        System.err.println("Fehler beim Akzeptieren der Client-Verbindung: " + e.getMessage());
                        // Weiter in der Schleife, um erneut eine Verbindung anzunehmen
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        });
        socketThread.start();
    }

    public static MessageService getMessageService() {
        return messageService;
    }

}
