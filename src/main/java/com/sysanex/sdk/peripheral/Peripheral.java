/*
 * Holds one scanned Bluetooth LE peripheral: its advertised identity (proximity UUID, major,
 * minor, measured power), its signal readings, the raw scan record and optional device details. It
 * also carries that data between Android components as a Parcelable. Two constructors take scan
 * values directly and differ only in whether the iBeacon flag is derived from the scan record or
 * passed in. The Parcel constructor rebuilds the fields through readFromParcel. Equality rests on
 * the Bluetooth address alone. As an Observable it pushes changes to observers through
 * updateObservers, and the nested Characteristics object holds values read from the device itself,
 * such as battery, transmit power and times.
 */
package com.sysanex.sdk.peripheral;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.BluetoothInfoHelper;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.Utils;

import java.util.Objects;
import java.util.Observable;

public class Peripheral extends Observable implements Parcelable {
  /**
   * Assigned in the static block below; it rebuilds instances through the Parcel constructor.
   */
  public static final Creator<Peripheral> CREATOR;
  private static final String LOG_TAG;

  /**
   * Codes held in needAuthentication. Both scan constructors start it at AUTH_UNKNOWN, and only
   * setNeedAuthentication or a parcel changes it.
   */
  public static final int AUTH_NEED_AUTHENTICATION = 0;
  public static final int AUTH_DONT_NEED_AUTHENTICATION = 1;
  public static final int AUTH_UNKNOWN = 2;

  // Leading bytes of an iBeacon advertisement: flags, then Apple manufacturer data header
  private final byte[] iBeaconPrefix;
  private final int AUTHENTICATION_UNKNOWN = 0;

  /**
   * Kept for getBluetoothDevice and written to the parcel as a nested Parcelable.
   */
  private BluetoothDevice btDevice;

  private String proximityUuid;
  private String bdName;
  private int major;
  private int minor;
  private int measuredPower;
  private String bdAddress;
  private int rssi;
  private Proximity proximity;

  /**
   * Raw advertisement bytes. checkIBeacon inspects its leading bytes, and the parcel carries it
   * whole as a byte array.
   */
  private byte[] scanRecord;
  private double distance;
  private long broadcastTime;

  private int needAuthentication;

  private String modelNumber;
  private String manufacturerName;

  /**
   * Stays null after either scan constructor, as do modelNumber and manufacturerName, until a
   * setter or a parcel supplies it.
   */
  private Peripheral.Characteristics characteristics;

  /**
   * True when the scan record starts with iBeaconPrefix, or when the caller says so through the
   * second constructor. A parcel restores the written flag rather than checking the record again.
   */
  private boolean isIBeacon;

