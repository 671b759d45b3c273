/* Stand-in for the host platform's log. */
package kd.bos.logging;

public interface Log {

    void error(Throwable e);

    void error(String message, Throwable e);
}
