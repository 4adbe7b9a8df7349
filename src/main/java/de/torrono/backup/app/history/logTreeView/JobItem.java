/*
 * Tree node type for the job level; its value is the job name.
 */
package de.torrono.backup.app.history.logTreeView;

import javafx.scene.control.TreeItem;

public class JobItem extends TreeItem<String>
{
	public JobItem(String jobName)
	{
		super(jobName);
	}
}
