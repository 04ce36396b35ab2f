/*
 * Callbacks come in completed and failed pairs for each operation. Change and read callbacks also
 * carry the event, while the authentication and password callbacks pass only the peripheral.
 */
package com.sysanex.sdk.peripheral;

/**
 * Receives the outcome of authenticating, changing and reading a connected peripheral.
 */
public interface PeripheralAccessListener {
    void onAuthenticatingCompleted(Peripheral peripheral);

    void onAuthenticatingFailed(Peripheral peripheral);

    void onChangingCompleted(Peripheral peripheral, PeripheralChangeEvent event);

    void onChangingFailed(Peripheral peripheral, PeripheralChangeEvent event);

    /**
     * Password changes have their own pair, separate from onChanging.
     */
    void onPasswordChangingCompleted(Peripheral peripheral);

    void onPasswordChangingFailed(Peripheral peripheral);

    void onReadingCompleted(Peripheral peripheral, PeripheralEvent event);

    void onReadingFailed(Peripheral peripheral, PeripheralEvent event);
}
