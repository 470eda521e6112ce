package com.fenvavel.utils;

/**
 * Empty class with no members.
 */
public class AESUtils {

}
