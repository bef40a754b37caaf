/*
 * Log levels and the numeric codes exchanged with Flutter.
 */
package vallator;

public enum LogLevel {
    INFO(800), WARNING(900), ERROR(1000);

    final int level;

    LogLevel(int level) {
        this.level = level;
    }
}
