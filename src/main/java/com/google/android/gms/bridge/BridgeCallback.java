package com.google.android.gms.bridge;

/**
 * The callback side of a bridge; ServiceBridge implements it.
 */
interface BridgeCallback {
}
