/*
 * Builds the job wizard window. One Job object is shared by a set of editor panes through
 * bidirectional bindings to jobProperty, and a WizardPane shows four of them as ordered pages.
 * Static fields publish the most recent instance, whether it is showing, and whether it edits an
 * existing job, so other code can read that state without holding a reference. The constructor
 * must settle the mode before building the panes, because each mode-aware pane receives it as a
 * constructor argument.
 */
package de.torrono.backup.app.ui.stages;

import de.torrono.backup.app.job.EmailNotificationPane;
import de.torrono.backup.app.job.JobSettingsPane;
import de.torrono.backup.app.job.ProductOrderPane;
import de.torrono.backup.app.job.ProductOverviewPane;
import de.torrono.backup.app.job.TenantSettingsPane;
import de.torrono.backup.app.ui.WizardPane;
import de.torrono.backup.shared.settings.Job;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

public class JobStage2 extends ApplicationStage {
    /**
     * Holds the job being edited. Every pane is bound to it, so a pane that sets a different Job
     * changes it for all panes.
     */
    final ObjectProperty<Job> jobProperty;
    final ObjectProperty<Job> resultProperty;
    /**
     * Static, so it reflects only the most recently constructed wizard. The close handler and the
     * showing listener below keep it in step.
     */
    public static BooleanProperty isOpen = new SimpleBooleanProperty(false);
    public static JobStage2 instance;
    public static boolean EDIT_MODE;

    public ReadOnlyObjectProperty<Job> resultProperty() {
        return resultProperty;
    }

    public ObjectProperty<Job> jobProperty() {
        return jobProperty;
    }

    public Job getResult() {
        return resultProperty.get();
    }

    public Job getJob() {
        return jobProperty.get();
    }

    public JobStage2() {
        this(null);
    }

    /**
     * A null job starts a fresh one in add mode. Otherwise the mode depends on the id: a job with
     * id 0 still opens in add mode, while id 7 opens in edit mode.
     */
    public JobStage2(Job job) {
        isOpen.set(true);
        instance = this;
        if (job == null) {
            Job newJob = new Job();
            jobProperty = new SimpleObjectProperty<>(newJob);
            // Both properties start on the same Job instance.
            resultProperty = new SimpleObjectProperty<>(newJob);
            EDIT_MODE = false;
        } else {
            jobProperty = new SimpleObjectProperty<>(job);
            resultProperty = new SimpleObjectProperty<>(job);
            EDIT_MODE = job.getId() != 0;
        }
        JobSettingsPane jobSettingsPane = new JobSettingsPane(EDIT_MODE);
        jobSettingsPane.jobProperty().bindBidirectional(jobProperty);
        ProductOverviewPane productOverviewPane = new ProductOverviewPane(EDIT_MODE);
        productOverviewPane.jobProperty().bindBidirectional(jobProperty);
        TenantSettingsPane tenantSettingsPane = new TenantSettingsPane(EDIT_MODE);
        tenantSettingsPane.jobProperty().bindBidirectional(jobProperty);
        ProductOrderPane productOrderPane = new ProductOrderPane();
        productOrderPane.jobProperty().bindBidirectional(jobProperty);
        EmailNotificationPane emailNotificationPane = new EmailNotificationPane();
        emailNotificationPane.jobProperty().bindBidirectional(jobProperty);
        if (!EDIT_MODE) {
            setTitle("Job erstellen");
        } else {
            setTitle("Job bearbeiten");
        }
        WizardPane wizardPane = new WizardPane(EDIT_MODE ? WizardPane.WizardMode.EDIT : WizardPane.WizardMode.ADD, this.getJob());
        StackPane stackPane = new StackPane(wizardPane);
        wizardPane.addPages(new WizardPane.Page("Job Einstellungen", jobSettingsPane),
                new WizardPane.Page("Produkt \u00dcbersicht", productOverviewPane),
                new WizardPane.Page("Produkt Reihenfolge", productOrderPane),
                new WizardPane.Page("E-Mail Benachrichtigung", emailNotificationPane));
        // Pages are listed in display order, so index 0 opens on the job settings page.
        wizardPane.setActivePageIndex(0);
        Scene scene = new Scene(stackPane, 935, 780);
        setScene(scene);
        setResizable(false);
        // Covers the user closing the window. The showing listener also catches hides triggered
        // from code.
        setOnCloseRequest(windowEvent -> isOpen.set(false));
        showingProperty().addListener((ignored, oldVal, newVal) -> isOpen.set(newVal));
    }

    public static boolean isEDIT_MODE() {
        return EDIT_MODE;
    }

    public static void setEDIT_MODE(boolean EDIT_MODE) {
        JobStage2.EDIT_MODE = EDIT_MODE;
    }
}
