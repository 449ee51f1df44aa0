/*
 * Supplies JDBC connections from a container-managed pool. The constructor resolves the DataSource
 * bound as jdbc/mobile_driver_pool through JNDI, and each create() call borrows a connection from
 * it. Failures in either step are logged and rethrown, so an instance is never built without a
 * DataSource.
 */
package com.calleren.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see com.calleren.dao.ConnectionCreator
 * 
 */
public class ConnectionCreatorFromPool implements ConnectionCreator {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionCreatorFromPool.class);

    @Resource(name = "jdbc/mobile_driver_pool")
    private DataSource dataSource;


    public ConnectionCreatorFromPool() throws NamingException {
        try {
            Context initContext = new InitialContext();
            // The pool name is looked up relative to this environment context, so the container
            // must bind it there.
            Context envContext = (Context) initContext.lookup("java:/comp/env");
            dataSource = (DataSource) envContext.lookup("jdbc/mobile_driver_pool");
        } catch (NamingException e) {
            logger.error("___PIDC__MOBILE_AUTOMATION_API_CRITICAL_SYSTEM_ERROR___:"
                            + " Failed to get jdbc pool configuration", e);

            throw e;
        }
    }

    @Override
    public Connection create() throws SQLException {
        Connection connection = null;
        try {
            // The caller owns the returned connection and must close it; for a pooled DataSource,
            // closing normally hands it back to the pool.
            connection = dataSource.getConnection();
        } catch (SQLException e) {
            logger.error(
                            "___PIDC__MOBILE_AUTOMATION_API_CRITICAL_SYSTEM_ERROR___ : Failed getting connection to DB from the"
                                            + " ConnectionPool", e);
            throw e;
        }
        return connection;
    }

}
