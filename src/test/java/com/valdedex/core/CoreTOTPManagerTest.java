/*
 * Checks CoreTOTPManager alone, with no database. Codes from TotpCodes pass for a UUID whose
 * secret was enabled, and recovery codes loaded as one comma-joined string pass once. The QR link
 * is the template with {data} replaced by the URL-encoded otpauth URI.
 */
package com.valdedex.core;

import com.valdedex.TotpCodes;
import com.valdedex.core.manager.CoreTOTPManager;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoreTOTPManagerTest {

    private final CoreTOTPManager totp = new CoreTOTPManager(4, "ValdeDex", "https://qr.example/?data={data}");
    private final UUID uuid = UUID.randomUUID();

    @Test
    void currentCodeVerifiesAndWrongCodeDoesNot() throws Exception {
        String secret = totp.generateSecret();
        assertEquals(32, secret.length());
        totp.enableTOTP(uuid, secret, Set.of());
        assertTrue(totp.verifyTOTP(uuid, TotpCodes.now(secret)));
        // Picks a six-digit code that cannot equal the current one.
        String wrong = TotpCodes.now(secret).equals("000000") ? "000001" : "000000";
        assertFalse(totp.verifyTOTP(uuid, wrong));
        assertFalse(totp.verifyTOTP(UUID.randomUUID(), TotpCodes.now(secret)), "no secret, no pass");
    }

    @Test
    void recoveryCodeWorksOnceAndSurvivesAReload() {
        Set<String> codes = totp.generateRecoveryCodes();
        assertFalse(codes.isEmpty());
        assertTrue(codes.size() <= 4);
        String code = codes.iterator().next();
        totp.loadFromDatabase(uuid, totp.generateSecret(), String.join(",", codes));
        assertTrue(totp.hasTOTP(uuid));
        assertTrue(totp.verifyTOTP(uuid, code));
        assertFalse(totp.verifyTOTP(uuid, code), "a recovery code is used up");
        assertFalse(totp.getRecoveryCodesString(uuid).contains(code));
    }

    @Test
    void qrUrlCarriesIssuerNameAndSecret() {
        // The expected link puts the issuer before the account name as the label, repeats it as a
        // parameter and names SHA256, all percent-encoded into {data}.
        assertEquals("https://qr.example/?data=otpauth%3A%2F%2Ftotp%2FValdeDex%3AAlice%3Fsecret%3DABC%26issuer%3DValdeDex%26algorithm%3DSHA256",
                totp.getQRUrl("Alice", "ABC"));
    }
}
