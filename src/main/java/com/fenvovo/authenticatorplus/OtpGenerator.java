package com.fenvovo.authenticatorplus;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Generator of OTP verification codes.
 */
public class OtpGenerator implements OtpProvider {
    private final AccountDb accountStore;

    private final TimeStep timeWindow;
    private final TimeCorrection timeCorrection;

    /**
     * Generates the current OTP for the given account.
     */
    @Override
    public String generateOtp(String user) throws OtpException {
        // No suffix gives a plain 6-digit code.
        return generateOtpForAccount(user, null);
    }

    @Override
    public TimeStep getTimeWindow() {
        return timeWindow;
    }

    @Override
    public TimeCorrection getTimeCorrection() {
        return timeCorrection;
    }

    private String generateOtpForAccount(String user, byte[] suffix) throws OtpException {
        if (user == null) {
            throw new OtpException("No account name");
        }

        // A missing type falls through to default and yields an empty string instead of an
        // exception.
        AccountDb.AccountType accountType = accountStore.getTypeByUid(user);
        if (accountType == null) {
            accountType = AccountDb.AccountType.UNKNOWN;
        }
        String secret = lookupSecret(user);
        String pinCode = "";
        long code;
        switch (accountType) {
            case TOTP:
                // TOTP uses as its moving factor the step index of the corrected time in seconds.
                code = timeWindow.getStepIndex(AppUtils.millisToSeconds(timeCorrection.getCorrectedTime()));
                break;
            case HOTP:
                // The counter is advanced and stored before the code is computed, so every call
                // consumes a value even if computing the code later fails.
                accountStore.incrementCounter(user);
                code = accountStore.getCounterByUid(user);
                break;
            case BNET:
                try {
                    long bnetOffset = Preferences.getBattlenetTimeOffset(AuthenticatorApplication.getAppContext());
                    // Long.MIN_VALUE marks a missing stored offset, which is treated as zero.
                    if (bnetOffset == Long.MIN_VALUE) {
                        bnetOffset = 0;
                    }
                    return TimeSync.generateCode(secret, bnetOffset);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any failure yields the empty pinCode rather than an exception.
                return pinCode;
            default:
                return "";
        }
        return computeOtp(secret, code, suffix);
    }

    /**
     * Constructs an OTP provider with a 30 second time step.
     *
     * @param timeCorrection time correction source
     */
    public OtpGenerator(AccountDb accountDb, TimeCorrection timeCorrection) {
        // Fixed 30-second step.
        this(30, accountDb, timeCorrection);
    }

    /**
     * Constructs an OTP provider with the specified parameters.
     *
     * @param timeStepSeconds time step measured in seconds.
     * @param timeCorrection time correction source
     */
    public OtpGenerator(int timeStepSeconds,
                        AccountDb accountStore,TimeCorrection timeCorrection) {
        this.accountStore = accountStore;
        this.timeWindow = new TimeStep(timeStepSeconds);
        this.timeCorrection = timeCorrection;
    }


    /**
     * Lower level method for generating an OTP from the given key and moving
     * factor.
     * @throws OtpException if the crypto failed
     */
    private String computeOtp(final String secret, long movingFactor,byte[] encryptionSuffix)
            throws OtpException {
        // Checked here, after an HOTP counter has already been incremented.
        if (secret == null || secret.length() == 0) {
            throw new OtpException("Null or empty secret");
        }

        try {
            HotpCalculator.MacFunction macFunction = AccountDb.createMacFunction(secret);
            if (macFunction == null) {
                // The secret could not be turned into a key (AccountDb logged why).
                throw new GeneralSecurityException("Cannot create the MAC for the secret");
            }
            HotpCalculator hotpCalculator =
                    new HotpCalculator(macFunction, encryptionSuffix == null
                        ? 6 : 9);
            return encryptionSuffix == null ? hotpCalculator.generate(movingFactor) : hotpCalculator.generateWithSuffix(movingFactor, encryptionSuffix);
        } catch (GeneralSecurityException e) {
            throw new OtpException("Crypto failure", e);
        }
    }

    /**
     * Returns the secret key for the specified user.
     *
     * @param user account holder
     * @return stored secret
     */
    String lookupSecret(String user) {
        return accountStore.getSecretByUid(user);
    }
}
