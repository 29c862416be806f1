package com.google.android.gms.bridge;

/**
 * The host a ServiceBridge is built for.
 */
class BridgeHost {
}
