// Stand-in for the host platform (kd.bos): a logger; writes to stderr.
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
