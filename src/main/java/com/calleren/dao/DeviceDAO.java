/*
 * Maps rows of the Devices table to DeviceBean objects over one Connection supplied by the caller,
 * with methods to insert, update and delete a row and three lookups by different keys. Each method
 * prepares its own statement, binds parameters through the protected helpers, runs it, and closes
 * the statement and any result set in a finally block. The connection is left open for the caller
 * to commit or close. Inserts and updates also stamp service columns through
 * setCreateServiceParams and setUpdateServiceParams. Lookups return null when nothing matches and
 * throw when more than one row matches.
 */
package com.calleren.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.accells.util.general.StackTraceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a utility class for CRUD operations on DeviceBean entity.
 *
 */
public class DeviceDAO {

    private static final Logger logger = LoggerFactory.getLogger(DeviceDAO.class);

    /**
     * Twelve placeholders come in binding order. The nine bean columns are bound by
     * setCreatePreparedStatementParams, then sys_creation_time, sys_update_time and
     * dl_service_code are filled at indices 10 to 12 by setCreateServiceParams. Reordering columns
     * here requires the same change in both helpers.
     */
    private static final String CREATE_SQL = "INSERT INTO Devices (device_fp, ID, registration_id, SID, "
            + "otp_counter, api_version, public_key, private_key, app_id,"
            + "sys_creation_time, sys_update_time, dl_service_code ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * BINARY makes the MySQL comparison byte-wise, so IDs that differ only in letter case do not
     * match. The selected columns are exactly those createFromResultSet reads by name.
     */
    private static final String READ_SQL = "SELECT device_fp, registration_id, api_version, "
            + "ID, SID, otp_counter, public_key, private_key, app_id  FROM Devices WHERE ID = BINARY ?";

    private static final String READ_BY_REG_ID_SQL = "SELECT device_fp, registration_id, api_version, "
            + "ID, SID, otp_counter, public_key, private_key, app_id  FROM Devices WHERE registration_id = BINARY ?";

    private static final String READ_BY_APP_ID_AND_DEV_FP_SQL = "SELECT device_fp, registration_id, api_version, "
            + "ID, SID, otp_counter, public_key, private_key, app_id  FROM Devices WHERE app_id = BINARY ?"
            + " AND device_fp = BINARY ?";

    /**
     * Eleven placeholders come in binding order. Indices 1 to 8 hold the bean columns, 9 and 10
     * hold sys_update_time and dl_service_code, and 11 holds the ID in the WHERE clause.
     * sys_creation_time is not listed, so it keeps its insert value.
     */
    private static final String UPDATE_SQL = "UPDATE Devices SET "
            + "device_fp = ?, registration_id = ?, SID = ?, otp_counter = ?, public_key = ?, "
            + "private_key = ?, api_version = ?, app_id = ?, sys_update_time = ?, dl_service_code = ? WHERE ID = BINARY ? ";

    private static final String DELETE_SQL = "DELETE FROM Devices WHERE ID = BINARY ?";

    /**
     * Shared by every method and never closed here; transactions and closing belong to whoever
     * created the DAO.
     */
    private Connection connection;

    public DeviceDAO(final Connection connection) {
        this.connection = connection;
    }

    /**
     * creates entity.
     *
     * @return number of affected rows.
     * @throws SQLException if failed
     */
    public int createDevice(DeviceBean deviceBean) throws SQLException {

        PreparedStatement preparedStatement = null;
        int result = -1;
        try {
            // NO_GENERATED_KEYS fits because the ID is bound from the bean, not generated by the
            // database.
            preparedStatement = this.connection.prepareStatement(CREATE_SQL, Statement.NO_GENERATED_KEYS);
            this.setCreatePreparedStatementParams(preparedStatement, deviceBean);
            // The log text is cut at the INSERT keyword in the driver's toString output. If that
            // keyword were absent, indexOf would give -1 and substring would throw
            // StringIndexOutOfBoundsException, which the SQLException handler does not catch. The
            // same holds for the SELECT and UPDATE logging below. The string is built even when
            // debug logging is off.
            logger.debug(String.format("Create SQL: %s", preparedStatement.toString().substring(
                    preparedStatement.toString().indexOf("INSERT"))));
            result = preparedStatement.executeUpdate();
            logger.debug(String.format("Created in DB. Result: %d ", result));
        } catch (SQLException e) {
            logger.error(String.format("Can not update DB. DeviceBean is: %s", deviceBean
                    .toString()), e);
            // Unlike update and delete, a failed insert is rethrown, so callers see errors such as
            // a duplicate key as an SQLException.
            throw e;
        } finally {
            closeStatement(preparedStatement);
        }
        return result;
    }

