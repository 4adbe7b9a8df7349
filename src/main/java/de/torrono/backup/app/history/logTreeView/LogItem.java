/*
 * Tree node for one log file, displaying the timestamp parsed from the file name. Two static
 * helpers convert between the file-name form dd-MM-yyyy_HH-mm-ss and the displayed form dd.MM.yyyy
 * HH:mm:ss.
 */
package de.torrono.backup.app.history.logTreeView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.TreeItem;

public class LogItem extends TreeItem<String>
{

	public LogItem(String logFileName)
	{
		super(formatLogDate(logFileName));
	}

	public static String formatLogDate(String logFileName)
	{
		try
		{
			int lastUnderscoreIndex = logFileName.lastIndexOf('_');
			int lastDotIndex = logFileName.lastIndexOf('.');
			if (lastUnderscoreIndex == -1 || lastDotIndex <= lastUnderscoreIndex)
			{
				return logFileName;
			}
			// The date starts two characters after the last ')', which skips the ")-" in names
			// like Job(Process)-dd-MM-yyyy_HH-mm-ss.log.
			String datePart = logFileName.substring(logFileName.lastIndexOf(')') + 2,lastUnderscoreIndex).trim();
			String timePart = logFileName.substring(lastUnderscoreIndex + 1,lastDotIndex).trim();

			LocalDateTime dateTime = LocalDateTime.parse(datePart + " " + timePart,DateTimeFormatter.ofPattern("dd-MM-yyyy HH-mm-ss"));
			return dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
		} catch (Exception e)
		{
			System.err.println("Fehler beim Formatieren des Log-Datums: " + e.getMessage());
			// A name that cannot be parsed is shown unchanged, so its item displays the raw file
			// name.
			return logFileName;
		}
	}

	public static String reformatLogDate(String logDate)
	{
		String[] parts = logDate.split(" ");
		// A raw file name left unformatted has no single space, so it comes back unchanged.
		if (parts.length == 2)
		{
			try
			{
				String datePart = parts[0].replace(".","-");
				String timePart = parts[1].replace(":","-");
				return datePart + "_" + timePart;
			} catch (RuntimeException e)
			{
				return logDate;
			}
		}
		return logDate;
	}
}
