package com.sysanex.sdk.peripheral;

/**
 * rollbackResult: -1 no rollback ran, 0 rollback failed, 1 rollback completed.
 */
public interface OnChangeMultiplePropertyListener {
    void onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder builder);

    void onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder builder, int failedIndex, int rollbackResult);
}
