/*
 * Builds the direct session store, business gateway and cloud save route as init joins them, and
 * runs them against the test server. Auth failures and missing keys must come back as business
 * codes, and a signed-in session must let a save and load round-trip. An unknown order must keep
 * its business code inside HTTP 200, and a stopped server must give retryable errors. Each async
 * call is made blocking by collecting its callback result and waiting for it.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privebex.sdk.cloud.DirectCloudSaveRoute;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server legs as PriveBexSdk.init joins them: session store, gateway, its client and the cloud route. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterErrorPathTest {
    private final TestHost host = new TestHost();
    /**
     * The config is parsed from the same host config text the other tests pass to init.
     */
    private final DirectSdkConfig config = DirectConfigParser.parse(host.config());
    private final DirectSessionStore sessions = new DirectSessionStore(new SdkPreferences(host.activity));
    private final DirectBusinessGateway gateway = new DirectBusinessGateway(config, sessions);
    /**
     * The route's sign-in check is only whether a direct JWT is stored, so clearing the session
     * store makes the route see no session.
     */
    private final DirectCloudSaveRoute route =
            new DirectCloudSaveRoute(config, gateway.client(), () -> sessions.getDirectJwt() != null);

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Runs one gateway operation, waits until its callback has fired and returns the first result;
     * the copy-on-write list lets the callback thread add while the test thread polls.
     */
    private BusinessResult call(Consumer<BusinessGateway.Callback> operation) {
        List<BusinessResult> results = new CopyOnWriteArrayList<>();
        operation.accept(results::add);
        host.await(() -> !results.isEmpty());
        return results.get(0);
    }

    /** {status, payload, revision, errorCode, retryable} of one cloud load. */
    private Object[] load(String key) {
        List<Object[]> results = new CopyOnWriteArrayList<>();
        route.load(key, (status, payload, revision, errorCode, retryable) ->
                results.add(new Object[] {status, payload, revision, errorCode, retryable}));
        host.await(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Returns {ok, retryable} of one save; the error code is not kept.
     */
    private boolean[] save(String key, String value) {
        List<boolean[]> results = new CopyOnWriteArrayList<>();
        route.save(key, value, (ok, errorCode, retryable) -> results.add(new boolean[] {ok, retryable}));
        host.await(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Signs in as the bootstrap does: the gateway's session goes into the session store. */
    private BusinessResult signIn(String idToken) {
        BusinessResult result = call(cb -> gateway.signInWithGoogle(idToken, cb));
        // Only a successful sign-in stores the session; a failed one leaves the store as it was.
        if (result.ok) {
            sessions.saveSession(result.data.optString("token"), result.data.optString("user_id"),
                    result.data.optString("display_name"), result.data.optLong("expires_at"));
        }
        return result;
    }

    /**
     * Builds a token of three base64url parts without padding: a fixed header, a claims object
     * with sub, email and name, and the literal sig as the third part.
     */
    private static String idToken(String sub, String email, String name) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    public void cloudLoadReadsAuthAndAbsenceAsBusinessCodesInsideHttp200() {
        // With nothing in the session store, the load reports AUTH_ERROR with code UNAUTHORIZED.
        Object[] noSession = load("k");
        assertEquals("AUTH_ERROR", noSession[0]);
        assertEquals("UNAUTHORIZED", noSession[3]);
        // A stored token the server did not issue, with an expiry an hour ahead, must still load
        // as AUTH_ERROR.
        sessions.saveSession("forged", "user-9", "Nobody", System.currentTimeMillis() / 1000 + 3600);
        assertEquals("AUTH_ERROR", load("k")[0]);

        // A token that is not three dot-separated parts is refused.
        assertFalse(signIn("not-a-jwt").ok);
        BusinessResult signIn = signIn(idToken("g-1", "player@velveno.test", "Test Player"));
        assertTrue(signIn.ok);
        long expiresAt = signIn.data.optLong("expires_at");
        // isSignedIn compares against the time it is given: one second before expires_at still
        // counts, and expires_at itself does not.
        assertTrue(sessions.isSignedIn(expiresAt - 1));
        assertFalse(sessions.isSignedIn(expiresAt));
        assertEquals(host.server.userIdForEmail("player@velveno.test"), sessions.getUserId());
        assertEquals("Test Player", sessions.getDisplayName());

        // Before any save the key is absent, which the load reports as status NOT_FOUND.
        assertEquals("NOT_FOUND", load("k")[0]);
        assertTrue(save("k", "{\"level\":3}")[0]);
        Object[] loaded = load("k");
        assertEquals("SUCCESS", loaded[0]);
        assertEquals("{\"level\":3}", loaded[1]);
        // A successful load returns a non-empty revision alongside the payload.
        assertFalse(((String) loaded[2]).isEmpty());

        // Clearing the store drops the token, and isSignedIn is false even at time 0.
        sessions.clear();
        assertNull(sessions.getDirectJwt());
        assertFalse(sessions.isSignedIn(0));
    }

    @Test
    public void failuresKeepTheBusinessCodeOrBecomeRetryableNetworkErrors() {
        signIn(idToken("g-2", "other@velveno.test", "Other"));
        // An unknown order comes back inside HTTP 200 with 404 as the code in the body, and it is
        // not retryable.
        BusinessResult unknownOrder = call(cb -> gateway.queryOrder("NO-SUCH-ORDER", cb));
        assertFalse(unknownOrder.ok);
        assertEquals(200, unknownOrder.httpStatus);
        assertEquals(404, unknownOrder.data.optInt("code"));
        assertFalse(unknownOrder.retryable);

        host.server.stop();
        BusinessResult down = call(cb -> gateway.verifyPurchase(
                new PurchaseRequest("gems_100", "token-1", "", null, "{}"), cb));
        assertFalse(down.ok);
        // With the server down there is no HTTP status, so httpStatus is 0 and the error is a
        // retryable NETWORK_ERROR.
        assertEquals(0, down.httpStatus);
        assertEquals("NETWORK_ERROR", down.errorCode);
        assertTrue(down.retryable);
        // The cloud route reports the same outage as TRANSPORT_ERROR, with retryable true as the
        // fifth value.
        Object[] loadDown = load("k");
        assertEquals("TRANSPORT_ERROR", loadDown[0]);
        assertEquals(true, loadDown[4]);
        boolean[] saveDown = save("k", "{}");
        assertFalse(saveDown[0]);
        assertTrue(saveDown[1]);
    }
}
