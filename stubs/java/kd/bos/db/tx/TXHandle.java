/*
 * Stand-in for the host platform's transaction handle. The statements run while a handle is open
 * commit together when the handle that started the transaction closes, or roll back together when
 * it was marked for rollback or a statement inside failed.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** The handle that started the transaction; this one when it started it. */
    private final TXHandle owner;

    /** The transaction this one suspends until it closes. */
    private final TXHandle suspended;

    private Connection connection;

    private boolean rollback;

    TXHandle(TXHandle joined) {
        if (joined != null) {
            owner = joined.owner;
            suspended = null;
            return;
        }
        owner = this;
        suspended = CURRENT.get();
        connection = DB.getConnection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode("db", e.getMessage()));
        }
        CURRENT.set(this);
    }

    public static TXHandle current() {
        return CURRENT.get();
    }

    public Connection getConnection() {
        return owner.connection;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (owner != this) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode("db", e.getMessage()));
        } finally {
            CURRENT.set(suspended);
        }
    }
}
