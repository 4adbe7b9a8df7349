/*
 * Fluent builder for a JavaFX error Alert: the setters only store values and return the builder,
 * and build reads them to create the dialog. When both a Throwable and compact info are set, the
 * stack trace wins; with neither, the dialog has no details pane.
 */
package de.torrono.backup.app.ui;

import de.torrono.backup.shared.CompactExceptionInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

/**
 * Builds an error dialog with header, content and the details of a failure: the stack trace of
 * the live exception or, when only that is stored, the compact exception info.
 */
public class ExceptionDialog {

    private Window owner;
    private Throwable exception;
    private CompactExceptionInfo compactExceptionInfo;
    private String headerText;
    private String contentText;

    public ExceptionDialog setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public ExceptionDialog setException(Throwable exception) {
        this.exception = exception;
        return this;
    }

    public ExceptionDialog setCompactExceptionInfo(CompactExceptionInfo compactExceptionInfo) {
        this.compactExceptionInfo = compactExceptionInfo;
        return this;
    }

    public ExceptionDialog setHeaderText(String headerText) {
        this.headerText = headerText;
        return this;
    }

    public ExceptionDialog setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    /**
     * Each call makes a new Alert from the current fields, so one builder can produce several
     * dialogs.
     */
    public Alert build() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Fehler");
        if (owner != null) {
            alert.initOwner(owner);
        }
        // Only the header has a fallback; the content text may stay null.
        alert.setHeaderText(headerText != null ? headerText : "Ein Fehler ist aufgetreten");
        alert.setContentText(contentText);

        String details = null;
        if (exception != null) {
            StringWriter trace = new StringWriter();
            // printStackTrace writes the trace, causes included, into the StringWriter through the
            // PrintWriter.
            exception.printStackTrace(new PrintWriter(trace));
            details = trace.toString();
        } else if (compactExceptionInfo != null) {
            details = compactExceptionInfo.toString();
        }
        if (details != null) {
            TextArea area = new TextArea(details);
            area.setEditable(false);
            area.setWrapText(true);
            // Lifting the max sizes and letting the row grow lets the text area fill the expanded
            // pane instead of staying at its preferred size.
            area.setMaxWidth(Double.MAX_VALUE);
            area.setMaxHeight(Double.MAX_VALUE);
            javafx.scene.layout.GridPane.setVgrow(area, Priority.ALWAYS);
            alert.getDialogPane().setExpandableContent(area);
            // Expanded from the start, so the details show without a click.
            alert.getDialogPane().setExpanded(true);
        }
        return alert;
    }
}
