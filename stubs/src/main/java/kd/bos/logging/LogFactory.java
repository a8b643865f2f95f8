// Stand-in for the host platform (kd.bos): hands out loggers that write to stderr.
package kd.bos.logging;

import java.time.LocalDateTime;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // In this stub info logging is always reported as enabled, whatever the configuration;
            // the platform's logger answers by the level it is configured with.
            public boolean isInfoEnabled() {
                return true;
            }

            public void info(String msg) {
                write("INFO", msg, null);
            }

            public void info(String format, Object... args) {
                write("INFO", format(format, args), null);
            }

            public void error(String format, Object... args) {
                write("ERROR", format(format, args), null);
            }

            private String format(String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(format, from, at).append(arg);
                    from = at + 2;
                }
                return sb.append(format.substring(from)).toString();
            }

            public void error(String msg) {
                write("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                write("ERROR", msg, t);
            }

            private void write(String level, String msg, Throwable t) {
                System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        };
    }
}
