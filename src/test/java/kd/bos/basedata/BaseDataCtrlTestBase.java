/*
 * Shared test fixture. load rebuilds the database from the host start, the sample script and any
 * extra statements. rows turns a query result into compact text that tests compare with
 * assertEquals.
 */
package kd.bos.basedata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.basedata.example.BaseDataCtrlExample;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public abstract class BaseDataCtrlTestBase {

    /** A fresh database: the host's start, example/sample.sql, then the given statements. */
    protected static void load(String... statements) throws IOException {
        // Dropping every object means each test starts from the same state; start then has to
        // create the schema and publish the entity again.
        DB.execute(DBRoute.basedata, "drop all objects", null);
        BaseDataCtrlExample.start();
        BaseDataCtrlExample.runScript(Files.readString(Path.of("example/sample.sql")));
        // Extra statements run after the sample data, one at a time and without splitting on ';',
        // so they can change or delete sample rows.
        for (String sql : statements) {
            DB.execute(DBRoute.basedata, sql, null);
        }
    }

    /** The rows of a query, columns joined by "," and rows by "; ". */
    protected static String rows(String sql) {
        return DB.query(DBRoute.basedata, sql, null, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                // SQL nulls appear as "null"; a query with no rows gives the empty string, which
                // tests use to assert that a table is empty.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
                rows.add(String.join(",", values));
            }
            return String.join("; ", rows);
        });
    }
}
