/*
 * Holds a single static helper that always returns the constant 10.
 */
package com.belronia.volumemonitor;

public class CommonUtils {

    public static int GetPhoneNumber(){
        return 10;
    }
}
