/*
 * Shows one log file as colored text with category filters and pages of up to 2000 entries. The
 * constructor reads the file named by the item's string form and merges continuation lines into
 * entries. While the view is on screen, it also appends new text that arrives through
 * UILayout.latestLogProperty. Every change of content or filter runs applyFilters, which rebuilds
 * filteredLines from allLines and resets to the first page, followed by refreshTextFlow, which
 * rebuilds the text and the pagination bar. The three check boxes are kept so that at least one
 * stays selected.
 */
package de.torrono.backup.app.history;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.backup.shared.utils.log.UILayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/**
 * Area für History Logs
 */
public class HistoryArea extends BorderPane {
    private final CheckBox errorFilter = new CheckBox("Error");
    private final CheckBox infoFilter = new CheckBox("Info");
    private final CheckBox gbakFilter = new CheckBox("GBak");

    private final TextFlow loggingFlow = new TextFlow();
    private final VBox topBox;
    private final HBox filterBox;
    private final ScrollPane scrollPane;

    private final HBox paginationBox = new HBox();
    private final ComboBox<Integer> pageSelector = new ComboBox<>();

    private final Button pathButton = new Button();
    private final Button openFileButton = new Button();

    /**
     * allLines keeps every merged entry read so far; filteredLines is rebuilt from it on each
     * filter run, and currentPage is a zero based index into its pages.
     */
    private final List<String> allLines = new ArrayList<>();
    private List<String> filteredLines = new ArrayList<>();
    private int currentPage = 0;
    private static final int LINES_PER_PAGE = 2000;
    /**
     * Matches the nineteen character timestamp plus a space at the start of an entry; lines
     * without it belong to the entry above.
     */
    private static final Pattern LOG_START_PATTERN = Pattern.compile("^\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2} ");

