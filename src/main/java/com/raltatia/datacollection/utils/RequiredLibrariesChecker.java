package com.raltatia.datacollection.utils;

/**
 * The SDK requires Jackson on the app's class path.
 */
public class RequiredLibrariesChecker {

    public static boolean areRequiredLibrariesPresent() {
        try {
            // Looking the class up by name turns its absence into false instead of a linking
            // error.
            Class.forName("com.fasterxml.jackson.databind.ObjectMapper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
