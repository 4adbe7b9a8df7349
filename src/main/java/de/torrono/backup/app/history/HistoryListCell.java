package de.torrono.backup.app.history;

import de.torrono.backup.Constants;
import de.torrono.backup.shared.utils.DataStore;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * Zelle für Auswahl der History
 */
public class HistoryListCell extends ListCell<Object> {

    /**
     * List cell for one history entry. Selecting an entry opens its log file in the second slot of
     * the split pane.
     */
    private final Text itemText = new Text();
    private final HBox historyBox = new HBox();
    private HistoryArea historyArea;
    /**
     * The trailing separator lets file names be appended directly.
     */
    private final String watchPath = DataStore.getAppDataDir().resolve("Logs").toString() + File.separator;
    private String type;
    private String date;

    public HistoryListCell(final SplitPane listPane, final ListView<Object> listView) {
        this.setPrefHeight(40);
        this.historyBox.getChildren().setAll(itemText);
        this.historyBox.setAlignment(Pos.CENTER);

        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue)) {
                // Item text is expected as "<type>.<date>_<time>...". The type ends at the first
                // dot, and the date runs from there to the first underscore.
                final int dot = newValue.toString().indexOf(".");
                type = newValue.toString().substring(0, dot);
                date = newValue.toString().substring((dot + 1), newValue.toString().indexOf("_"));

                // Example for both branches: "A.b_c.log" becomes "A-b_c.log". Today's entries are
                // built by replacing dots and cutting at the last hyphen; older ones cut at the
                // last dot first.
                if (date.equals(LocalDate.now().format(Constants.DD_MM_YYYY))) {
                    String s = newValue.toString().replace(".", "-");
                    if (s.contains(".log") || s.contains("-log")) {
                        final int last = s.lastIndexOf("-");
                        s = s.substring(0, last);
                    }
                    this.historyArea = new HistoryArea(Path.of(watchPath + s + ".log"));
                } else {
                    this.historyArea = new HistoryArea(Path.of(this.watchPath + newValue.toString().substring(0, newValue.toString().lastIndexOf(".")).replace(".", "-") + ".log"));
                }
                // The split pane must already hold at least two items.
                listPane.getItems().set(1, this.historyArea);
            }
        });

        this.sortListViewItems(listView);
    }

    /**
     * Anpassen des Anzeigeelementes
     *
     * @param item  The new item for the cell.
     * @param empty whether or not this cell represents data from the list. If it
     *              is empty, then it does not represent any domain data, but is a cell
     *              being used to render an "empty" row.
     */
    @Override
    protected void updateItem(final Object item, final boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            final int dot = item.toString().indexOf(".");
            final int lastDot = item.toString().lastIndexOf(".");
            this.type = item.toString().substring(0, dot);

            // A ".log" suffix is dropped before the underscore becomes a space.
            if (item.toString().contains(".log")) {
                this.date = item.toString().substring((dot + 1), lastDot).replace("_", " ");
            } else {
                this.date = item.toString().substring((dot + 1)).replace("_", " ");
            }
            // A trailing time written with dots is shown with colons, e.g. "x 12.30.45" becomes "x
            // 12:30:45".
            this.date = this.date.replaceFirst("(\\d{2})\\.(\\d{2})\\.(\\d{2})$", "$1:$2:$3");
            this.itemText.setText(this.type + " Historie vom: " + this.date);
            this.setGraphic(this.historyBox);
            this.setBorder(Border.stroke(Color.LIGHTGRAY));
        } else {
            this.setText(null);
            this.setTooltip(null);
            this.setGraphic(null);
            this.setBorder(null);
        }
    }

    /**
     * Sortiert lokale Logdateien nach ihrem Datum und der Uhrzeit.
     *
     * @param listView History Liste
     */
    private void sortListViewItems(final ListView<Object> listView) {
        ObservableList<Object> items = listView.getItems();
        Comparator<Object> dateTimeComparator = (item1, item2) -> {
            LocalDateTime dateTime1 = extractDateTime(item1.toString());
            LocalDateTime dateTime2 = extractDateTime(item2.toString());
            return dateTime2.compareTo(dateTime1);
        };
        // Newest first. The view's own list is sorted in place, and only when it is out of order,
        // so the view keeps that list and its selection.
        if (!items.sorted(dateTimeComparator).equals(items)) {
            FXCollections.sort(items, dateTimeComparator);
        }
    }

    /**
     * Extrahiert das Datum aus dem Historyeintrag.
     *
     * @param item Eintrag, aus dem das Datum entnommen wird.
     * @return LocalDateTime Format.
     */
    private LocalDateTime extractDateTime(final String item) {
        try {
            // Expects "...) dd.MM.yyyy_HH.mm.ss.ext": the date starts two characters after the
            // last ")", and the time sits between the last "_" and the last ".".
            final int underscoreIndex = item.lastIndexOf("_");
            final int parenBeforeDate = item.lastIndexOf(")");
            final int dotAfterTime = item.lastIndexOf(".");

            if (underscoreIndex != -1 && parenBeforeDate != -1 && dotAfterTime != -1) {
                final String dateString = item.substring(parenBeforeDate + 2, underscoreIndex);
                final String timeString = item.substring(underscoreIndex + 1, dotAfterTime);
                final String dateTimeString = dateString + " " + timeString.replace(".", ":");
                return LocalDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Unparseable names get the earliest possible time and therefore sort to the end.
        return LocalDateTime.MIN;
    }
}
