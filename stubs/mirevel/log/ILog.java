// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.log;

/** The logger that the engine injects into a step. */
public interface ILog {

    void info(String format, Object... args);

    void warn(String format, Object... args);
}
