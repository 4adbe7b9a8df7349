/*
 * Holds one backup job's settings, run counters and latest outcome, keeping nearly every value in
 * a JavaFX property so a UI can bind to it and see changes. The same object is read and written by
 * Jackson through its public getters and setters, and Lombok builds equals, hashCode and toString
 * from its fields. Alongside the stored settings, the class carries values that exist only while a
 * job runs: progress and the live exception. clone() produces a separate Job whose product list is
 * deep-copied, so the original can be edited apart from the copy.
 */
package de.torrono.backup.shared.settings;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.torrono.backup.app.id.Identifiable;
import de.torrono.backup.shared.CompactExceptionInfo;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Jackson ignores the fields themselves and uses only public getters and setters, writing them in
 * the order listed. Lombok's equals and hashCode skip transient fields, so progress never affects
 * equality.
 */
@EqualsAndHashCode
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonPropertyOrder({"id",
        "name",
        "description",
        "active",
        "interval",
        "duration",
        "startingAt",
        "lastStarted",
        "lastFinished",
        "lastBackup",
        "lastReset",
        "completedBackup",
        "failedBackup",
        "overwrite",
        "deleteAfterXDays",
        "deleteCountGtX",
        "backupPath",
        "backupPathIP",
        "logLevel",
        "sendEmail",
        "onlySendEmailOnError",
        "smtpSettingsId",
        "templateId",
        "isRunnable",
        "products",
        "lastExceptionInfo"})
public class Job implements Identifiable {
    // A plain field rather than a property, so nothing can bind to it. Its Lombok accessors are
    // public, so Jackson treats it as a property; because it is absent from the order list, it is
    // written after the listed names.
    @Getter
    @Setter
    private String importZipFileName;
    // Every property is final and created once, and setters change only the value inside it. A
    // binding made on an object returned by a ...Property() method therefore stays valid for the
    // life of the Job.
    private final IntegerProperty idProperty = new SimpleIntegerProperty();
    private final StringProperty nameProperty = new SimpleStringProperty();
    private final StringProperty descriptionProperty = new SimpleStringProperty();
    private final BooleanProperty activeProperty = new SimpleBooleanProperty();
    // Typed as Object, so any value set here is stored and returned unchanged. clone() shares the
    // same reference rather than copying it.
    private final ObjectProperty<Object> intervalProperty = new SimpleObjectProperty<>();
    private final StringProperty durationProperty = new SimpleStringProperty();
    // Defaults to the moment of construction. A Job built by clone() or by Jackson holds that time
    // until setStartingAt replaces it.
    private final ObjectProperty<LocalDateTime> startingAtProperty = new SimpleObjectProperty<>(LocalDateTime.now());
    // The last start and finish are kept as strings; this class never parses them.
    private final ObjectProperty<String> lastStartedProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<String> lastFinishedProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Status> lastBackupProperty = new SimpleObjectProperty<>();
    private final IntegerProperty completedBackupProperty = new SimpleIntegerProperty();
    private final IntegerProperty failedBackupProperty = new SimpleIntegerProperty();
    private final BooleanProperty overwriteProperty = new SimpleBooleanProperty();
    private final IntegerProperty deleteAfterXDaysProperty = new SimpleIntegerProperty();
    private final IntegerProperty deleteCountGtXProperty = new SimpleIntegerProperty();
    private final ObjectProperty<Path> backupPathProperty = new SimpleObjectProperty<>();
    private final BooleanProperty sendEmailProperty = new SimpleBooleanProperty();
    private final BooleanProperty onlySendEmailOnErrorProperty = new SimpleBooleanProperty();
    private final IntegerProperty smtpSettingsIdProperty = new SimpleIntegerProperty();
    private final IntegerProperty templateIdProperty = new SimpleIntegerProperty();
    // Starts true, whereas the other boolean flags start false and the integers start at 0.
    private final BooleanProperty isRunnableProperty = new SimpleBooleanProperty(true);
    // Defaults to the construction date, so a new job counts as reset today until setLastReset
    // changes it.
    private final ObjectProperty<LocalDate> lastReset = new SimpleObjectProperty<>(LocalDate.now());
    private final ObjectProperty<CompactExceptionInfo> lastExceptionInfo = new SimpleObjectProperty<>();

    // The extractor makes the list report changes inside its Product elements, not only additions
    // and removals. setProducts fills this same list with setAll instead of replacing it, so
    // listeners on getProducts() keep working. Passing an empty list clears it.
    @Getter
    private final ObservableList<Product> products = FXCollections.observableArrayList(Product.productExtractor());

    // Starts at ALLES, the same fallback that getLogLevel and setLogLevel use for null.
    private final ObjectProperty<LogLevel> logLevelProperty = new SimpleObjectProperty<>(LogLevel.ALLES);

    // @JsonIgnore keeps the live exception out of Jackson output, even though its getter and
    // setter are public.
    @JsonIgnore
    private final ObjectProperty<Exception> liveException = new SimpleObjectProperty<>();

