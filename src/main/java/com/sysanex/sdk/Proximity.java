package com.sysanex.sdk;

/**
 * Rough distance class of a scanned beacon.
 */
public enum Proximity {
    Unknown, Immediate, Near, Far
}
