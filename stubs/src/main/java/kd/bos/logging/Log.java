// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void error(String format, Object... args);
}
