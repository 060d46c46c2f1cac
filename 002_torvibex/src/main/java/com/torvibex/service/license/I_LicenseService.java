/*
 * Empty interface for a license service; it declares no operations.
 */
package com.torvibex.service.license;

public interface I_LicenseService {

}
