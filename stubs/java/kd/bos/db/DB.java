/*
 * Stand-in for the host platform's database layer, handing on to JDBC. The database URL is the
 * system property bd.db.url, an in-memory H2 database by default. A statement runs on the
 * connection of the thread's transaction when there is one (see TXHandle), else on its own.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DB {

    private static final String URL = System.getProperty("bd.db.url", "jdbc:h2:mem:bd;DB_CLOSE_DELAY=-1");

    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    /**
     * The algo key and route are not used, every row is read into a list at once, and close does
     * nothing; the platform's data set is read once and must be closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(field -> values.get(field.toLowerCase()) == null ? null : String.valueOf(values.get(field.toLowerCase())));
            }
            return list;
        });
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * The route is ignored here and in execute and executeBatch, so every statement runs on the
     * one database at URL, while the platform runs it on the database its route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, statement -> {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, statement -> {
            bind(statement, params);
            return statement.execute();
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, statement -> {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }

    private interface StatementWork<T> {
        T run(PreparedStatement statement) throws Exception;
    }

    private static <T> T run(String sql, StatementWork<T> work) {
        TXHandle tx = TXHandle.current();
        Connection connection = tx == null ? getConnection() : tx.getConnection();
        // The platform's layer takes a statement that ends in ';'; JDBC does not.
        String statementSql = sql.trim().replaceAll(";$", "");
        try (PreparedStatement statement = connection.prepareStatement(statementSql)) {
            return work.run(statement);
        } catch (Exception e) {
            if (tx != null) {
                tx.markRollback();
            }
            throw e instanceof KDBizException ? (KDBizException) e : new KDBizException(e, new ErrorCode("db", e.getMessage()));
        } finally {
            if (tx == null) {
                close(connection);
            }
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private static void close(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode("db", e.getMessage()));
        }
    }
}