    /**
     * Konstruktor für die HistoryArea.
     *
     * @param item Die Logdatei, die geöffnet werden soll.
     */
    public HistoryArea(final Object item) {
        pathButton.setGraphic(new FontIcon(Material2AL.CONTENT_COPY));
        // The item's string form is both the tooltip and the path that is copied, opened and read
        // below.
        pathButton.setTooltip(new Tooltip(item.toString()));
        pathButton.prefHeightProperty().bind(errorFilter.heightProperty());
        // Both icon buttons are bound to the check box height so they stay square and as tall as
        // the filter row.
        pathButton.prefWidthProperty().bind(errorFilter.heightProperty());
        pathButton.minHeightProperty().bind(errorFilter.heightProperty());
        pathButton.minWidthProperty().bind(errorFilter.heightProperty());
        pathButton.setOnAction(eh -> Utils.copyToClipboard(item.toString(), "Pfad der Logdatei in Zwischenablage abgelegt"));

        openFileButton.setGraphic(new FontIcon(Material2AL.FOLDER_OPEN));
        openFileButton.setTooltip(new Tooltip("Datei öffnen"));
        openFileButton.prefHeightProperty().bind(errorFilter.heightProperty());
        openFileButton.prefWidthProperty().bind(errorFilter.heightProperty());
        openFileButton.minHeightProperty().bind(errorFilter.heightProperty());
        openFileButton.minWidthProperty().bind(errorFilter.heightProperty());
        openFileButton.setOnAction(eh -> Utils.openPath(item.toString()));

        // Only errors are shown at first; the selection listeners are registered later, so these
        // calls trigger no filtering.
        this.errorFilter.setSelected(true);
        this.infoFilter.setSelected(false);
        this.gbakFilter.setSelected(false);

        this.filterBox = new HBox(infoFilter, errorFilter, gbakFilter);
        this.filterBox.setSpacing(5);
        this.filterBox.setPadding(UIConstants.PADDING_0_0_0_5);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox hBox = new HBox(this.filterBox, pathButton, openFileButton);
        hBox.setSpacing(5);
        hBox.setPadding(UIConstants.PADDING_5_0_0_0);
        this.topBox = new VBox(hBox, new Separator(Orientation.HORIZONTAL));
        this.setTop(topBox);

        this.scrollPane = new ScrollPane(loggingFlow);
        this.scrollPane.setFitToWidth(true);
        this.scrollPane.setFitToHeight(true);

        VBox centerBox = new VBox(scrollPane);
        centerBox.setPadding(UIConstants.PADDING_0_0_0_5);

        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        this.setCenter(centerBox);

        try {
            // The initial read happens on the constructing thread; a read failure is rethrown
            // unchecked, so the pane is not created.
            allLines.addAll(parseLogFile(Path.of(item.toString())));
            applyFilters();
            refreshTextFlow();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        // The new log text is parsed and appended on the FX thread. applyFilters jumps back to
        // page 0 on every update. Only a viewer on screen follows the static property: taken off
        // the screen it lets go of it, shown again it follows again.
        ChangeListener<String> logListener = (o, oldValue, newValue) -> Platform.runLater(() -> {
            allLines.addAll(parseLogContent(newValue));
            applyFilters();
            refreshTextFlow();
        });
        // oldScene null means the pane has just been attached, which registers the listener;
        // moving straight from one scene to another keeps it registered.
        sceneProperty().addListener((o, oldScene, newScene) -> {
            if (newScene == null) {
                UILayout.latestLogProperty.removeListener(logListener);
            } else if (oldScene == null) {
                UILayout.latestLogProperty.addListener(logListener);
            }
        });

        this.errorFilter.selectedProperty().addListener((o, wasSelected, isSelected) -> {
            // Setting the box back to selected fires this listener again with isSelected true, and
            // that second call does the filtering, so a click that would leave no box selected is
            // simply undone.
            if (!isSelected && !infoFilter.isSelected() && !gbakFilter.isSelected()) {
                this.errorFilter.setSelected(true); // Verhindert, dass alle abgewählt sind
            } else {
                applyFilters();
                refreshTextFlow();
            }
        });

        this.infoFilter.selectedProperty().addListener((o, wasSelected, isSelected) -> {
            if (!isSelected && !errorFilter.isSelected() && !gbakFilter.isSelected()) {
                this.infoFilter.setSelected(true); // Verhindert, dass alle abgewählt sind
            } else {
                applyFilters();
                refreshTextFlow();
            }
        });
        this.gbakFilter.selectedProperty().addListener((o, wasSelected, isSelected) -> {
            if (!isSelected && !errorFilter.isSelected() && !infoFilter.isSelected()) {
                this.gbakFilter.setSelected(true); // Verhindert, dass alle abgewählt sind
            } else {
                applyFilters();
                refreshTextFlow();
            }
        });

        this.setBottom(paginationBox);
    }

    /**
     * Liest Logzeilen von einem Pfad ein.
     *
     * @param path Pfad zur Logdatei
     * @return Liste der aufbereiteten Logzeilen
     * @throws IOException Fehlermeldung beim Lesen der Datei
     */
    private List<String> parseLogFile(final Path path) throws IOException {
        // Files.readAllLines decodes with UTF-8 and fails on malformed input with an IOException.
        List<String> rawLines = Files.readAllLines(path);
        return mergeMultiline(rawLines);
    }

    /**
     * Parst Logzeilen von einem String.
     *
     * @param content String, welcher das Log enthält
     * @return Liste der aufbereiteten Logzeilen
     */
    private List<String> parseLogContent(final String content) {
        // \R splits on any line break, so CRLF and LF text give the same lines; empty content
        // yields one empty line, which mergeMultiline drops.
        List<String> rawLines = List.of(content.split("\\R"));
        return mergeMultiline(rawLines);
    }

    /**
     * Fügt mehrzeilige Logzeilen zusammen.
     *
     * @param rawLines Liste der unbearbeiteten Zeilen
     * @return Liste der aufbereiteten Zeilen
     */
    private List<String> mergeMultiline(final List<String> rawLines) {
        // Each line that starts with a timestamp closes the entry built so far and opens a new
        // one; any other line is appended with a newline to the current entry. For example a
        // timestamped line, two stack trace lines and another timestamped line give two entries,
        // the first holding three lines. Lines before the first timestamp form one entry of their
        // own, and empty lines there add nothing. Each chunk of new text is merged on its own, so
        // its leading continuation lines do not join the last stored entry.
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : rawLines) {
            if (LOG_START_PATTERN.matcher(line).find()) {
                if (current.length() > 0) {
                    result.add(current.toString());
                }
                current.setLength(0);
                current.append(line);
            } else {
                if (current.length() == 0) {
                    current.append(line);
                } else {
                    current.append("\n").append(line);
                }
            }
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }

    /**
     * Filtert die eingelesenen Zeilen anhand ihrer Zuordnung
     */
    private void applyFilters() {
        this.filteredLines = this.allLines.stream().filter(line -> {
            // sub is the text between the nineteen character timestamp and the first '[', taken
            // only when that bracket lies after index 19; otherwise it stays empty. Lines with
            // Fehlernachricht skip this and count as errors anyway.
            String sub = "";
            if (!line.contains("Fehlernachricht")) {
                int klammer = line.indexOf("[");
                if (klammer > 19) {
                    sub = line.substring(19, klammer);
                }
            }

            boolean isError = sub.contains("ERROR") || line.contains("Fehlernachricht");
            // INFO and gbak: are looked for anywhere in the line, not only in the level part.
            boolean isInfo = line.contains("INFO");
            boolean isGbak = line.contains("gbak:");

            // An entry passes if it is an error with Error ticked, an info line with Info ticked
            // unless it is also a gbak line and GBak is off, a gbak line with GBak ticked, or any
            // info line containing gefunden, which shows whatever boxes are set.
            return isError && this.errorFilter.isSelected() ||
                    isInfo && this.infoFilter.isSelected() && (!isGbak || this.gbakFilter.isSelected()) ||
                    isGbak && this.gbakFilter.isSelected() ||
                    isInfo && line.contains("gefunden");
        }).collect(Collectors.toList());
        // Every filter run returns to the first page, so the previous page index can never point
        // past the new list.
        this.currentPage = 0;
    }

    /**
     * Aktualisiert die Ansicht
     */
    private void refreshTextFlow() {
        // The flow is emptied before loading, so each call replaces the page instead of adding to
        // it.
        this.loggingFlow.getChildren().clear();
        loadPage(this.currentPage);
    }

    /**
     * Lädt die Inhalte einer Seite in die Ansicht
     *
     * @param page Auswahl der Seite
     */
    private void loadPage(final int page) {
        int startIndex = page * LINES_PER_PAGE;
        // With 4500 filtered entries, page 2 covers indices 4000 to 4499, as the end is capped at
        // the list size; with an empty list the range is 0 to 0 and no text is added.
        int endIndex = Math.min(startIndex + LINES_PER_PAGE, filteredLines.size());

        List<String> pageLines = filteredLines.subList(startIndex, endIndex);

        for (final String line : pageLines) {
            Text lineText = new Text(line + "\n");

            String sub = "";
            if (!line.contains("Fehlernachricht")) {
                int klammer = line.indexOf("[");
                if (klammer > 19) {
                    sub = line.substring(19, klammer);
                }
            }

            // Coloring checks the backup and restore headlines first, so such a line is green even
            // if its level part contains ERROR; a Fehlernachricht line has an empty sub and is
            // drawn black.
            if (line.contains("Sicherung des Mandanten") || line.contains("Wiederherstellung des Mandanten")) {
                lineText.setFill(Color.GREEN);
            } else if (sub.contains("ERROR")) {
                lineText.setFill(Color.RED);
            } else {
                lineText.setFill(Color.BLACK);
            }
            loggingFlow.getChildren().add(lineText);
        }

        updatePaginationControls();
    }

    /**
     * Aktualisiert die Seitenauswahl und Paginationsinformationen.
     */
    private void updatePaginationControls() {
        // The whole bar is rebuilt on each page load with fresh buttons, so their disabled state
        // matches currentPage.
        paginationBox.getChildren().clear();

        Button prevButton = new Button("", new FontIcon(Material2AL.ARROW_BACK));
        prevButton.getStyleClass().addAll("flat");
        prevButton.setDisable(currentPage == 0);
        prevButton.setOnAction(e -> {
            currentPage--;
            refreshTextFlow();
        });

        Button nextButton = new Button("", new FontIcon(Material2AL.ARROW_FORWARD));
        nextButton.getStyleClass().addAll("flat");
        // Next is disabled once the current page reaches the last entry, e.g. on page 0 with
        // exactly 2000 entries, since 1 * 2000 >= 2000.
        nextButton.setDisable((currentPage + 1) * LINES_PER_PAGE >= filteredLines.size());
        nextButton.setOnAction(e -> {
            currentPage++;
            refreshTextFlow();
        });

        // Rounds up without floating point: 4500 entries give 4499 / 2000 + 1 = 3 pages, 2000 give
        // 2, and an empty list gives 0 + 1 = 1, so the selector always offers at least page 1.
        int totalPages = (filteredLines.size() - 1) / LINES_PER_PAGE + 1;

        pageSelector.setOnAction(null); // Entferne den alten Listener, bevor die Items wieder eingetragen werden
        pageSelector.getItems().clear();
        pageSelector.setMaxWidth(70);

        for (int i = 0; i < totalPages; i++) {
            pageSelector.getItems().add(i + 1);
        }
        // The value is set while no handler is attached, so showing the current page here starts
        // no further page load.
        pageSelector.setValue(currentPage + 1);

        pageSelector.setOnAction(e -> {
            Integer selectedPage = pageSelector.getValue();
            if (selectedPage != null && selectedPage - 1 != currentPage) { // Nur aktualisieren, wenn eine neue Seite gewählt wurde
                currentPage = selectedPage - 1;
                refreshTextFlow();
            }
        });

        // Displayed numbers are one based, while currentPage counts from zero.
        Text pageIndicator = new Text("Seite " + (currentPage + 1) + " von " + totalPages);

        paginationBox.getChildren().addAll(prevButton, pageIndicator, pageSelector, nextButton);
        paginationBox.setSpacing(10);
        paginationBox.setPadding(UIConstants.PADDING_5_0_5_0);
        paginationBox.setAlignment(Pos.CENTER);
    }
}
