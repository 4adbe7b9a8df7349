/*
 * Turns an interval name and a start time into a Quartz cron expression. The expression repeats at
 * the same second, minute and hour, and for "wöchentlich" and "monatlich" also on the same weekday
 * or day of month. The interval is lower-cased first, so "Täglich" also matches. For a Sunday
 * start at 14:30:05, "wöchentlich" gives "5 30 14 ? * 1". Any other interval throws
 * IllegalArgumentException.
 */
package de.torrono.backup.app.job.scheduledBackups;

import java.time.LocalDateTime;

public class CronExpressionGenerator {
    public static String generateCronExpression(String interval, LocalDateTime startingAt) {
        // Zeitbasierte Werte aus startingAt
        int second = startingAt.getSecond();
        int minute = startingAt.getMinute();
        int hour = startingAt.getHour();
        int dayOfMonth = startingAt.getDayOfMonth();
        int dayOfWeek = startingAt.getDayOfWeek().getValue(); // ISO: 1=MONDAY ... 7=SUNDAY

        // Quartz nutzt 1=SUNDAY ... 7=SATURDAY, daher umrechnen
        dayOfWeek = dayOfWeek == 7 ? 1 : dayOfWeek + 1;

        // Cron-Ausdruck basierend auf Intervall generieren
        switch (interval.toLowerCase()) {
            case "täglich":
                // Quartz requires "?" in whichever of day-of-month or day-of-week is left
                // unspecified. Each case fixes one of them and leaves the other as "?".
                return String.format("%d %d %d * * ?", second, minute, hour);
            case "wöchentlich":
                return String.format("%d %d %d ? * %d", second, minute, hour, dayOfWeek);
            case "monatlich":
                // A start on the 31st gives "31" here, so the job fires only in months that have a
                // 31st day.
                return String.format("%d %d %d %d * ?", second, minute, hour, dayOfMonth);
            default:
                throw new IllegalArgumentException("Ungültiges Intervall: " + interval);
        }
    }
}
