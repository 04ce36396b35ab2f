/*
 * Holds a replaceable Semaphore and a change-failure flag, which changeFailed reads and
 * resetChangeFailFlag clears.
 */
package com.sysanex.sdk.peripheral;

import java.util.concurrent.Semaphore;

public interface MultipleChangeBinarySemaphore {
    Semaphore getBinarySemaphore();

    void setBinarySemaphore(Semaphore binarySemaphore);

    boolean changeFailed();

    void resetChangeFailFlag();
}
