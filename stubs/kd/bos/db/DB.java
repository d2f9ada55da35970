// Stand-in for the platform's database access: each route is an H2 in-memory database, filled at
// first use from <data>/<route>.sql where the data folder has one.
package kd.bos.db;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DB {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private static String loadedFrom;

    /** The route's database, made anew when the data folder changes. */
    private static synchronized Connection connect(DBRoute route) throws Exception {
        String data = BusinessDataServiceHelper.dataFolder();
        // Switching bos.data closes every connection, which drops the in-memory databases, so each
        // route is filled again from the new folder.
        if (!data.equals(loadedFrom)) {
            for (Connection connection : CONNECTIONS.values()) {
                connection.close();
            }
            CONNECTIONS.clear();
            loadedFrom = data;
        }
        Connection connection = CONNECTIONS.get(route.getRouteKey());
        if (connection == null) {
            // DATABASE_TO_LOWER makes H2 fold unquoted names to lower case, so column labels come
            // back in lower case.
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DATABASE_TO_LOWER=TRUE");
            Path script = Paths.get(data, route.getRouteKey() + ".sql");
            if (Files.exists(script)) {
                try (Reader reader = Files.newBufferedReader(script)) {
                    RunScript.execute(connection, reader);
                }
            }
            CONNECTIONS.put(route.getRouteKey(), connection);
        }
        return connection;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, new SqlBuilder().append(sql));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (PreparedStatement statement = connect(route).prepareStatement(sql.getSql())) {
            setParams(statement, sql.getParams());
            ResultSet result = statement.executeQuery();
            String[] names = new String[result.getMetaData().getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = result.getMetaData().getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            // All rows are read into memory before the DataSet is returned.
            while (result.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = result.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(names), rows);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = connect(route).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                setParams(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setParams(PreparedStatement statement, Object[] params) throws Exception {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }
}
