/*
 * Marks a PeripheralEvent as a change to a device setting, reusing the parent's event code, string
 * value and parcel layout. Its createEvent factories and CREATOR return this type, so change
 * events keep their class when built or unparceled.
 */
package com.sysanex.sdk.peripheral;

import android.os.Parcel;

public class PeripheralChangeEvent extends PeripheralEvent {
  /**
   * The same values as the parent's CHANGE_ constants, declared again here, without the parent's
   * READ_ codes.
   */
  public static final int CHANGE_UNKNWON = 0;
  public static final int CHANGE_TX_POWER = 1;
  public static final int CHANGE_PROXIMITY_UUID = 2;
  public static final int CHANGE_MAJOR = 3;
  public static final int CHANGE_MINOR = 4;
  public static final int CHANGE_ADVERTISEMENT_INTERVAL = 5;
  public static final int CHANGE_PASSWORD = 6;
  public static final int CHANGE_CURRENT_TIME = 7;
  public static final int CHANGE_SLEEP_TIME = 8;
  public static final int CHANGE_BDNAME = 9;
  public static final int CHANGE_LED_MODE = 10;
  /**
   * Hides the superclass creator, so an unparceled change event is a PeripheralChangeEvent.
   */
  public static final Creator CREATOR =
      new Creator() {
        public PeripheralChangeEvent createFromParcel(Parcel source) {
          return new PeripheralChangeEvent(source);
        }

        public PeripheralChangeEvent[] newArray(int size) {
          return new PeripheralChangeEvent[size];
        }
      };
  private final String LOG_TAG = "PeripheralChangeEvent";

  protected PeripheralChangeEvent(int event) {
    super(event);
  }

  protected PeripheralChangeEvent(int event, String value) {
    super(event, value);
  }

  public PeripheralChangeEvent(Parcel source) {
    super(source);
  }

  /**
   * Hides the parent's static createEvent, so calling it through this class yields a
   * PeripheralChangeEvent.
   */
  public static PeripheralChangeEvent createEvent(int event) {
    return new PeripheralChangeEvent(event);
  }

  public static PeripheralChangeEvent createEvent(int event, String value) {
    return new PeripheralChangeEvent(event, value);
  }
}
