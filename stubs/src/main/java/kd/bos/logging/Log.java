// Stand-in for the host platform (kd.bos): a logger; writes to stderr.
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
