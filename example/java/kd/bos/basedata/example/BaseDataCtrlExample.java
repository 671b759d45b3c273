/*
 * Builds a small control environment for basedata and runs one job in it: a filter, strategy or
 * view query on the assistant-data service, a control log write, or one of the submit, addnew,
 * delete, permission-change and org-change handlers. main checks the job name and the number of
 * arguments. start then loads the platform and basedata schemas, publishes the bd_customer entity,
 * creates the control tables named after its alias, and sets the request context. Next the input
 * script runs, and run prints the job's result. start must come before the input script and before
 * run, because the input fills tables that start creates.
 */
package kd.bos.basedata.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.basedata.service.internal.BaseDataAddAdapter;
import kd.bos.basedata.service.internal.BaseDataDeleteAdapter;
import kd.bos.basedata.service.internal.BaseDataDrmAdapter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/*******************************************************************************
 * 功能说明:示例，承担宿主平台的部分：加载表结构、发布基础资料实体、登录，执行输入SQL后运行一个作业 <br>
 *******************************************************************************/
public class BaseDataCtrlExample {

    /**
     * Entity number that start publishes and that load and run read data from.
     */
    public static final String ENTITY = "bd_customer";

    /**
     * Table alias of the entity and the stem of its control tables: the UseReg, _U and Exc
     * suffixes used in run, and the {alias} placeholder in bd-ctrl-tables.sql.
     */
    public static final String ALIAS = "T_BD_CUSTOMER";

