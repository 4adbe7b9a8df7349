package de.torrono.backup.shared.utils.log;

import java.nio.charset.Charset;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Custom Layout Plugin für Log4j2.
 * Formatiert die Log-Messages und stellt sie als ObjectProperty für die UI bereit.
 */

@Plugin(name = "UILayout", category = "Core", elementType = "layout", printObject = true)
public class UILayout extends AbstractStringLayout {

    /**
     * This stays null if the build below fails. Every event then formats to null.
     */
    private PatternLayout patternLayout;

    /**
     * Globale ObjectProperty für die UI. Hier landet immer die letzte Log-Message.
     */
    public static final ObjectProperty<String> latestLogProperty = new SimpleObjectProperty<>();

    /**
     * The charset goes to AbstractStringLayout for encoding. The inner PatternLayout is used only
     * to build the string.
     */
    public UILayout(Charset charset) {
        super(charset);
        // Aufbau des Patterns:
        // %d{dd.MM.yyyy HH:mm:ss} -> Datum und Zeit
        // %-5p -> Level (z.B. INFO, ERROR), linksbündig auf 5 Zeichen aufgefüllt
        // [%t]  -> Thread Name in eckigen Klammern
        // %c{1} -> Klasse (nur Classname, kein Package)
        // %msg  -> Nachricht
        // %throwable -> Stacktrace bei Fehlern
        try {
            this.patternLayout = PatternLayout.newBuilder()
                    .withPattern("%d{dd.MM.yyyy HH:mm:ss} %-5p [%t] %c{1}: %msg%n%throwable")
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log4j calls this when a configuration uses "UILayout". A missing charset attribute falls
     * back to UTF-8.
     */
    @PluginFactory
    public static UILayout createLayout(@PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset) {
        return new UILayout(charset);
    }

    /**
     * The property is set on whatever thread logs the event, not on the JavaFX thread. Listeners
     * run there too. Only the newest line is kept. On a formatting error, null is both set and
     * returned.
     */
    @Override
    public String toSerializable(LogEvent event) {
        String formattedLog = null;
        try {
            // Formatiert das Event nach dem oben definierten Pattern
            formattedLog = patternLayout.toSerializable(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setze den formatierten String in die ObjectProperty.
        latestLogProperty.set(formattedLog);

        // Gibt den Log-String an den Appender weiter
        return formattedLog;
    }
}
