/*
 * Builds MobileAutomationApiParams either from a properties file path or from an already loaded
 * Properties object. The path overload reads the file and delegates to the Properties overload,
 * which maps each key to a setter, applies defaults to the numeric keys and env, and logs the
 * result.
 */
package com.calleren.utils;

import com.calleren.mobile.api.MobileAutomationApiParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamsLoader {
	private static final Logger logger = LoggerFactory.getLogger(ParamsLoader.class);

	
	public static MobileAutomationApiParams load(String propertiesPath) throws IOException {
		// A null or blank path is rejected before any disk access; a missing file then fails in
		// the FileInputStream constructor.
		if (propertiesPath == null || propertiesPath.trim().equals("")) {
			throw new IllegalArgumentException("propertiesPath not initiated");
		}
		
		Properties properties = new Properties();
		// try-with-resources closes the stream even when load throws.
		try (InputStream inputStream = new FileInputStream(propertiesPath)) {
			properties.load(inputStream);
		}
		
		return load(properties);
    	
    }
	
	public static MobileAutomationApiParams load(Properties properties) {
		MobileAutomationApiParams params = new MobileAutomationApiParams();
		// Keys without a default, like the connection and push service URLs, become null when
		// absent.
		params.setDbUrl(properties.getProperty("db.url"));		
		params.setDbUsername(properties.getProperty("db.username"));
		params.setDbPassword(properties.getProperty("db.password"));
		params.setBaseConnectionUrl(properties.getProperty("base.connection.url"));
		// Integer.valueOf throws NumberFormatException for a non-numeric value, including a key
		// present but empty, such as "ping.connection.timeout=".
		params.setPingConnectionTimeout(Integer.valueOf(properties.getProperty("ping.connection.timeout", "1000")));
		params.setPingReadTimeout(Integer.valueOf(properties.getProperty("ping.read.timeout", "1000")));
		params.setHttpConnectionTimeout(Integer.valueOf(properties.getProperty("http.connection.timeout", "1000")));
		params.setHttpReadTimeout(Integer.valueOf(properties.getProperty("http.read.timeout", "1000")));
		params.setPushServiceUrl(properties.getProperty("push.service.url"));	
		// Ten handlers when unset; both answer delay bounds default to 1000.
		params.setPushHandlersCount(Integer.valueOf(properties.getProperty("push.handlers.count", "10")));	
		params.setPushAnswerDelayMin(Integer.valueOf(properties.getProperty("push.answer.delay.min", "1000")));	
		params.setPushAnswerDelayMax(Integer.valueOf(properties.getProperty("push.answer.delay.max", "1000")));
		params.setEnv(properties.getProperty("env", "test"));
		// This key is camel-case, unlike the dotted keys above, and has no default.
		params.setPushTag(properties.getProperty("pushServiceTag"));
		logger.info("params: " + params);
		return params;
    	
    }
}
