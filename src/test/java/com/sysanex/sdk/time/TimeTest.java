/*
 * Checks the Time and SleepTime values, both as read from a beacon and as built by TimeFactory
 * from raw bytes, and that they and a Peripheral keep their fields through a Parcel round trip.
 */
package com.sysanex.sdk.time;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.sysanex.sdk.Beacon;
import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.sdk.peripheral.Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

    /**
     * Writes the value into a new Parcel, rewinds to position 0 so the read starts at the written
     * data, and reads it back as a separate object.
     */
    private static <T extends Parcelable> T throughParcel(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(value.getClass().getClassLoader());
    }

    /** A caller reads a Nordic beacon's current and sleep time, and hands the peripheral on in a Parcel. */
    @Test
    public void timesReadFromTheBeaconSurviveAParcel() {
        CentralManager manager = CentralManager.getInstance();
        Peripheral p = throughParcel(new Beacon("00:11:22:33:44:88", "LB3000").connect(manager));
        // This model reports AUTH_UNKNOWN, unlike the LB1000 in the other tests, which needs
        // authentication.
        assertEquals(Peripheral.AUTH_UNKNOWN, p.needAuthentication());
        p.setProximity(Proximity.Unknown);
        assertEquals(Proximity.Unknown, throughParcel(throughParcel(p)).getProximity());
        manager.disconnect();
        manager.close();
        // Read from the parcelled copy after disconnect and close, so the times must have
        // travelled inside the Parcel.
        Time now = p.getCharacteristics().getCurrentTime();
        assertEquals("[hour : 9, minute : 30]", now.toString());
        assertEquals("[isEnabled : true, startTimeHour : 22, startTimeMinute : 30, endTimeHour : 6, endTimeMinute : 0]",
                p.getCharacteristics().getSleepTime().toString());
    }

    @Test
    public void timesFromCharacteristicBytesAndParcels() {
        // Arrays that are too short give null: one byte for a time, four for a sleep time. Five
        // bytes with a leading 0 give a disabled sleep time.
        assertNull(TimeFactory.getTime(new byte[]{9}));
        assertNull(TimeFactory.getSleepTime(new byte[]{1, 22, 30, 6}));
        assertFalse(TimeFactory.getSleepTime(new byte[]{0, 22, 30, 6, 0}).isEnabled());
        assertEquals("[hour : 23, minute : 59]", throughParcel(TimeFactory.getTime(new byte[]{23, 59})).toString());
        assertEquals("[isEnabled : false, startTimeHour : 1, startTimeMinute : 2, endTimeHour : 3, endTimeMinute : 4]",
                throughParcel(new SleepTimeImpl(false, 1, 2, 3, 4)).toString());
    }
}
