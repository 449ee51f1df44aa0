/*
 * Sets up Tomcat's JNDI naming inside the test JVM and checks that the settings loader and the
 * pooled connection creator read from it. bindContainerEntries runs once before both tests,
 * binding an env entry for Utils.getProperties and a MySQL pool for ConnectionCreatorFromPool.
 * That pool then serves a DAO write and an API read.
 */
package com.calleren.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calleren.TestSupport;
import com.calleren.dao.ConnectionCreatorFromPool;
import com.calleren.dao.DeviceDAO;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.MobileAutomationApiParams;

/**
 * JNDI as a servlet container gives it, through Tomcat's naming: env entries under java:comp/env,
 * and the database pool under java:/comp/env/jdbc/mobile_driver_pool.
 */
class JndiTest {

    @BeforeAll
    static void bindContainerEntries() throws Exception {
        // These two system properties make each new InitialContext resolve java: names through
        // Tomcat's javaURLContextFactory, and they stay set for the rest of the JVM.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
        // Subcontexts must exist before anything is bound under them, so each level is created
        // parent first; the pool's name starts with java:/ and the env entry's with java:comp, and
        // each chain is built on its own.
        InitialContext context = new InitialContext();
        context.createSubcontext("java:comp");
        context.createSubcontext("java:comp/env");
        context.bind("java:comp/env/env", "from-jndi");
        context.createSubcontext("java:");
        context.createSubcontext("java:/comp");
        context.createSubcontext("java:/comp/env");
        context.createSubcontext("java:/comp/env/jdbc");
        MobileAutomationApiParams params = TestSupport.params();
        DataSource pool = new DataSource();
        pool.setDriverClassName("com.mysql.jdbc.Driver");
        pool.setUrl("jdbc:mysql://" + params.getDbUrl());
        pool.setUsername(params.getDbUsername());
        pool.setPassword(params.getDbPassword());
        context.bind("java:/comp/env/jdbc/mobile_driver_pool", pool);
    }

    @Test
    void servletSettingsLayerTheFileUnderJndiEntries() throws Exception {
        // Expects env from the JNDI entry bound above and db.url equal to what TestSupport.params
        // reads, so both sources end up in one Properties.
        Properties properties = Utils.getProperties(null);
        assertEquals("from-jndi", properties.getProperty("env"));
        assertEquals(TestSupport.params().getDbUrl(), properties.getProperty("db.url"));
    }

    @Test
    void poolConnectionsComeFromJndi() throws Exception {
        TestSupport.database();
        ConnectionCreatorFromPool creator = new ConnectionCreatorFromPool();
        String id = TestSupport.newId();
        // Closing a connection taken from the Tomcat pool hands it back to the pool, and
        // try-with-resources does that even when the insert throws; isValid waits at most 2
        // seconds.
        try (Connection connection = creator.create()) {
            assertTrue(connection.isValid(2));
            new DeviceDAO(connection).createDevice(TestSupport.device(id));
        }
        // The API gets the same creator, so its lookup goes through the pool and sees the row
        // written above.
        MobileAutomationAPI api = new MobileAutomationAPI(TestSupport.params(), creator);
        assertEquals(id, api.getDeviceByDeviceId(id).getDeviceId());
        try (Connection connection = creator.create()) {
            new DeviceDAO(connection).delete(id);
        }
    }
}