    // Live Properties
    private final transient DoubleProperty progress = new SimpleDoubleProperty(0.0);
    // Run-time value that starts at 0.0. It is transient, so Lombok leaves it out of equals and
    // hashCode, and clone() does not copy it.
    public DoubleProperty progressProperty() { return progress; }
    public double getProgress() { return progress.get(); }
    public void setProgress(double p) { progress.set(p); }

    // Returns smtpSettingsIdProperty even though the method name lacks "Id". Code that binds to it
    // shares the value with getSmtpSettingsId and setSmtpSettingsId.
    public IntegerProperty smtpSettingsProperty() {return this.smtpSettingsIdProperty;}
    public IntegerProperty templateIdProperty() {return this.templateIdProperty;}
    public IntegerProperty idProperty() {return this.idProperty;}

    // Getter + Setter
    public void setProducts(List<Product> products) { this.getProducts().setAll(products); }

    // Identifiable is implemented on top of idProperty. A change made through setId therefore
    // reaches any listener on idProperty().
    @Override
    public int getId() { return idProperty.get(); }

    @Override
    public void setId(int id) { this.idProperty.set(id); }

    public ObjectProperty<Object> intervalProperty() { return intervalProperty; }
    public Object getInterval() {return intervalProperty.get(); }
    public void setInterval(Object interval) {
        intervalProperty.set(interval);
    }

    public StringProperty durationProperty() { return durationProperty; }
    public String getDuration() { return durationProperty.get(); }
    public void setDuration(String duration) { this.durationProperty.set(duration); }

    public ObjectProperty<LocalDateTime> startingAtProperty() { return this.startingAtProperty; }
    public LocalDateTime getStartingAt() { return this.startingAtProperty.get(); }
    public void setStartingAt(LocalDateTime startingAt) { this.startingAtProperty.set(startingAt); }

    public ObjectProperty<String> lastStartedProperty() { return lastStartedProperty; }
    public String getLastStarted() { return lastStartedProperty.get(); }
    public void setLastStarted(String lastStarted) { this.lastStartedProperty.set(lastStarted); }

    public ObjectProperty<String> lastFinishedProperty() { return lastFinishedProperty; }
    public String getLastFinished() { return lastFinishedProperty.get(); }
    public void setLastFinished(String lastFinished) { this.lastFinishedProperty.set(lastFinished); }

    public IntegerProperty completedBackupProperty() { return completedBackupProperty; }
    public int getCompletedBackup() { return completedBackupProperty.get(); }
    public void setCompletedBackup(int successBackup) { this.completedBackupProperty.set(successBackup); }

    public IntegerProperty failedBackupProperty() { return failedBackupProperty; }
    public int getFailedBackup() { return failedBackupProperty.get(); }
    public void setFailedBackup(int failedBackup) { this.failedBackupProperty.set(failedBackup); }

    public ObjectProperty<Status> lastBackupProperty() { return lastBackupProperty; }
    public Status getLastBackup() { return lastBackupProperty.get(); }
    public void setLastBackup(Status lastBackup) { this.lastBackupProperty.set(lastBackup); }

    public BooleanProperty overwriteProperty() { return overwriteProperty; }
    public boolean isOverwrite() { return overwriteProperty.get(); }
    public void setOverwrite(boolean overwrite) { this.overwriteProperty.set(overwrite); }

    public IntegerProperty deleteAfterXDaysProperty() { return deleteAfterXDaysProperty; }
    public int getDeleteAfterXDays() { return deleteAfterXDaysProperty.get(); }
    public void setDeleteAfterXDays(int deleteAfterXDays) { this.deleteAfterXDaysProperty.set(deleteAfterXDays); }

    public IntegerProperty deleteCountGtXProperty() { return deleteCountGtXProperty; }
    public int getDeleteCountGtX() { return deleteCountGtXProperty.get(); }
    public void setDeleteCountGtX(int deleteCountGtX) { this.deleteCountGtXProperty.set(deleteCountGtX); }

    public ObjectProperty<Path> backupPathProperty() { return backupPathProperty; }
    public Path getBackupPath() { return backupPathProperty.get(); }
    public void setBackupPath(Path backupPath) {
        backupPathProperty.set(backupPath);
    }

    public StringProperty nameProperty() { return nameProperty; }
    public String getName() {return nameProperty.get(); }
    public void setName(String name) { this.nameProperty.set(name); }

    public StringProperty descriptionProperty() { return descriptionProperty; }
    public String getDescription() { return descriptionProperty.get(); }
    public void setDescription(String description) { this.descriptionProperty.set(description); }

    public BooleanProperty activeProperty() { return activeProperty; }
    public boolean isActive() { return activeProperty.get(); }
    public void setActive(boolean active) { this.activeProperty.set(active); }

    public void setSmtpSettingsId(int id) { this.smtpSettingsIdProperty.set(id); }
    public int getSmtpSettingsId() { return smtpSettingsIdProperty.get(); }
    public void setTemplateId(int id) { this.templateIdProperty.set(id); }
    public int getTemplateId() { return templateIdProperty.get(); }

    public BooleanProperty sendEmailProperty() { return this.sendEmailProperty; }
    public boolean isSendEmail() { return this.sendEmailProperty.get(); }
    public void setSendEmail(boolean sendEMail) { this.sendEmailProperty.set(sendEMail); }

