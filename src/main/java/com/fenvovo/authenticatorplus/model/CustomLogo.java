/*
 * Keeps custom logo entries as a string-to-string map that starts empty.
 */
package com.fenvovo.authenticatorplus.model;

import java.util.HashMap;

public class CustomLogo {

    public HashMap<String, String> logos = new HashMap<>();

}
