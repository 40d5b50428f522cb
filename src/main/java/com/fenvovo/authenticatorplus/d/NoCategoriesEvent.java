/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.fenvovo.authenticatorplus.d;

public class NoCategoriesEvent {

}
