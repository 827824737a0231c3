/*
 * Sends feedback and the app-start report through SystemDAO to a StubServer started before each
 * test, then reads back what the server recorded.
 */
package com.prisanex.ccas.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.exception.RequestFailedException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Feedback and the app start through SystemDAO against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemDAOServerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        SystemDAO.getInstance().feedback("u1", "图片加载太慢", "qq:10001");
        JSONObject sent = server.feedbacks().get(0);
        assertEquals("u1", sent.getString("uid"));
        assertEquals("图片加载太慢", sent.getString("content"));
        assertEquals("qq:10001", sent.getString("attach"));
        // Feedback made of a single space with an empty contact is expected to throw
        // RequestFailedException. The feedback count stays at 1, so the rejected entry never
        // reached the recorded list.
        try {
            SystemDAO.getInstance().feedback("u1", " ", "");
            fail();
        } catch (RequestFailedException expected) {
            assertEquals(1, server.feedbacks().size());
        }
    }

    @Test
    public void appStartReachesTheServer() throws Exception {
        SystemDAO.getInstance().appStart();
        // Exactly one app start is recorded.
        assertEquals(1, server.appStarts());
    }
}
