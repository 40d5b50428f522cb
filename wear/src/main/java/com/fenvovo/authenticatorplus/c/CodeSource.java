package com.fenvovo.authenticatorplus.c;

/**
 * Gives the current code of the account on a page of the watch's pager.
 */
public interface CodeSource {

    String getCode(int pos) throws CodeException;

    /** The time step of the codes. */
    TimeStep getTimeStep();

    /** The corrected time the codes are computed for. */
    TimeSource getTimeSource();
}
