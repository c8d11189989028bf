/*
 * Unit tests for TransactionKeys and CryptoBox that need no SDK setup. They cover how stable keys
 * are chosen, how tokens are hashed, and how purchase tokens are sealed and opened.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.privebex.sdk.core.CryptoBox;
import com.privebex.sdk.core.TransactionKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenStorageTest {
    @Test
    public void keysFollowTheOrderNumberElseTheTokenAndHashesAreSha256Hex() {
        // With an order number, the key depends only on product and order: adding a token and the
        // last argument leaves it unchanged, while changing either product or order changes it.
        String provisional = TransactionKeys.stableKey("gems_100", "GC7", null, null);
        assertEquals(provisional, TransactionKeys.stableKey("gems_100", "GC7", "token-a", "GPA.1"));
        assertNotEquals(provisional, TransactionKeys.stableKey("gems_100", "GC8", null, null));
        assertNotEquals(provisional, TransactionKeys.stableKey("remove_ads", "GC7", null, null));
        // With the order number null or empty, the key follows the token: changing the last
        // argument has no effect, but token-a and token-b differ.
        assertEquals(TransactionKeys.stableKey("gems_100", null, "token-a", "GPA.1"),
                TransactionKeys.stableKey("gems_100", "", "token-a", "GPA.2"));
        assertNotEquals(TransactionKeys.stableKey("gems_100", null, "token-a", "GPA.1"),
                TransactionKeys.stableKey("gems_100", null, "token-b", "GPA.1"));

        // Pins the hash of abc to a fixed lowercase hex digest, and null hashes the same as the
        // empty string.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                TransactionKeys.tokenHash("abc"));
        assertEquals(TransactionKeys.tokenHash(""), TransactionKeys.tokenHash(null));
    }

    @Test
    public void sealedTokensOpenInANewBoxAndNullOrDamageGivesNull() {
        // In both modes, sealed text must open in a new CryptoBox and must differ from the input,
        // so opening depends on nothing kept in one instance.
        for (boolean secure : new boolean[] {true, false}) {
            String sealed = new CryptoBox(secure).seal("purchase-token-1");
            assertNotNull(sealed);
            assertNotEquals("purchase-token-1", sealed);
            assertEquals("purchase-token-1", new CryptoBox(secure).unseal(sealed));
        }
        CryptoBox box = new CryptoBox(true);
        assertNull(box.seal(null));
        assertNull(box.unseal(null));
        // Plain text, and text with a k1: prefix that is not validly sealed, both open to null
        // instead of throwing.
        assertNull(box.unseal("purchase-token-1"));
        assertNull(box.unseal("k1:not sealed"));
    }
}
