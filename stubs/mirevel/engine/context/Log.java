// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.engine.context;

/** The flow's log, on standard error. The text is formatted only when arguments are given. */
public final class Log {

    private Log() {
    }

    public static boolean isInfoEnabled() {
        return true;
    }

    public static void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public static void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private static void write(String level, String format, Object... args) {
        System.err.println(level + " " + (args.length == 0 ? format : String.format(format, args)));
    }
}