    /**
     * Usage text of each job, kept in insertion order for the help listing; the number of "<"
     * placeholders in a text is the least number of job arguments that main accepts.
     */
    private static final Map<String, String> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("filter", "<typeId> <orgId>");
        JOBS.put("filterlist", "<typeId> <orgId,orgId,...>");
        JOBS.put("strategy", "<typeId>");
        JOBS.put("view", "<typeId>");
        JOBS.put("log", "<appNumber> <bizObjID> <opName> <orgId> <opDescription>");
        // The bracketed tail holds no " <", so main counts only the first five placeholders and
        // requires just one log.
        JOBS.put("logbatch", "<appNumber> <bizObjID> <opName> <orgId> <opDescription> [five more for each further log]");
        JOBS.put("submit", "<dataId,dataId,...>");
        JOBS.put("addnew", "<dataId,dataId,...>");
        JOBS.put("delete", "<dataId,dataId,...>");
        JOBS.put("permchange", "<entity> <dataId,dataId,...> <orgId>");
        JOBS.put("orgchange", "<entity> <dataId>");
    }

    public static void main(String[] args) throws IOException {
        String job = args.length > 1 ? args[1] : "";
        String usage = JOBS.get(job);
        // An unknown job gives a null usage; otherwise "<typeId> <orgId>" splits into 2 parts, so
        // filter needs at least 4 arguments in all (input, job, typeId, orgId). Extra arguments
        // are not rejected.
        if (usage == null || args.length - 2 < usage.split(" <").length) {
            System.out.println("usage: <input.sql> <job> <args>, where job is one of:");
            JOBS.forEach((name, jobArgs) -> System.out.println("  " + name + " " + jobArgs));
            System.exit(1);
        }
        start();
        runScript(Files.readString(Path.of(args[0])));
        // Job arguments are the ones after the input path and the job name.
        System.out.println(run(job, Arrays.copyOfRange(args, 2, args.length)));
    }

    /**
     * The host's part: the schema, the published entity with its control tables, the login.
     */
    public static void start() {
        // The order matters: the schemas exist before the entity is published, and the control
        // tables come after it.
        runScript(resource("/platform-schema.sql"));
        runScript(resource("/bd-schema.sql"));
        EntityMetadataCache.publish(new BillEntityType(ENTITY, ALIAS, "status", "masterid",
                new DynamicProperty("id", "fid", Long.class, null),
                new DynamicProperty("number", "fnumber", String.class, null),
                new DynamicProperty("createorg", "fcreateorgid", Long.class, "bos_org"),
                new DynamicProperty("org", "forgid", Long.class, "bos_org"),
                new DynamicProperty("ctrlstrategy", "fctrlstrategy", String.class, null),
                new DynamicProperty("masterid", "fmasterid", Long.class, null),
                new DynamicProperty("status", "fstatus", String.class, null)));
        // The control tables are created as T_BD_CUSTOMERUseReg, T_BD_CUSTOMER_U and so on by
        // filling in the alias.
        runScript(resource("/bd-ctrl-tables.sql").replace("{alias}", ALIAS));
        // The user id 1, client type "web" and language zh_CN set here are the values the log
        // tests find in t_log_app.
        RequestContext.set(new RequestContext(1L, "web", "localhost", "bd-account", "bd-tenant", Lang.zh_CN));
    }

    /**
     * Returns the service result as text for the query jobs, the t_log_app rows for the log jobs,
     * and for every other job the five control tables after the handler has run; the default
     * branch takes orgchange and also any name main would have refused.
     */
    public static String run(String job, String[] args) {
        IAssistantDataService service = ServiceFactory.getService(IAssistantDataService.class);
        switch (job) {
            case "filter":
                // String.valueOf prints "null" when the service returns no filter.
                return String.valueOf(service.getAssistantDataFilter(Long.valueOf(args[0]), Long.valueOf(args[1])));
            case "filterlist":
                return String.valueOf(service.getAssistantDataFilter(Long.valueOf(args[0]), ids(args[1])));
            case "strategy":
                return service.getAssistantDataCtrlstrategy(Long.valueOf(args[0]));
            case "view":
                return service.getAssistantDataCtrlView(Long.valueOf(args[0]));
            case "log":
                BDCtrlLogServiceHelper.saveLog(args[0], args[1], args[2], Long.valueOf(args[3]), args[4]);
                return rows("t_log_app");
            case "logbatch":
                List<BaseDataCtrlLog> logs = new ArrayList<>();
                // Only full groups of five are read; for example, 12 arguments give logs at
                // offsets 0 and 5, and the last 2 arguments are ignored.
                for (int i = 0; i + 4 < args.length; i += 5) {
                    logs.add(new BaseDataCtrlLog(args[i], args[i + 1], args[i + 2], Long.valueOf(args[i + 3]), args[i + 4]));
                }
                BDCtrlLogServiceHelper.saveLogBatch(logs);
                return rows("t_log_app");
            case "submit":
                BaseDataAddAdapter.baseDataSubmitHandler(load(ids(args[0])));
                break;
            case "addnew":
                BaseDataAddAdapter.baseDataAddnewHandler(load(ids(args[0])));
                break;
            case "delete":
                BaseDataDeleteAdapter.baseDataDeleteHandler(load(ids(args[0])));
                break;
            case "permchange":
                BaseDataDrmAdapter.managePermChange(args[0], ids(args[1]), Long.valueOf(args[2]));
                break;
            default:
                // For orgchange, args[0] is the entity and args[1] the data id, in that order for
                // loadSingle.
                BaseDataDrmAdapter.baseDataOrgChangeHandler(BusinessDataServiceHelper.loadSingle(Long.valueOf(args[1]), args[0]));
        }
        // Each rows call starts with the table name, so the concatenation stays readable one table
        // after another.
        return rows(ALIAS) + rows(ALIAS + "UseReg") + rows(ALIAS + "_U") + rows(ALIAS + "Exc") + rows("t_bd_newctrldata");
    }

    /** The data handed to a handler, loaded by id from the entity as the platform does. */
    public static DynamicObject[] load(List<Long> dataIds) {
        // Data comes back as the platform would load it, with properties resolved through the
        // published entity type.
        return BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY));
    }

    /** Runs the statements of a script, each ended by ';'. */
    public static void runScript(String script) {
        // Whole-line "--" comments are removed before splitting, so a ';' inside such a comment
        // does not cut a statement; a comment after code on the same line stays, and a ';' inside
        // a string literal still splits.
        for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
            // Skips empty pieces such as the text after the last ';'.
            if (!sql.isBlank()) {
                DB.execute(DBRoute.basedata, sql, null);
            }
        }
    }

    /** The rows of a table, one line each, in the order of their columns. */
    public static String rows(String table) {
        // Ordering by the first two columns keeps the output stable between runs; the table needs
        // at least two columns.
        return DB.query(DBRoute.basedata, "select * from " + table + " order by 1, 2", null, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            StringBuilder text = new StringBuilder(table).append(System.lineSeparator());
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Labels are lowercased and SQL nulls print as "null", giving lines such as
                    // "fdataid=1, fuseorgid=200".
                    values.add(meta.getColumnLabel(i).toLowerCase() + "=" + rs.getString(i));
                }
                text.append("  ").append(String.join(", ", values)).append(System.lineSeparator());
            }
            return text.toString();
        });
    }

    /**
     * Splits on commas and trims each piece, so "1, 2" gives [1, 2]; an empty piece such as in
     * "1,,2" throws NumberFormatException.
     */
    private static List<Long> ids(String text) {
        List<Long> ids = new ArrayList<>();
        for (String id : text.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    /**
     * Reads a classpath resource as UTF-8 text; a read failure becomes an IllegalStateException
     * carrying the resource name.
     */
    private static String resource(String name) {
        try (InputStream in = BaseDataCtrlExample.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