    public void setOnlySendEmailOnError(boolean onlySendEmailOnError) { this.onlySendEmailOnErrorProperty.set(onlySendEmailOnError); }
    public boolean isOnlySendEmailOnError() { return this.onlySendEmailOnErrorProperty.get(); }
    public BooleanProperty onlySendEmailOnErrorProperty() { return this.onlySendEmailOnErrorProperty; }

    public ObjectProperty<LocalDate> lastResetProperty() { return lastReset; }
    public LocalDate getLastReset() { return lastReset.get(); }
    public void setLastReset(LocalDate lastReset) { this.lastReset.set(lastReset); }

    // The getIsRunnable/setIsRunnable pair gives Jackson the property name "isRunnable", which
    // matches the entry in the order list.
    public void setIsRunnable(boolean isRunnable) { this.isRunnableProperty.set(isRunnable);}
    public boolean getIsRunnable() { return this.isRunnableProperty.get(); }
    public BooleanProperty isRunnableProperty() { return this.isRunnableProperty; }

    // Exception info
    public void setLastExceptionInfo(CompactExceptionInfo lastExceptionInfo) {
        // The object is stored by reference, not copied.
        this.lastExceptionInfo.set(lastExceptionInfo);
    }
    public CompactExceptionInfo getLastExceptionInfo() {
        return this.lastExceptionInfo.get();
    }
    public ObjectProperty<CompactExceptionInfo> lastExceptionInfoProperty() {
        return this.lastExceptionInfo;
    }

    // Holds the exception raised during the current run. Listeners on liveExceptionProperty() are
    // notified whenever it is set.
    public Exception getLiveException() {
        return this.liveException.get();
    }
    public void setLiveException(Exception exception) {
        this.liveException.set(exception);
    }
    public ObjectProperty<Exception> liveExceptionProperty() { return this.liveException; }

    // Methods
    public void incrementCompletedBackup() { completedBackupProperty.set(completedBackupProperty.get() + 1); }

    // Like incrementCompletedBackup, this reads the count and sets it one higher, so 2 becomes 3
    // with one change event. At Integer.MAX_VALUE the int arithmetic wraps to Integer.MIN_VALUE.
    public void incrementFailedBackup() { failedBackupProperty.set(failedBackupProperty.get() + 1); }

    // Log Level
    public ObjectProperty<LogLevel> logLevelProperty() {return this.logLevelProperty; }
    // Even if logLevelProperty().set(null) stored null, callers and Jackson still receive ALLES
    // here.
    public LogLevel getLogLevel() { return this.logLevelProperty.get() != null ? this.logLevelProperty.get() : LogLevel.ALLES; }
    // A null argument is replaced by ALLES, so this setter never stores null.
    public void setLogLevel(LogLevel logLevel) { this.logLevelProperty.set(logLevel != null ? logLevel : LogLevel.ALLES);}

    // Cloning!
    @Override
    public Job clone() {
        // The constructor runs first, so defaults such as startingAt = now are set and then
        // overwritten below. Not copied: importZipFileName stays null and progress stays at 0.0.
        Job clone = new Job();
        clone.setId(this.getId());
        // Interval, path, timestamps and status are copied by reference. Only the product list
        // further down gets new objects.
        clone.setInterval(this.getInterval());
        clone.setDuration(this.getDuration());
        clone.setStartingAt(this.getStartingAt());
        clone.setLastStarted(this.getLastStarted());
        clone.setLastFinished(this.getLastFinished());
        clone.setCompletedBackup(this.getCompletedBackup());
        clone.setFailedBackup(this.getFailedBackup());
        clone.setLastBackup(this.getLastBackup());
        clone.setLastReset(this.getLastReset());
        clone.setOverwrite(this.isOverwrite());
        clone.setDeleteAfterXDays(this.getDeleteAfterXDays());
        clone.setDeleteCountGtX(this.getDeleteCountGtX());
        clone.setBackupPath(this.getBackupPath());
        clone.setName(this.getName());
        clone.setDescription(this.getDescription());
        clone.setActive(this.isActive());
        clone.setSendEmail(this.isSendEmail());
        clone.setOnlySendEmailOnError(this.isOnlySendEmailOnError());
        clone.setIsRunnable(this.getIsRunnable());
        clone.setSmtpSettingsId(this.getSmtpSettingsId());
        clone.setTemplateId(this.getTemplateId());
        // Each Product is cloned, so editing the copy's products leaves the original's untouched.
        // toList() gives an unmodifiable list, but setAll only copies its elements into the
        // clone's own observable list.
        clone.getProducts().setAll(this.products.stream().map(Product::clone).toList());

        // Exception
        clone.setLastExceptionInfo(this.getLastExceptionInfo());
        // Both exception values are shared by reference, so the clone and the original point at
        // the same exception objects.
        clone.setLiveException(this.getLiveException());
        // Log Level
        clone.setLogLevel(this.getLogLevel());

        // The log level was read through getLogLevel, so a null in the original arrives here as
        // ALLES.
        return clone;
    }
}
