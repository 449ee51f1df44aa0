/*
 * Assembles configuration from two optional property files and the JNDI environment under
 * java:comp/env. Later sources overwrite earlier keys, so precedence runs from the system-wide
 * file to the working-directory file to JNDI entries, and the merged result is logged.
 */
package com.calleren.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	private static final Logger logger = LoggerFactory.getLogger(Utils.class);

	public static Properties getProperties(ServletContext context) throws NamingException, FileNotFoundException, IOException {
		Properties p = loadPropertiesFromFile();
		// putAll after file loading lets JNDI entries override both files.
		p.putAll(servletContextToProperties(context));
		logger.info("properties: " + p.toString());
		return p;
	}

	private static Properties loadPropertiesFromFile() throws FileNotFoundException, IOException {
		Properties p = new Properties();
		File f = new File("/etc/pingid/mobile.properties");
		// A missing file is skipped silently; with no files and no entries the result is empty.
		if (f.exists()) {
			logger.info("Reading configuration from: {}", f.getAbsolutePath());
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		// a file in the working directory overrides the system-wide one
		f = new File("mobile.properties");
		if (f.exists()) {
			logger.info("Reading configuration from: {}", f.getAbsolutePath());
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;

	}

	private static Properties servletContextToProperties(ServletContext context)
			throws NamingException, FileNotFoundException, IOException {
		Properties p = new Properties();
		Context initCtx = new InitialContext();
		// Without a JNDI environment this lookup throws NamingException, which propagates out of
		// getProperties.
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		// Lists the names bound directly under java:comp/env; each is then looked up again by name
		// to read its value.
		NamingEnumeration<NameClassPair> listObjs = envCtx.list("");
		while (listObjs.hasMore()) {
			NameClassPair obj = listObjs.nextElement();
			String name = obj.getName();
			String value = getValueAsString(envCtx, obj);
			p.setProperty(name, value);
			logger.info(String.format("Setting property from context: %s=%s", name, value));
		}
		return p;
	}

	private static String getValueAsString(Context envCtx, NameClassPair obj) throws NamingException {
		// A failed lookup reaches the caller of getProperties. A non-String entry is stored as its
		// toString text.
		Object value = envCtx.lookup(obj.getName());
		return value.toString();
	}

}
