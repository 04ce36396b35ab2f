/*
 * Carries a device event as an integer code plus an optional string value. It moves between
 * components as a Parcelable that writes the code, then the value. CHANGE_ codes run from 0 to 10,
 * and READ_ codes are 100 and 101. Instances come from the protected constructors through
 * createEvent, or from a parcel.
 */
package com.sysanex.sdk.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralEvent implements Parcelable {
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
   * Read requests, numbered apart from the CHANGE_ codes.
   */
  public static final int READ_CURRENT_TIME = 100;
  public static final int READ_MEASURED_POWER = 101;
  public static final Creator CREATOR =
      new Creator() {
        public PeripheralEvent createFromParcel(Parcel source) {
          return new PeripheralEvent(source);
        }

        public PeripheralEvent[] newArray(int size) {
          return new PeripheralEvent[size];
        }
      };
  private final String LOG_TAG = "PeripheralEvent";
  private int event;
  private String value;

  protected PeripheralEvent(int event) {
    this.event = event;
  }

  /**
   * The one-argument constructor leaves value null, and Parcel.writeString carries that null
   * through a round trip.
   */
  protected PeripheralEvent(int event, String values) {
    this.event = event;
    this.value = values;
  }

  public PeripheralEvent(Parcel source) {
    this.readFromParcel(source);
  }

  public int getEvent() {
    return this.event;
  }

  public void setEvent(int event) {
    this.event = event;
  }

  public void setValue(String values) {
    this.value = values;
  }

  public String getValue() {
    return this.value;
  }

  /**
   * Maps the code to its constant name and appends the value. For example, CHANGE_MAJOR with value
   * 5 gives "CHANGE_MAJOR, value : 5". A code without a case, such as 0, returns null rather than
   * a string.
   */
  public String toString() {
    String eventName = null;
    switch (this.event) {
      case CHANGE_TX_POWER:
        eventName = "CHANGE_TX_POWER";
        break;
      case CHANGE_PROXIMITY_UUID:
        eventName = "CHANGE_PROXIMITY_UUID";
        break;
      case CHANGE_MAJOR:
        eventName = "CHANGE_MAJOR";
        break;
      case CHANGE_MINOR:
        eventName = "CHANGE_MINOR";
        break;
      case CHANGE_ADVERTISEMENT_INTERVAL:
        eventName = "CHANGE_ADVERTISEMENT_INTERVAL";
        break;
      case CHANGE_PASSWORD:
        eventName = "CHANGE_PASSWORD";
        break;
      case CHANGE_CURRENT_TIME:
        eventName = "CHANGE_CURRENT_TIME";
        break;
      case CHANGE_SLEEP_TIME:
        eventName = "CHANGE_SLEEP_TIME";
        break;
      case CHANGE_BDNAME:
        eventName = "CHANGE_BDNAME";
        break;
      case READ_CURRENT_TIME:
        eventName = "READ_CURRENT_TIME";
        break;
      case READ_MEASURED_POWER:
        eventName = "READ_MEASURED_POWER";
    }

    if (null == eventName) {
      return null;
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(eventName);
      sb.append(", value : ");
      sb.append(this.value);
      return sb.toString();
    }
  }

  public static PeripheralEvent createEvent(int event) {
    return new PeripheralEvent(event);
  }

  public static PeripheralEvent createEvent(int event, String values) {
    return new PeripheralEvent(event, values);
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Reads the code before the value, matching writeToParcel. PeripheralChangeEvent depends on this
   * layout through super(source).
   */
  protected void readFromParcel(Parcel in) {
    this.event = in.readInt();
    this.value = in.readString();
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.event);
    dest.writeString(this.value);
  }
}
