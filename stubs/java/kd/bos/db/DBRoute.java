/* Stand-in for the host platform's database route: every route leads to the one database of DB. */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute();

    public static DBRoute of(String routeKey) {
        return basedata;
    }
}
