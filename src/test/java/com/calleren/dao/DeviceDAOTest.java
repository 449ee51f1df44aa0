/*
 * Checks DeviceDAO and the API's device lookups against the database that TestSupport.database()
 * prepares, rerunning devices.sql before every test. Each test opens its own connection, inserts
 * rows built by TestSupport.device with fresh ids and deletes them again, so no test relies on
 * another's rows. Row counts from create, update and delete are asserted, along with the
 * dl_service_code column, which holds the name of the method that called the DAO.
 */
package com.calleren.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calleren.TestSupport;
import com.calleren.mobile.api.MobileAutomationAPI;

class DeviceDAOTest {

    private ConnectionCreator creator;
    private Connection connection;
    private DeviceDAO dao;

    @BeforeEach
    void open() throws Exception {
        creator = TestSupport.database();
        connection = creator.create();
        dao = new DeviceDAO(connection);
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    /**
     * The service code has no field in DeviceBean, so it is read with plain SQL from the row the
     * test inserted.
     */
    private String serviceCode(String id) throws Exception {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT dl_service_code FROM Devices WHERE ID = '" + id + "'")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void createReadUpdateDelete() throws Exception {
        DeviceBean bean = TestSupport.device(TestSupport.newId());
        assertEquals(1, dao.createDevice(bean));
        // The code recorded is the name of this test method, since createDevice was called from
        // it.
        assertEquals("createReadUpdateDelete", serviceCode(bean.getDeviceId()));

        assertEquals(bean.getRegistrationId(), dao.read(bean.getDeviceId()).getRegistrationId());
        assertEquals(bean.getDeviceId(), dao.readByRegId(bean.getRegistrationId()).getDeviceId());
        DeviceBean byFp = dao.read("app-test", bean.getDeviceFingerPrint());
        assertEquals(bean.getDeviceId(), byFp.getDeviceId());
        assertEquals(42L, byFp.getOtpCounter());
        assertEquals("priv", byFp.getPrivateKey());

        bean.setOtpCounter(43L);
        bean.setSid("sid2");
        assertEquals(1, dao.update(bean));
        DeviceBean updated = dao.read(bean.getDeviceId());
        assertEquals(43L, updated.getOtpCounter());
        assertEquals("sid2", updated.getSid());
        // The API version stays 13, the value the bean already carried.
        assertEquals(13, updated.getApiVersion());

        assertEquals(1, dao.delete(bean.getDeviceId()));
        assertNull(dao.read(bean.getDeviceId()));
        // Once the row is gone, delete and update report 0 rows instead of failing, and read
        // returns null.
        assertEquals(0, dao.delete(bean.getDeviceId()));
        assertEquals(0, dao.update(bean));
    }

    @Test
    void idsMatchByteForByte() throws Exception {
        // The abc prefix makes sure the id has letters, so its upper-case form differs even if the
        // hex part were all digits; a lookup must match case exactly.
        DeviceBean bean = TestSupport.device("abc" + TestSupport.newId().toLowerCase());
        dao.createDevice(bean);
        assertNull(dao.read(bean.getDeviceId().toUpperCase()));
        assertNull(dao.readByRegId(bean.getRegistrationId().toUpperCase()));
        dao.delete(bean.getDeviceId());
    }

    @Test
    void twoRowsForOneRegistrationIdThrow() throws Exception {
        DeviceBean first = TestSupport.device(TestSupport.newId());
        DeviceBean second = TestSupport.device(TestSupport.newId());
        // Two rows share one registration id; the lookup by it throws rather than picking one, and
        // the finally block removes both rows either way.
        second.setRegistrationId(first.getRegistrationId());
        dao.createDevice(first);
        dao.createDevice(second);
        try {
            assertThrows(Exception.class, () -> dao.readByRegId(first.getRegistrationId()));
        } finally {
            dao.delete(first.getDeviceId());
            dao.delete(second.getDeviceId());
        }
    }

    @Test
    void apiReadsAndUpdatesStoredDevices() throws Exception {
        // Built on the same connection creator, so the API reads the rows this test writes through
        // dao.
        MobileAutomationAPI api = new MobileAutomationAPI(TestSupport.params(), creator);
        DeviceBean bean = TestSupport.device(TestSupport.newId());
        dao.createDevice(bean);

        assertEquals(bean.getDeviceFingerPrint(), api.getDeviceByDeviceId(bean.getDeviceId()).getDeviceFingerPrint());
        assertEquals(bean.getDeviceId(), api.getDevice(bean.getRegistrationId()).getDeviceId());
        assertEquals(bean.getDeviceId(), api.getDevice("app-test", bean.getDeviceFingerPrint()).getDeviceId());
        // An unknown id gives null, not an exception.
        assertNull(api.getDeviceByDeviceId("no-such-device"));

        bean.setRegistrationId("reg-" + bean.getDeviceId());
        assertEquals(1, api.updateDevice(bean));
        // Here the caller of the DAO is the API's updateDevice, so that name is recorded.
        assertEquals("updateDevice", serviceCode(bean.getDeviceId()));
        assertEquals(bean.getDeviceId(), api.getDevice(bean.getRegistrationId()).getDeviceId());
        dao.delete(bean.getDeviceId());
    }
}
