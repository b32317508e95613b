/*
 * Holds the app's custom push-message permission name as a string constant inside a nested
 * permission class.
 */
package com.lorrabex;

/**
 * Wrapper class that exposes the Manifest values of this app
 */
public final class Manifest {
   public static final class permission {
       public static final String JPUSH_MESSAGE="com.lorrabex.permission.JPUSH_MESSAGE";
   }
}
