// Stand-in of the host platform (kd.bos), written for this project: SQL on an in-memory H2 database per route,
// which holds the platform table that the project queries (t_bd_materialinvinfo_u: base data assigned to use orgs).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

	private static Connection connect(DBRoute route) throws SQLException {
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getName() + ";DB_CLOSE_DELAY=-1");
		try (Statement statement = connection.createStatement()) {
			statement.execute("create table if not exists t_bd_materialinvinfo_u (fuseorgid bigint, fdataid bigint)");
		}
		return connection;
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		List<Row> rows = new ArrayList<>();
		try (Connection connection = connect(route); Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(sql)) {
			while (result.next()) {
				Map<String, Object> values = new HashMap<>();
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					values.put(result.getMetaData().getColumnLabel(i), result.getObject(i));
				}
				rows.add(new Row(values));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return new DataSet(rows);
	}

	public static boolean execute(DBRoute route, String sql) {
		try (Connection connection = connect(route); Statement statement = connection.createStatement()) {
			return statement.execute(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