    /**
     * reads entity from db.
     *
     * @param id record id.
     * @return bean with data.
     */
    public DeviceBean read(final String id) throws Exception {
        // Returns null when no row matches. A SQLException is logged and rethrown, and more than
        // one matching row throws an Exception, which is not caught here.
        DeviceBean result = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            preparedStatement = this.connection.prepareStatement(READ_SQL);
            preparedStatement.setString(1, id);
            logger.debug(String.format("READ SQL: %s", preparedStatement.toString().substring(
                    preparedStatement.toString().indexOf("SELECT"))));
            resultSet = preparedStatement.executeQuery();
            // first() moves to row one; the following next() succeeds only if a second row exists,
            // which is how duplicates are detected.
            if (resultSet.first()) {
                result = this.createFromResultSet(resultSet);
            }
            if (resultSet.next()) {
                logger.error(String.format("failed to excecute READ SQL: %s",
                        preparedStatement.toString().substring(
                                preparedStatement.toString().indexOf("SELECT"))));
                // This plain Exception bypasses the SQLException handler below, but the finally
                // block still closes the result set and statement.
                throw new Exception("Multiple instances");
            }
            if (result == null) {
                logger.debug(String.format("Read from DB fail. DeviceId is: %s", id));
            } else {
                logger.debug(String.format("Read from DB success. DeviceId is: %s", id));
            }

        } catch (SQLException e) {
            logger.error(String.format("Can not read from DB. DeviceId is: %s", id), e);
            throw e;
        } finally {
            closeResultSet(resultSet);
            closeStatement(preparedStatement);
        }
        return result;
    }

    /**
     * reads entity from db by registration id.
     *
     * @param registrationId record id.
     * @return bean with data.
     */
    public DeviceBean readByRegId(final String registrationId) throws Exception{
        // Same contract as read(String): null on no match, and an Exception on SQL failure or on
        // more than one row.
        DeviceBean result = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            preparedStatement = this.connection.prepareStatement(READ_BY_REG_ID_SQL);
            preparedStatement.setString(1, registrationId);
            logger.debug(String.format("READ SQL: %s", preparedStatement.toString().substring(
                    preparedStatement.toString().indexOf("SELECT"))));
            resultSet = preparedStatement.executeQuery();
            if (resultSet.first()) {
                result = this.createFromResultSet(resultSet);
            }
            if (resultSet.next()) {
                logger.error(String.format("failed to excecute READ SQL: %s",
                        preparedStatement.toString().substring(
                                preparedStatement.toString().indexOf("SELECT"))));
                throw new Exception("Multiple instances");
            }
            if (result == null) {
                logger.debug("Read from DB fail");
            } else {
                logger.debug("Read from DB success");
            }

        } catch (SQLException e) {
            logger.error("Can not read from DB", e);
            throw e;
        } finally {
            closeResultSet(resultSet);
            closeStatement(preparedStatement);
        }
        return result;
    }

    /**
     * reads entity from db by application id and device fingerprint.
     *
     * @param applicationId application id.
     * @param deviceFp device fingerprint.
     * @return bean with data.
     */
    public DeviceBean read(final String applicationId, String deviceFp) throws Exception{
        // Returns null when no row has both the given app_id and device_fp. A second matching row
        // throws an Exception, and SQL errors are logged and rethrown.
        DeviceBean result = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            preparedStatement = this.connection.prepareStatement(READ_BY_APP_ID_AND_DEV_FP_SQL);
            // Binding order follows the WHERE clause: app_id first, then device_fp.
            preparedStatement.setString(1, applicationId);
            preparedStatement.setString(2, deviceFp);
            logger.debug(String.format("READ SQL: %s", preparedStatement.toString().substring(
                    preparedStatement.toString().indexOf("SELECT"))));
            resultSet = preparedStatement.executeQuery();
            if (resultSet.first()) {
                result = this.createFromResultSet(resultSet);
            }
            if (resultSet.next()) {
                logger.error(String.format("failed to excecute READ SQL: %s",
                        preparedStatement.toString().substring(
                                preparedStatement.toString().indexOf("SELECT"))));
                throw new Exception("Multiple instances");
            }
            if (result == null) {
                logger.debug(String.format("Read from DB fail. [applicationId=%s] [deviceFp=%s]", applicationId, deviceFp));
            } else {
                logger.debug(String.format("Read from DB success. [applicationId=%s] [deviceFp=%s]", applicationId, deviceFp));
            }

        } catch (SQLException e) {
            logger.error(String.format("Can not read from DB. [applicationId=%s] [deviceFp=%s]", applicationId, deviceFp), e);
            throw e;
        } finally {
            closeResultSet(resultSet);
            closeStatement(preparedStatement);
        }
        return result;
    }

    /**
     * updates entity.
     *
     * @param bean for update.
     * @return update result.
     */
    public int update(final DeviceBean bean){

        PreparedStatement preparedStatement = null;
        int result = -1;
        try {
            preparedStatement = this.connection.prepareStatement(UPDATE_SQL);
            setUpdatePreparedStatementParams(preparedStatement, bean);
            logger.debug(String.format("Update SQL: %s", preparedStatement.toString().substring(
                    preparedStatement.toString().indexOf("UPDATE"))));
            result = preparedStatement.executeUpdate();
            logger.debug(String.format("Update in DB. Result: %d ", result));
        } catch (SQLException e) {
            // The error is logged and swallowed, and -1 is returned, so callers must check the
            // result; 0 means no row had the bean's device ID.
            logger.error("Can not update DB", e);
        } finally {
            closeStatement(preparedStatement);
        }

        return result;
    }

    /**
     * deletes entity.
     *
     * @param id record id.
     * @return delete result.
     */
    public int delete(final String id) {

        PreparedStatement preparedStatement = null;
        int result = -1;
        try {
            preparedStatement = this.connection.prepareStatement(DELETE_SQL);
            preparedStatement.setString(1, id);
            result = preparedStatement.executeUpdate();
            logger.debug(String.format("Deleted from DB. Result: %d ", result));
        } catch (SQLException e) {
            // As in update, failure is not rethrown: -1 signals an error and 0 means no row
            // matched the ID.
            logger.error("Can not delete from DB", e);
        } finally {
            closeStatement(preparedStatement);
        }

        return result;
    }

    /**
     * Sets all create statement parameters.
     *
     * @param preparedStatement - statement from which parameters should be set.
     * @param entity - entity that hold parameters data.
     * @throws SQLException if failed
     */
    protected void setCreatePreparedStatementParams(final PreparedStatement preparedStatement,
            final DeviceBean entity) throws SQLException {
        // Binding order must match the column list in CREATE_SQL. After the nine bean values, i is
        // 10, the first service column.
        int i = 1;
        preparedStatement.setString(i++, entity.getDeviceFingerPrint());
        preparedStatement.setString(i++, entity.getDeviceId());
        preparedStatement.setString(i++, entity.getRegistrationId());
        preparedStatement.setString(i++, entity.getSid());
        preparedStatement.setLong(i++, entity.getOtpCounter());
        preparedStatement.setInt(i++, entity.getApiVersion());
        preparedStatement.setString(i++, entity.getPublicKey());
        preparedStatement.setString(i++, entity.getPrivateKey());
        preparedStatement.setString(i++, entity.getApplicationId());
        this.setCreateServiceParams(i, preparedStatement);
    }

    /**
     * Sets all update statement parameters.
     *
     * @param preparedStatement - statement from which parameters should be set.
     * @param bean - entity that hold parameters data.
     * @throws SQLException throws exception
     */
    protected void setUpdatePreparedStatementParams(final PreparedStatement preparedStatement,
            final DeviceBean bean) throws SQLException {

        int i = 1;
        preparedStatement.setString(i++, bean.getDeviceFingerPrint());
        preparedStatement.setString(i++, bean.getRegistrationId());
        preparedStatement.setString(i++, bean.getSid());
        preparedStatement.setLong(i++, bean.getOtpCounter());
        preparedStatement.setString(i++, bean.getPublicKey());
        preparedStatement.setString(i++, bean.getPrivateKey());
        preparedStatement.setLong(i++, bean.getApiVersion());
        preparedStatement.setString(i++, bean.getApplicationId());
        // The helper fills indices 9 and 10 and returns 11, the WHERE-clause placeholder. The
        // device ID must therefore be bound last.
        i = this.setUpdateServiceParams(i, preparedStatement);
        preparedStatement.setString(i++, bean.getDeviceId());
    }

    /**
     * Sets all create service managed parameters for prepared statement.
     *
     * @param firstIndex - first index of service column.
     * @param preparedStatement - statement to which parameters must be set.
     * @throws SQLException - if failed.
     */
    protected void setCreateServiceParams(int firstIndex, final PreparedStatement preparedStatement) throws SQLException {
        // One timestamp taken from the system clock becomes sys_creation_time. sys_update_time is
        // bound as NULL on insert, so only update sets it.
        Timestamp t = new Timestamp(System.currentTimeMillis());

        preparedStatement.setTimestamp(firstIndex++, t);
        preparedStatement.setNull(firstIndex++, Types.VARCHAR);
        // dl_service_code receives StackTraceUtils.getMethodNameByDepth(5), the same depth used by
        // setUpdateServiceParams. Both helpers sit at the same call depth below their public
        // method: createDevice via setCreatePreparedStatementParams, and update via
        // setUpdatePreparedStatementParams.
        preparedStatement.setString(firstIndex, StackTraceUtils.getMethodNameByDepth(5));

    }

    /**
     * Sets all update service managed parameters for prepared statement.
     *
     * @param firstIndex - first index of service column.
     * @param preparedStatement - statement to which parameters must be set.
     * @return - index for next parameters.
     * @throws SQLException - if failed.
     */
    protected int setUpdateServiceParams(int firstIndex, final PreparedStatement preparedStatement)
            throws SQLException {
        // Called with firstIndex 9 from setUpdatePreparedStatementParams, this sets indices 9 and
        // 10 and returns 11.
        preparedStatement.setTimestamp(firstIndex++, new Timestamp(System.currentTimeMillis()));
        preparedStatement.setString(firstIndex++, StackTraceUtils.getMethodNameByDepth(5));
        return firstIndex;
    }

    /**
     * creates bean from result set.
     *
     * @param resultSet input data.
     * @return created bean.
     */
    protected DeviceBean createFromResultSet(final ResultSet resultSet) throws SQLException {

        // Columns are read by name, so every lookup query must select each column used here. The
        // sys_* columns and dl_service_code are neither selected nor read.
        DeviceBean deviceBean = new DeviceBean();

        deviceBean.setDeviceFingerPrint(resultSet.getString("device_fp"));
        // getInt and getLong return 0 for SQL NULL, so a NULL api_version or otp_counter reaches
        // the bean as 0.
        deviceBean.setApiVersion(resultSet.getInt("api_version"));
        deviceBean.setSid(resultSet.getString("SID"));
        deviceBean.setDeviceId(resultSet.getString("ID"));
        deviceBean.setRegistrationId(resultSet.getString("registration_id"));
        deviceBean.setOtpCounter(resultSet.getLong("otp_counter"));
        deviceBean.setPublicKey(resultSet.getString("public_key"));
        deviceBean.setPrivateKey(resultSet.getString("private_key"));
        deviceBean.setApplicationId(resultSet.getString("app_id"));

        return deviceBean;
    }

    /**
     * closes result set.
     *
     * @param resultSet to close.
     */
    protected void closeResultSet(final ResultSet resultSet) {
        // A null result set is skipped, so finally blocks can call this when execution failed
        // before a result set existed. Close errors are logged, not thrown, so they cannot replace
        // the original exception.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                logger.error("Can not close result set", e);
            }
        }
    }

    /**
     * closes prepared statement.
     *
     * @param ps to close.
     */
    protected void closeStatement(final PreparedStatement ps) {
        // A null statement is skipped, for example when prepareStatement itself failed. A close
        // error is only logged.
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                logger.error("Can not close prepared statement", e);
            }
        }
    }

}
