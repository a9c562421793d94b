/*
 * Runs QueryDeviceUtil.query against the ServerCase test server and checks the static state it
 * leaves: GlobalContants.deviceJSON, GlobalContants.user and QueryDeviceUtil.flag, which the tests
 * poll until it is non-empty as the sign that an answer came.
 */
package net.evmebex.bokaiyun.util;

import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.User;

import org.junit.Test;

import static org.junit.Assert.*;

public class QueryDeviceUtilTest extends ServerCase {

    /**
     * All of this state is static and outlives a test, so each test clears it and points
     * SERVER_URL at this test's server.
     */
    private void reset() {
        GlobalContants.SERVER_URL = server.base();
        GlobalContants.user = new User();
        GlobalContants.deviceJSON = "";
        QueryDeviceUtil.flag = "";
    }

    @Test
    public void queryStoresTheRowsAsTheDeviceList() {
        reset();
        QueryDeviceUtil.query(new User("lisi", "ls123456"));
        waitFor(() -> !"".equals(QueryDeviceUtil.flag));
        assertTrue(GlobalContants.deviceJSON.contains("YS-Compressor-01") && GlobalContants.deviceJSON.contains("YS-Chiller-02"));
        assertEquals(GlobalContants.deviceJSON, QueryDeviceUtil.flag);
        assertEquals("lisi", GlobalContants.user.getUserName());
        QueryDeviceUtil.query(new User("lisi", "wrong"));   // the caller resets nothing: the rows before are no answer to it
        waitFor(() -> !"".equals(QueryDeviceUtil.flag));
        assertEquals("ERROR", QueryDeviceUtil.flag);
    }

    @Test
    public void refusedOrBlankCredentialsGiveErrorAndKeepTheList() {
        reset();
        // A blank password and a null user get ERROR as query's own return value, not through
        // flag.
        assertEquals("ERROR", QueryDeviceUtil.query(new User("lisi", "")));
        assertEquals("ERROR", QueryDeviceUtil.query(null));
        // Cleared by hand because the wait below ends on any non-empty flag, so a value left from
        // the calls above would end it at once.
        QueryDeviceUtil.flag = "";
        QueryDeviceUtil.query(new User("lisi", "wrong"));
        waitFor(() -> !"".equals(QueryDeviceUtil.flag));
        assertEquals("ERROR", QueryDeviceUtil.flag);
        assertEquals("", GlobalContants.deviceJSON);
    }
}
