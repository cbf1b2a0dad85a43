/*
 * Empty class; the tests round-trip an instance without registering it.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

class ProtocolValue {
}
