/*
 * Adds stream type parameters to Protocol and passes the message class, supported types and tag
 * flag straight through; KryoProtocol binds them to Kryo's Input and Output.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

abstract class BaseProtocol<T, I extends InputStream, O extends OutputStream, O2 extends OutputStream> extends Protocol<T> {

  BaseProtocol(
      Class<T> messageClass,
      Collection<SupportedType> supportedTypes,
      boolean requireTags
  ) {
    super(messageClass, supportedTypes, requireTags);
  }
}
