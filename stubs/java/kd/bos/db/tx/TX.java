/* Stand-in for the host platform's transaction starter. */
package kd.bos.db.tx;

public class TX {

    /** Joins the thread's transaction, or starts one when there is none. */
    public static TXHandle required() {
        TXHandle current = TXHandle.current();
        return current == null ? new TXHandle(null) : new TXHandle(current);
    }

    /** Starts a transaction of its own, which suspends the thread's one until it closes. */
    public static TXHandle requiresNew() {
        return new TXHandle(null);
    }
}
