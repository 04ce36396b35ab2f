/*
 * Empty final class in this package, with no fields or methods.
 */
package com.seldatix.certuniv.attend;

public final class CertCheckService$$ExternalSyntheticApiModelOutline0 {
}
