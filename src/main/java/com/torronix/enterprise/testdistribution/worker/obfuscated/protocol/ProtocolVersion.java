/*
 * Protocol versions; KryoProtocol reports V2, the only one toBuilder accepts.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

public enum ProtocolVersion {

  V1,
  V2;
}
