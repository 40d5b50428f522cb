package com.fenvovo.authenticatorplus;

/**
 * Interface to a provider of OTP verification codes.
 */
public interface OtpProvider {

    /**
     * Returns an OTP verification code for the given account.
     *
     * @return OTP verification code
     */
    String generateOtp(String user) throws OtpException;


    /**
     * Returns the time step currently in use.
     *
     * @return time step
     */
    TimeStep getTimeWindow();

    /**
     * Returns the time correction currently in use.
     *
     * @return time correction
     */
    TimeCorrection getTimeCorrection();

}
