/*
 * Passes job status, error text and raw string messages from a running job to observers through
 * JavaFX properties. Each sendMessage variant stores the job id and error text in plain fields
 * before setting the status. A status listener that calls getJobID and getErrorMessage therefore
 * sees the values that belong to that status.
 */
package de.torrono.backup.messageService;

import de.torrono.backup.shared.settings.Status;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MessageService {
    int jobID;
    String errorMessage = null;
    //Progressbar
    private final DoubleProperty progressProperty = new SimpleDoubleProperty(0);
    //Job action
    private final ObjectProperty<Status> statusProperty = new SimpleObjectProperty<>();

    //Server command
    private final StringProperty rawMessageProperty = new SimpleStringProperty();


    /**
     * Leaves errorMessage untouched, so text from an earlier error call is still returned.
     */
    public void sendMessage(int jobID,Status status) {
        this.jobID = jobID;
        // ObjectProperty fires only for a different instance, so sending the same Status again,
        // even for another job, notifies no listener.
        setStatus(status);
    }

    public void sendMessage(int jobID,Status status,String message){
        this.jobID = jobID;
        errorMessage = message;
        setStatus(status);
    }

    public void sendErrorMessage(int jobID,Status status, Exception e){
        this.jobID = jobID;
        // For example, an IOException with message "disk full" gives "java.io.IOException: disk
        // full", and a null message ends in ": null".
        errorMessage = e.getClass().getName() + ": " + e.getMessage();
        setStatus(status);
    }

    public void sendMessage(String message) {
        rawMessageProperty.set(message);
    }

    public void sendProgress(int jobId, double progress){
        // progressProperty is left alone. Job 3 at 0.5 becomes "UpdatedProgress:3:0.5", and the
        // same string sent twice in a row fires no change.
        sendMessage("UpdatedProgress:" + jobId + ":" + progress);
    }


    public ObjectProperty<Status> statusProperty() {
        return statusProperty;
    }

    public Status getStatus() {
        return statusProperty.get();
    }

    public void setStatus(Status status) {
        this.statusProperty.set(status);
    }

    public DoubleProperty progressProperty(){
        return progressProperty;
    }

    public double getProgress(){
        return progressProperty.get();
    }

    public void setProgressProperty(double progress){
        progressProperty.set(progress);
    }

    public StringProperty rawMessageProperty(){
        return rawMessageProperty;
    }

    public int getJobID() {
        return jobID;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
