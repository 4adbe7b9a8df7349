/*
 * Tree node type for the process level under a job; its value is the process name.
 */
package de.torrono.backup.app.history.logTreeView;

import javafx.scene.control.TreeItem;

public class ProcessItem extends TreeItem<String>
{
	public ProcessItem(String processName)
	{
		super(processName);
	}
}
