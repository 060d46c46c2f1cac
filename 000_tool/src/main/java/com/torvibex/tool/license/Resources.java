package com.torvibex.tool.license;

/**
 * Licence check for opening licensed files. Licence type 0 needs no licence; this library
 * holds no licence, so every other type is refused.
 */
public final class Resources {
    private Resources() {
    }

    /**
     * Tell whether the file may be opened. With report true a refusal throws an exception
     * saying why; with report false it returns false.
     */
    public static boolean isOpenAllowed(String path, int licenseType, boolean report) {
        if (licenseType == 0) {
            return true;
        }
        if (report) {
            throw new SecurityException("Resources : no licence of type " + licenseType
                    + " is installed, so '" + path + "' may not be opened");
        }
        return false;
    }
}
