/*
 * Opens a new MySQL connection through DriverManager on every create() call, with no pooling,
 * using the location, user name and password given at construction.
 */
package com.calleren.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * @see com.calleren.dao.ConnectionCreator
 * 
 */
public class SimpleConnectionCreator implements ConnectionCreator {

    private String dbUrl;
    private String dbUsername;
    private String dbPassword;

    public SimpleConnectionCreator(String url, String dbUsername, String dbPassword) throws ClassNotFoundException {
        this.dbUrl = url;
        this.dbUsername = dbUsername;
        this.dbPassword = dbPassword;
        // Loading the driver class registers it with DriverManager; a missing driver fails here
        // with ClassNotFoundException.
        Class.forName("com.mysql.jdbc.Driver");
    }

    @Override
    public Connection create() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + this.dbUrl, this.dbUsername, this.dbPassword);
    }
}
