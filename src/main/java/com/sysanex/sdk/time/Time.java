/*
 * Parcelable contract for an hour and minute pair.
 */
package com.sysanex.sdk.time;

import android.os.Parcelable;

public interface Time extends Parcelable {
    void setHour(int hour);

    void setMinute(int minute);

    int getHour();

    int getMinute();
}
