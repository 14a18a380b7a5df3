package com.jalradex.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the module's custom properties from the custom_properties table, with the db.* settings of
 * the repository's alfresco-global.properties.
 */
public class DatabaseUtil {

	private static final Logger LOG = LoggerFactory.getLogger(DatabaseUtil.class);

	/**
	 * Returns the rows of custom_properties as a map of key to value. On any failure the error is
	 * logged and what was read so far is returned, so callers go on with their defaults.
	 */
	public static Map<String, String> getCustomProperties() {
		Map<String, String> customProperties = new HashMap<String, String>();
		try (InputStream in = DatabaseUtil.class.getClassLoader().getResourceAsStream("alfresco-global.properties")) {
			Properties settings = new Properties();
			settings.load(in);
			Class.forName(settings.getProperty("db.driver"));
			try (Connection connection = DriverManager.getConnection(settings.getProperty("db.url"),
					settings.getProperty("db.username"), settings.getProperty("db.password"));
					Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery("SELECT property_key, property_value FROM custom_properties")) {
				while (resultSet.next()) {
					customProperties.put(resultSet.getString(1), resultSet.getString(2));
				}
			}
		} catch (Exception e) {
			LOG.info("Couldn't read custom properties:: " + e.getMessage());
		}
		return customProperties;
	}
}
