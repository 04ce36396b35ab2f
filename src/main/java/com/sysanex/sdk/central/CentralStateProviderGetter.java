/*
 * One-method interface for any object that can supply the central's CentralStateProvider.
 */
package com.sysanex.sdk.central;

public interface CentralStateProviderGetter {
    CentralStateProvider getCentralStateProvider();
}
