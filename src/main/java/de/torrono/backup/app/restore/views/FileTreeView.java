package de.torrono.backup.app.restore.views;

import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/**
 * Shows the zip backups of one job as a tree, with the entries of each zip nested below its file
 * name.
 */
public class FileTreeView extends StackPane {

    private final TreeView<String> treeView;
    private final Text noBackupText;
    /**
     * If the job has no backup path, this stays empty and the directory check below shows the
     * placeholder text.
     */
    String rootPath = "";

    /**
     * ParsedZip Record, dieses wird für das parsen von den Zip namen
     */
    record ParsedZip(int jobId, String product, String tenant) {}

    /**
     * Konstruktor für die FileTreeView
     *
     * @param job Job, dessen Sicherungen angezeigt werden
     */
    public FileTreeView(Job job){
        treeView = new TreeView<>();
        noBackupText = new Text("Keine Sicherungen vorhanden");

        if(job.backupPathProperty().getValue() != null){
            rootPath = job.backupPathProperty().getValue().toString();
        }

        File rootDir = new File(rootPath);
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            this.getChildren().add(noBackupText);
        }else{
            TreeItem<String> rootItem = new TreeItem<>(rootPath, new FontIcon(Material2AL.FOLDER));
            rootItem.setExpanded(true);

            addZipFiles(rootItem, rootDir, job);

            // A directory without matching zips shows the placeholder instead of an empty tree.
            if (rootItem.getChildren().isEmpty()) {
                this.getChildren().add(noBackupText);
            }else{
                treeView.setRoot(rootItem);
                this.getChildren().add(treeView);
            }
        }
    }
    /**
     * adZipFiles, diser Mehtode dient dazu die Zip-Dateien dem Baum hinzuzufügen.
     * @param parentItem der TreeItem
     * @param dir     Backup Verzeichnis
     * @param job     Job, zu dem die Zip-Dateien gehören
     */
    private void addZipFiles(TreeItem<String> parentItem, File dir, Job job) {
        // The extension match ignores case. listFiles returns null if dir is not a directory or
        // cannot be read.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".zip"));
        if(files == null) {
            return;
        }else{
            if(job.getName().equals("Import-Job")){
                // The import job always gets its node, even if no file with that name exists. Its
                // root is then never empty.
                TreeItem<String> item = new TreeItem<>(job.getImportZipFileName(), new FontIcon(Material2AL.FOLDER));
                parentItem.getChildren().add(item);
                for(File file : files){
                    if(file.getName().equals(job.getImportZipFileName())){
                        addAllZipContents(item, file);
                    }
                }
            }else{
                TreeItem<String> unknownGroup = new TreeItem<>("Zip Dateien, die nicht zugeordnet werden konnten.");
                // An AtomicBoolean is used because the lambda below cannot assign a local
                // variable.
                AtomicBoolean hasUnknown = new AtomicBoolean(false);

                for (File file : files) {
                    String name = file.getName();

                    // Names that parse but belong to another job, product or tenant are dropped.
                    // Only names that do not parse go into the unknown group.
                    tryParseZipName(name).ifPresentOrElse(
                            parsed -> {
                                if (parsed.jobId() != job.getId()) return;

                                for (Product p : job.getProducts()) {
                                    if (!p.getName().equals(parsed.product())) continue;

                                    // A zip is added once per matching product and tenant, so
                                    // duplicate names in the job give duplicate nodes.
                                    for (Tenant t : p.getTenants()) {
                                        if (!t.getName().equals(parsed.tenant())) continue;

                                        TreeItem<String> item = new TreeItem<>(name, new FontIcon(Material2AL.FOLDER));
                                        parentItem.getChildren().add(item);
                                        addAllZipContents(item, file);
                                    }
                                }
                            },
                            () -> {
                                hasUnknown.set(true);
                                TreeItem<String> unk = new TreeItem<>(name, new FontIcon(Material2AL.FOLDER));
                                unknownGroup.getChildren().add(unk);
                                addAllZipContents(unk, file);
                            }
                    );
                }

                // The unknown group is added last and collapsed, and only when it has entries.
                if(hasUnknown.get()) {
                    parentItem.getChildren().add(unknownGroup);
                    unknownGroup.setExpanded(false);
                }
            }
        }
    }

    /**
     * Mehtode um die Zip namen zu parsen
     *
     * @param fileName name der Zip Dateien
     * @return die geparsten Bestandteile, oder leer, wenn der Name nicht passt
     */
    private Optional<ParsedZip> tryParseZipName(String fileName) {
        Matcher m = Utils.ZIP_PATTERN.matcher(fileName);
        if (!m.matches()) return Optional.empty();
        try {
            // Digit runs too large for an int throw here and are treated like a name that does not
            // match.
            int id = Integer.parseInt(m.group(1));
            String prod = m.group(2);
            String ten  = m.group(3);
            return Optional.of(new ParsedZip(id, prod, ten));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }
    /**
     * addAllZipContents, dient dazu die Enthatlenen dateien den Backup zip Dateien hinzu zufügen.
     * @param parentItem TreeItem
     * @param zipFile    Zip Datei
     */
    private void addAllZipContents(TreeItem<String> parentItem, File zipFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            List<FileHeader> fileHeaders = zip.getFileHeaders();

            // Directories come first because false sorts before true and the order is reversed.
            // Ties are broken by entry name.
            fileHeaders.sort(Comparator
                    .comparing(AbstractFileHeader::isDirectory)
                    .reversed()
                    .thenComparing(AbstractFileHeader::getFileName));

            for (FileHeader header : fileHeaders) {
                String fileName = header.getFileName();

                String[] parts;
                // A name with any backslash is split only on backslashes. Trailing separators give
                // no empty last part, because split drops trailing empty strings.
                if (fileName.contains("\\")) {
                    parts = fileName.split("\\\\");
                } else {
                    parts = fileName.split("/");
                }


                // Füge Verzeichnis oder Datei in den TreeView ein
                addFileToTree(parentItem, parts, 0, header.isDirectory());
            }
        } catch (IOException e) {
            // Headers added before the error stay in the tree.
            e.printStackTrace();
        }
    }

    /**
     * Rekursiv Verzeichnisse und Datien des Trees hinzufügen und diese ebenfalls mit Icon belegen.
     * @param parentItem parentItem, TreeItem
     * @param parts  Teile des Dateipfades
     * @param index index
     * @param isDirectory bool für die Datei
     */
    private void addFileToTree(TreeItem<String> parentItem, String[] parts, int index, boolean isDirectory) {
        // Entries that share a leading path reuse the same nodes, because each level is matched by
        // name before a new node is created.
        if (index >= parts.length) return;

        // Prüfe ob TreeItem bereits existiert
        for (TreeItem<String> child : parentItem.getChildren()) {
            // Wenn ja, rufer die Methode erneut auf
            if (child.getValue().equals(parts[index])) {
                addFileToTree(child, parts, index + 1, isDirectory);
                return;
            }
        }

        TreeItem<String> newItem = new TreeItem<>(parts[index]);
        parentItem.getChildren().add(newItem); // Wenn nicht vohanden, lege es an

        // Verzeichnis-Icon setzen
        if (index != parts.length - 1 // nicht letzter Teil
                && !parts[index + 1].isEmpty() // nächster Teil nicht leer
                || isDirectory) // ich bin ein Verzeichnis
        {
            newItem.setGraphic(new FontIcon(Material2AL.FOLDER));
        }
        addFileToTree(newItem, parts, index + 1, isDirectory); // Rekursiver Aufruf für Unterpfade

        // Sortieren
        parentItem.getChildren().sort(Comparator
                .comparing((TreeItem<String> item) ->
                        !(item.getGraphic() instanceof FontIcon icon && icon.getIconCode().equals(Material2AL.FOLDER))
                )
                .thenComparing(TreeItem::getValue)
        );
    }
}
