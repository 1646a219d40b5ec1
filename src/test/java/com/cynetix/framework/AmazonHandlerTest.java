/*
 * Checks AmazonHandler's SNS registration against StandInServer. Each register call builds a new
 * handler with fixed credentials and the application and topic ARNs, registers one FCM token and
 * reads back the ARN stored under "saved_endpoint_arn" in the default preferences. The tests read
 * StandInServer's static ENDPOINTS and SUBSCRIPTIONS maps, and they also write to them to simulate
 * an endpoint that is disabled or lost. Every test uses its own token because ENDPOINTS is static
 * and keeps entries across tests, so a reused token would match an earlier endpoint.
 */
package com.cynetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AmazonHandlerTest {
    static final String APPLICATION_ARN = "arn:aws:sns:us-east-1:123456789012:app/GCM/taichi";
    static final String[] TOPIC_ARNS = {
            "arn:aws:sns:us-east-1:123456789012:news", "arn:aws:sns:us-east-1:123456789012:offers"};

    SharedPreferences mPreferences;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstRegistrationCreatesKeepsAndSubscribesTheEndpoint() {
        String arn = register("token-first");

        assertEquals("token-first", StandInServer.ENDPOINTS.get(arn).get("Token"));
        for (String topicArn : TOPIC_ARNS)
            assertTrue(StandInServer.SUBSCRIPTIONS.get(topicArn).containsKey(arn));
    }

    @Test
    public void laterCallsUpdateTheTokenAndEnableTheEndpoint() {
        String arn = register("token-old");

        assertEquals(arn, register("token-new"));
        assertEquals("token-new", StandInServer.ENDPOINTS.get(arn).get("Token"));

        // Disabling the endpoint on the server lets the test confirm that registering again with
        // the same token turns it back on.
        StandInServer.ENDPOINTS.get(arn).put("Enabled", "false");
        register("token-new");
        assertEquals("true", StandInServer.ENDPOINTS.get(arn).get("Enabled"));
    }

    @Test
    public void lostEndpointIsCreatedAgain() {
        String lost = "arn:aws:sns:us-east-1:123456789012:endpoint/GCM/taichi/lost";
        // The server has never seen this saved ARN, so the test expects the handler to create a
        // fresh endpoint rather than keep the dead one.
        mPreferences.edit().putString("saved_endpoint_arn", lost).commit();

        String arn = register("token-lost");
        assertNotEquals(lost, arn);
        assertEquals("token-lost", StandInServer.ENDPOINTS.get(arn).get("Token"));
    }

    @Test
    public void alreadyExistsAnswerYieldsTheExistingEndpoint() {
        String arn = register("token-taken");
        StandInServer.ENDPOINTS.get(arn).put("Enabled", "false");
        // Clearing the preferences drops the saved ARN while the server keeps the endpoint. The
        // next create therefore sends Token plus the default Enabled=true, but the stored endpoint
        // has Enabled=false. The maps differ, so the server answers InvalidParameter with the
        // existing ARN in its message, and the handler is expected to recover that ARN.
        mPreferences.edit().clear().commit();

        assertEquals(arn, register("token-taken"));
        assertEquals("true", StandInServer.ENDPOINTS.get(arn).get("Enabled"));
    }

    private String register(String fcmToken) {
        new AmazonHandler(RuntimeEnvironment.getApplication(), "access-key", "secret-key", APPLICATION_ARN, TOPIC_ARNS)
                .registerWithSNS(fcmToken);
        return mPreferences.getString("saved_endpoint_arn", null);
    }
}
