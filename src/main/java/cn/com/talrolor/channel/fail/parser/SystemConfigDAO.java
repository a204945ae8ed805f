/*
 * Reads configuration values from sms_system_config and active SP names from sms_sp_info. Each
 * method takes its own connection from DbUtil and releases it in a finally block, so calls share
 * no state beyond the logger and can run in any order. The config lookups return null when there
 * is no connection or the query fails. getAllSpList instead returns whatever map it has built,
 * possibly empty.
 */
package cn.com.talrolor.channel.fail.parser;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigDAO {
	
	private final Logger logger = LoggerFactory.getLogger(SystemConfigDAO.class);
	
	/**
	 * Returns the value of the first matching row, or null when the key is absent, no connection
	 * is available, or the query throws.
	 */
	public String getSystemConfig(String configKey) {
		
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = DbUtil.getConnection();
			if (connection == null) {
				logger.error("get connection failed, configKey: {}", configKey);
				return null;
			}
			
			String sql = "select value from sms_system_config where config_key = ?";
			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, configKey);
			ResultSet resultSet = preparedStatement.executeQuery();
			
			if (resultSet.next()) {
				return resultSet.getString("value");
			}
			
		} catch (Exception e) {
			logger.error("get system config exception, configKey: {}", configKey, e);
		} finally {
			DbUtil.closeDbConnection(connection, preparedStatement);
		}
		
		return null;
	}
	
	public Map<String, String> getSystemConfig(List<String> configKeys) {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = DbUtil.getConnection();
			if (connection == null) {
				logger.error("get connection failed, configKey: {}", JSONObject.toJSON(configKeys));
				return null;
			}
			
			// One placeholder per key, so ["a","b"] gives "?,?" and the keys bind to parameters 1
			// and 2 below.
			String placeholders = String.join(",", Collections.nCopies(configKeys.size(), "?"));
			
			String sql = "select config_key,value from sms_system_config where config_key in (" + placeholders + ")";
			preparedStatement = connection.prepareStatement(sql);
			for (int i = 0; i < configKeys.size(); i++) {
				preparedStatement.setString(i + 1, configKeys.get(i));
			}
			ResultSet resultSet = preparedStatement.executeQuery();
			
			Map<String, String> map = new HashMap<>();
			// Keys with no row are simply missing from the map; if a key has several rows, the
			// last row read wins.
			while (resultSet.next()) {
				String config_key = resultSet.getString("config_key");
				String value = resultSet.getString("value");
				map.put(config_key, value);
			}
			return map;
		} catch (Exception e) {
			logger.error("get system config exception, configKey: {}", JSONObject.toJSON(configKeys), e);
		} finally {
			DbUtil.closeDbConnection(connection, preparedStatement);
		}
		return null;
	}
	
	/**
	 * Maps ID to sp_name for rows with status 1; the map is created before the query, so a failure
	 * returns the rows read so far rather than null.
	 */
	public Map<String, String> getAllSpList() {
		
		Connection conn = null;
		PreparedStatement selectStatement = null;
		Map<String, String> map= new HashMap<String, String>();
		
		try {
			
			String sql="select s.ID,s.sp_name from sms_sp_info s where s.status = 1 ";
			conn = DbUtil.getConnection();
			// A null connection makes this call throw a NullPointerException, which the catch
			// below logs, leaving the map empty.
			selectStatement = conn.prepareStatement(sql);
			ResultSet rs= selectStatement.executeQuery();
			while(rs.next()){
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Closes the statement before the connection; a failure while closing is only logged.
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		
		return map;
		
	}
	
}
