/*
 * Declares an empty public class with no fields or methods.
 */
package com.torvibex.app.internal.onlineservices;

public class InstallerLicenseUpdate {

}
