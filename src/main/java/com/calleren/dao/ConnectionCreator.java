package com.calleren.dao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates database connections.
 * 
 */
public interface ConnectionCreator {

    /**
     * create a new connection
     */
    Connection create() throws SQLException;
}
