/*
 * Declares an empty public class in the utils package, with no members.
 */
package com.fenvavel.utils;

public class AESUtils {

}