  /**
   * Stores the scan values as given, except that the UUID passes through
   * Utils.normalizeProximityUUID. It then derives isIBeacon from scanRecord.
   */
  public Peripheral(
      BluetoothDevice device,
      String proximityUuid,
      String bdName,
      String bdAddress,
      int major,
      int minor,
      int measuredPower,
      int rssi,
      Proximity proximity,
      byte[] scanRecord,
      long broadcastTime,
      double distance) {
    this.isIBeacon = false;
    // The prefix must be in place before checkIBeacon runs at the end of this constructor.
    this.iBeaconPrefix =
        new byte[] {
          (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x1A, (byte) 0xFF, (byte) 0x4C,
          (byte) 0x00, (byte) 0x02, (byte) 0x15
        };

    this.btDevice = device;
    this.proximityUuid = Utils.normalizeProximityUUID(proximityUuid);
    this.bdName = bdName;
    this.bdAddress = bdAddress;
    this.major = major;
    this.minor = minor;
    this.measuredPower = measuredPower;
    this.rssi = rssi;
    this.proximity = proximity;
    this.scanRecord = scanRecord;
    this.broadcastTime = broadcastTime;
    this.distance = distance;
    this.needAuthentication = Peripheral.AUTH_UNKNOWN;

    // Runs last because it needs both scanRecord and iBeaconPrefix assigned above.
    this.isIBeacon = this.checkIBeacon();
  }

  /**
   * Same as the first constructor, but it uses the caller's isIBeacon instead of inspecting
   * scanRecord. A record without the prefix can therefore still be marked as an iBeacon.
   */
  public Peripheral(
      BluetoothDevice device,
      String proximityUuid,
      String bdName,
      String bdAddress,
      int major,
      int minor,
      int measuredPower,
      int rssi,
      Proximity proximity,
      byte[] scanRecord,
      long broadcastTime,
      double distance,
      boolean isIBeacon) {
    this.isIBeacon = false;
    this.iBeaconPrefix =
        new byte[] {
          (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x1A, (byte) 0xFF, (byte) 0x4C,
          (byte) 0x00, (byte) 0x02, (byte) 0x15
        };

    this.btDevice = device;
    this.proximityUuid = Utils.normalizeProximityUUID(proximityUuid);
    this.bdName = bdName;
    this.bdAddress = bdAddress;
    this.major = major;
    this.minor = minor;
    this.measuredPower = measuredPower;
    this.rssi = rssi;
    this.proximity = proximity;
    this.scanRecord = scanRecord;
    this.broadcastTime = broadcastTime;
    this.distance = distance;
    this.needAuthentication = Peripheral.AUTH_UNKNOWN;

    this.isIBeacon = isIBeacon;
  }

  /**
   * Used by CREATOR. Only the prefix is set here; every other field, including isIBeacon, comes
   * from the parcel in the order writeToParcel wrote it.
   */
  public Peripheral(Parcel source) {
    this.isIBeacon = false;
    this.iBeaconPrefix =
        new byte[] {
          (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x1A, (byte) 0xFF, (byte) 0x4C,
          (byte) 0x00, (byte) 0x02, (byte) 0x15
        };
    readFromParcel(source);
  }

  public String toString() {
    return "BD name : "
        + this.bdName
        + ", BD address : "
        + this.bdAddress
        + ", uuid : "
        + this.proximityUuid
        + ", major : "
        + this.major
        + ", minor : "
        + this.minor
        + ", proximity : "
        + this.proximity
        + ", rssi : "
        + this.rssi
        + "dBm"
        + ", distance : "
        + this.distance
        + "m"
        + ", timestamp : "
        + this.broadcastTime
        + ", scanRecord : "
        + this.scanRecord
        + ", modelNumber : "
        + this.modelNumber
        + ", manufacturerName : "
        + this.manufacturerName;
  }

  /**
   * Returns one of the AUTH_ codes, not a boolean, despite reading like a query.
   */
  public int needAuthentication() {
    return this.needAuthentication;
  }

  public void setNeedAuthentication(int needAuthentication) {
    this.needAuthentication = needAuthentication;
  }

  public String getProximityUUID() {
    return this.proximityUuid;
  }

  /**
   * Unlike the constructors, stores the value without normalizing it.
   */
  public void setProximityUUID(String proximityUUID) {
    this.proximityUuid = proximityUUID;
  }

  public String getBDName() {
    return this.bdName;
  }

  public void setBdName(String name) {
    this.bdName = name;
  }

  public String getBDAddress() {
    return this.bdAddress;
  }

  public int getMajor() {
    return this.major;
  }

  public void setMajor(int major) {
    this.major = major;
  }

  public int getMinor() {
    return this.minor;
  }

  public void setMinor(int minor) {
    this.minor = minor;
  }

  public int getMeasuredPower() {
    return this.measuredPower;
  }

  public void setMeasuredPower(int measuredPower) {
    this.measuredPower = measuredPower;
  }

  public int getRssi() {
    return this.rssi;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public Proximity getProximity() {
    return this.proximity;
  }

  public void setProximity(Proximity proximity) {
    this.proximity = proximity;
  }

  public byte[] getScanRecord() {
    return this.scanRecord;
  }

  public void setScanRecord(byte[] scanRecord) {
    this.scanRecord = scanRecord;
  }

  public long getBroadcastTime() {
    return this.broadcastTime;
  }

  public double getDistance() {
    return this.distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  public Peripheral.Characteristics getCharacteristics() {
    return this.characteristics;
  }

  public void setCharacteristics(Peripheral.Characteristics characteristics) {
    this.characteristics = characteristics;
  }

  public boolean isIBeacon() {
    return this.isIBeacon;
  }

  @Deprecated
  public BluetoothDevice getBluetoothDevice() {
    return this.btDevice;
  }

  /**
   * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged must
   * come first. The no-argument call hands observers null as the data object.
   */
  public void updateObservers() {
    this.setChanged();
    this.notifyObservers();
  }

  public String getModelNumber() {
    return this.modelNumber;
  }

  public void setModelNumber(String modelNumber) {
    this.modelNumber = modelNumber;
  }

  public String getManufacturerName() {
    return this.manufacturerName;
  }

  public void setManufacturerName(String manufacturerName) {
    this.manufacturerName = manufacturerName;
  }

  /**
   * Compares the first nine bytes of the scan record with iBeaconPrefix, one by one. A null
   * record, or one shorter than the prefix, fails at once: an eight-byte record returns false. A
   * record whose sixth byte differs returns false at index 5.
   */
  private boolean checkIBeacon() {
    if (this.scanRecord == null || this.scanRecord.length < this.iBeaconPrefix.length) {
      return false;
    } else {
      for (int index = 0; index < this.iBeaconPrefix.length; ++index) {
        if (this.scanRecord[index] != this.iBeaconPrefix[index]) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Accepts only the names pebBLE or peb, compared ignoring case. PEB and pebble pass, while peb1
   * or a null name fail.
   */
  private static boolean isValidName(String name) {
    Log.d("Peripheral", "isValidName() : name : " + name);
    if (!"pebBLE".equalsIgnoreCase(name) && !"peb".equalsIgnoreCase(name)) {
      return false;
    } else {
      Log.d("Peripheral", "SysaNex pebBLE or peb OK");
      return true;
    }
  }

  /**
   * Decides by the advertised name alone, through isValidName. peripheral itself must not be null,
   * since its name is read without a check.
   */
  public static boolean isSysanexBeacon(Peripheral peripheral) {
    Log.d("Peripheral", "isSysanexBeacon() : peripheral : " + peripheral);
    if (isValidName(peripheral.getBDName())) {
      Log.d("Peripheral", "SysaNex pebBLE OK");
      return true;
    } else {
      return false;
    }
  }

  /**
   * Two peripherals are equal when they share a runtime class and their Bluetooth addresses match.
   * Repeated scans of one device therefore compare equal whatever their RSSI or distance, and two
   * null addresses also match. Being final, the method cannot be changed by a subclass.
   */
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o != null && this.getClass() == o.getClass()) {
      Peripheral that = (Peripheral) o;
      return Objects.equals(this.bdAddress, that.getBDAddress());
    } else {
      return false;
    }
  }

  /**
   * Derived from the address only, which keeps it consistent with equals; the address must be
   * non-null here.
   */
  public int hashCode() {
    return 31 + this.getBDAddress().hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field on one
   * side without the other shifts every later read.
   */
  protected void readFromParcel(Parcel in) {
    this.proximityUuid = in.readString();
    this.bdName = in.readString();
    this.bdAddress = in.readString();
    this.major = in.readInt();
    this.minor = in.readInt();
    this.measuredPower = in.readInt();
    this.rssi = in.readInt();
    // Codes 0, 1 and 2 mirror writeToParcel(). Any other code, such as -1, reads as Unknown.
    switch (in.readInt()) {
      case 0:
        this.proximity = Proximity.Immediate;
        break;
      case 1:
        this.proximity = Proximity.Near;
        break;
      case 2:
        this.proximity = Proximity.Far;
        break;
      default:
        this.proximity = Proximity.Unknown;
    }

    // The class loaders let the nested Parcelables be located and rebuilt through their CREATOR
    // fields.
    this.btDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
    this.scanRecord = in.createByteArray();
    this.broadcastTime = in.readLong();
    this.distance = in.readDouble();
    this.characteristics = in.readParcelable(Peripheral.Characteristics.class.getClassLoader());
    this.isIBeacon = in.readInt() == 1;
    this.modelNumber = in.readString();
    this.manufacturerName = in.readString();
    this.needAuthentication = in.readInt();
  }

  /**
   * Each field is written in the order readFromParcel expects, and flags is passed on to the
   * nested Parcelables.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.proximityUuid);
    dest.writeString(this.bdName);
    dest.writeString(this.bdAddress);
    dest.writeInt(this.major);
    dest.writeInt(this.minor);
    dest.writeInt(this.measuredPower);
    dest.writeInt(this.rssi);
    // Stays -1 when no case matches, and readFromParcel() reads it back as Unknown.
    byte proximityInt = -1;
    switch (this.proximity) {
      case Far:
        proximityInt = 2;
        break;
      case Near:
        proximityInt = 1;
        break;
      case Immediate:
        proximityInt = 0;
    }

    dest.writeInt(proximityInt);
    dest.writeParcelable(this.btDevice, flags);
    dest.writeByteArray(this.scanRecord);
    dest.writeLong(this.broadcastTime);
    dest.writeDouble(this.distance);
    dest.writeParcelable(this.characteristics, flags);
    // Booleans travel as 1 or 0, and readFromParcel treats only 1 as true.
    dest.writeInt(this.isIBeacon ? 1 : 0);
    dest.writeString(this.modelNumber);
    dest.writeString(this.manufacturerName);
    dest.writeInt(this.needAuthentication);
  }

  static {
    LOG_TAG = "Peripheral";
    // newArray only sizes an empty array; createFromParcel builds each instance.
    CREATOR =
        new Creator<Peripheral>() {
          public Peripheral createFromParcel(Parcel source) {
            return new Peripheral(source);
          }

          public Peripheral[] newArray(int size) {
            return new Peripheral[size];
          }
        };
  }

  /**
   * Holds settings and state read from a connected device rather than from its advertisement.
   * txPower is stored in one of two forms chosen by the device model. For a Nordic model it is the
   * raw transmit power; otherwise it is an index that TxPowerConverter maps to and from a power
   * value.
   */
  public static class Characteristics implements Parcelable {
    public static final Creator CREATOR =
        new Creator() {
          public Peripheral.Characteristics createFromParcel(Parcel source) {
            return new Peripheral.Characteristics(source);
          }

          public Peripheral.Characteristics[] newArray(int size) {
            return new Peripheral.Characteristics[size];
          }
        };
    private final String LOG_TAG = Peripheral.Characteristics.class.getSimpleName();

    private Integer batteryPercent;
    private Integer txPower;
    private Float advertisementIntervalTime;
    private String firmwareVersion;
    private String hardwareVersion;
    private String deviceModelNumber;
    private Time currentTime;
    private SleepTime sleepTime;
    private Integer ledMode;

    /**
     * Pulls every value from the two helpers at construction. isNordicModel selects how the
     * Bluetooth helper reads transmit power, advertising interval, current time and sleep time,
     * while the LED mode lookup is given the model string instead.
     */
    public Characteristics(
        BluetoothInfoHelper bluetoothInfoHelper,
        DeviceInfoHelper deviceInfoHelper,
        boolean isNordicModel,
        String model) {
      Log.d(this.LOG_TAG, "constructor() is called...");
      this.txPower = bluetoothInfoHelper.getTxPower(isNordicModel);
      this.batteryPercent = bluetoothInfoHelper.getBatteryPercent();
      this.advertisementIntervalTime = bluetoothInfoHelper.getAdvertisingIntervalInHz(isNordicModel);
      this.firmwareVersion = deviceInfoHelper.getFirmwareVersion();
      this.hardwareVersion = deviceInfoHelper.getHardwareVersion();
      this.deviceModelNumber = deviceInfoHelper.getDeviceModelNumber();
      this.currentTime = bluetoothInfoHelper.getCurrentTime(isNordicModel);
      this.sleepTime = bluetoothInfoHelper.getSleepTime(isNordicModel);
      this.ledMode = bluetoothInfoHelper.getLEDMode(model);
    }

    public Characteristics(Parcel source) {
      this.readFromParcel(source);
    }

    public String toString() {
      return "[txPower : "
          + this.txPower
          + ", advertisementIntervalTime : "
          + this.advertisementIntervalTime
          + ", firmwareVersion : "
          + this.firmwareVersion
          + ", hardwareVersion : "
          + this.hardwareVersion
          + ", deviceModelNumber : "
          + this.deviceModelNumber
          + ", currentTime : "
          + this.currentTime
          + ", sleepTime : "
          + this.sleepTime
          + ", led mode : "
          + this.ledMode
          + "]";
    }

    public Integer getBatteryPercent() {
      return this.batteryPercent;
    }

    /**
     * Chooses the form from the stored deviceModelNumber, not from the constructor's flag. A
     * Nordic model returns txPower unchanged. Any other model converts the stored index to a power
     * value, which needs txPower to be non-null.
     */
    public Integer getTxPower() {
      if (DeviceInfoHelper.isNordicModel(this.getDeviceModelNumber())) {
        return this.txPower;
      }
      return TxPowerConverter.convertIndexToTxPower(this.txPower.intValue());
    }

    /**
     * Mirrors getTxPower: for a non-Nordic model the power is converted to an index before it is
     * stored, so a later getTxPower converts it back.
     */
    public void setTxPower(int txPower) {
      if (DeviceInfoHelper.isNordicModel(this.getDeviceModelNumber())) {
        this.txPower = txPower;
      } else {
        this.txPower = Integer.valueOf(TxPowerConverter.convertTxPowerToIndex(txPower));
      }
    }

    /**
     * Stores the value as given, with no conversion, whatever the model. getTxPower still converts
     * it for a non-Nordic model.
     */
    public void setTxPowerIndex(int powerIndex) {
      this.txPower = Integer.valueOf(powerIndex);
    }

    public Float getAdvertisementIntervalTime() {
      return this.advertisementIntervalTime;
    }

    public void setAdvertisementIntervalTime(float advertisementIntervalTime) {
      this.advertisementIntervalTime = advertisementIntervalTime;
    }

    /**
     * Returns the firmware version read at construction or from a parcel.
     */
    public String getSoftwareVersion() {
      return this.firmwareVersion;
    }

    public String getHardwareVersion() {
      return this.hardwareVersion;
    }

    public String getDeviceModelNumber() {
      return this.deviceModelNumber;
    }

    public Time getCurrentTime() {
      return this.currentTime;
    }

    public void setCurrentTime(Time currentTime) {
      this.currentTime = currentTime;
    }

    public SleepTime getSleepTime() {
      return this.sleepTime;
    }

    public void setSleepTime(SleepTime sleepTime) {
      this.sleepTime = sleepTime;
    }

    /**
     * Unboxes ledMode, so it must have been set first.
     */
    public int getLedMode() {
      return this.ledMode.intValue();
    }

    public void setLedMode(int ledMode) {
      this.ledMode = Integer.valueOf(ledMode);
    }

    public int describeContents() {
      return 0;
    }

    /**
     * Reads in the same order as writeToParcel below. The boxed fields come back non-null after a
     * parcel round trip.
     */
    protected void readFromParcel(Parcel in) {
      this.batteryPercent = in.readInt();
      this.txPower = in.readInt();
      this.advertisementIntervalTime = in.readFloat();
      this.firmwareVersion = in.readString();
      this.hardwareVersion = in.readString();
      this.deviceModelNumber = in.readString();
      this.currentTime = in.readParcelable(Time.class.getClassLoader());
      this.sleepTime = in.readParcelable(SleepTime.class.getClassLoader());
      this.ledMode = in.readInt();
    }

    /**
     * Writes the boxed numbers as primitives, so batteryPercent, txPower,
     * advertisementIntervalTime and ledMode need values before parceling.
     */
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.batteryPercent.intValue());
      dest.writeInt(this.txPower.intValue());
      dest.writeFloat(this.advertisementIntervalTime.floatValue());
      dest.writeString(this.firmwareVersion);
      dest.writeString(this.hardwareVersion);
      dest.writeString(this.deviceModelNumber);
      dest.writeParcelable(this.currentTime, flags);
      dest.writeParcelable(this.sleepTime, flags);
      dest.writeInt(this.ledMode.intValue());
    }
  }
}
