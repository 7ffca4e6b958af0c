/*
 * Checks the id codecs and the hash-based ids in Tools. Account ids must round-trip for edge
 * values, whatever the letter case, and every malformed form must fail with DecodeException. getId
 * must match a known SHA-256 value.
 */
package coin.crypto.eon.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import coin.crypto.eon.exceptions.DecodeException;

public class ToolsTest {
    @Test
    public void idsRoundTripAndMalformedIdsThrowDecodeException() throws Exception {
        for (long id : new long[]{0, -1, Long.MIN_VALUE, Long.MAX_VALUE, 0x0123456789ABCDEFL}) {
            String a = Tools.AccountIdEncode(id);
            assertTrue(a, a.matches("EON-[A-Z2-7]{5}-[A-Z2-7]{5}-[A-Z2-7]{5}"));
            assertEquals(id, Tools.AccountIdDecode(a.toLowerCase()));
            assertEquals(id, Tools.TransactionIdDecode(Tools.TransactionIdEncode(id)));
        }
        assertEquals(0, Tools.TransactionIdDecode(""));
        // Index 9 is the dash after the first group, so two of the variants below replace that
        // separator with a letter or with '0'. Changing the last character keeps the format valid,
        // yet decoding must still fail.
        String ok = Tools.AccountIdEncode(987654321987L), end = ok.substring(10);
        char last = ok.charAt(ok.length() - 1), mid = ok.charAt(9);
        for (String s : new String[]{ok.substring(0, ok.length() - 1) + (last == 'A' ? 'B' : 'A'),
                ok.substring(0, 9) + (mid == 'A' ? 'B' : 'A') + end, ok.substring(0, 9) + '0' + end,
                "EON-T-" + ok.substring(4), ok.substring(4), ok.replace("-", ""), ok + "A", ""}) {
            try {
                Tools.AccountIdDecode(s);
                fail("decoded " + s);
            } catch (DecodeException expected) {
            }
        }
    }

    @Test
    public void getIdIsFirstEightHashBytesLittleEndian() throws Exception {
        // Read in reverse, the first eight hash bytes give this constant.
        assertEquals(0x141cfc9842c4b0e3L, Tools.getId(new byte[0])); // SHA-256("") = e3b0c442 98fc1c14...
        assertEquals(Tools.getId(new byte[]{1, 2}), Tools.getId(new byte[]{1, 2}));
        assertNotEquals(Tools.getId(new byte[]{1, 2}), Tools.getId(new byte[]{1, 3}));
    }
}
