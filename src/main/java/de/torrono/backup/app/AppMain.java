/*
 * Starts the desktop client: it loads stored data, starts a thread that connects to the local
 * service over TCP and passes each received line to Sync, then launches the JavaFX application,
 * which blocks until the UI exits. Every change of the WinSW property is printed and, once
 * connected, sent to the service. The socket, its streams and the thread sit in static fields
 * shared by the connection thread, the property listener and closeClientThread.
 */
package de.torrono.backup.app;

import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.utils.WinSW;
import de.torrono.backup.sync.Sync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javafx.application.Application;

public class AppMain {

    /**
     * Set only after a connection succeeds; while it is null, the WinSW listener just prints
     * status changes instead of sending them.
     */
    private static PrintWriter output;

    private static Socket socket = null;
    private static BufferedReader input = null;
    private static PrintWriter out = null;
    private static Thread thread;

    public static void main(String[] args) {

        Sync sync = new Sync();

        DataProvider.loadFromDataStore();

        // Runs on its own thread because it blocks on readLine, while launch below blocks the main
        // thread.
        thread = new Thread(() -> attemptConnectionToService(sync));
        thread.start();

        WinSW.winSWProperty().addListener((observable, oldValue, newValue) -> {
            System.out.println(newValue);
            if (output != null) {
                output.println(newValue);
                output.flush();
            }
        });

        Application.launch(BackupApplication.class, args);
    }

    /**
     * Closing the socket first ends a readLine blocked in the connection thread; the thread is
     * then interrupted and the JVM exits, but only if a thread was started.
     */
    public static void closeClientThread() throws IOException {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }

        if (thread != null) {
            thread.interrupt();
            System.out.println("SocketThread wurde gestoppt.");
            System.exit(0);
        }
    }

    private static void attemptConnectionToService(Sync sync) {
        // Pause in milliseconds between connection attempts, so one retry every five seconds while
        // the service is unreachable.
        int retryInterval = 5000;

        while (true) {
            try {
                socket = new Socket("localhost", 4711);
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out = new PrintWriter(socket.getOutputStream(), true);
                System.out.println("Client mit dem Service verbunden...");
                output = out;

                String response;
                // Reads line by line until the service closes the connection and readLine returns
                // null; the break below then ends the loop instead of reconnecting.
                while ((response = input.readLine()) != null) {
                    System.out.println("CLIENT hat eine Statusaktualisierung erhalten: " + response);
                    sync.processMessage(response);
                }
                break;
            } catch (UnknownHostException e) {
                System.out.println("Unbekannter Host: Der Service konnte nicht gefunden werden.");
                break;
            } catch (IOException e) {
                // A refused or failed connection is retried after the pause; an interrupt during
                // the pause stops all further attempts.
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException ie) {
                    System.out.println("Verbindungsversuch unterbrochen.");
                    Thread.currentThread().interrupt();
                    return;
                }
            } finally {
                // Runs after every attempt, successful or not, closing whatever streams and socket
                // the static fields still refer to.
                if (out != null) {
                    out.close();
                    System.out.println("Output-Stream geschlossen.");
                }

                if (input != null) {
                    try {
                        input.close();
                        System.out.println("Input-Stream geschlossen.");
                    } catch (IOException e) {
                        System.err.println("Fehler beim Schließen des Input-Streams: " + e.getMessage());
                    }
                }

                if (socket != null) {
                    try {
                        socket.close();
                        System.out.println("Socket geschlossen.");
                    } catch (IOException e) {
                        System.err.println("Fehler beim Schließen des Sockets: " + e.getMessage());
                    }
                }
            }
        }
        System.out.println("Verbindungsversuche abgeschlossen.");
    }
}
