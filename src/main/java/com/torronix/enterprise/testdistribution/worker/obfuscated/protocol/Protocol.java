package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.util.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serialization protocol for messages of a given type.
 * <p>
 * Use the static factory methods to obtain a builder.
 *
 * @param <T> communication object type
 */
public abstract class Protocol<T> {

  /**
   * Always returns a Kryo-based builder.
   */
  public static <T, O extends OutputStream, I extends InputStream> ProtocolBuilder<T, I, O> newBuilder(Class<T> messageClass) {
    return new KryoProtocol.KryoProtocolBuilder<>(messageClass);
  }

  public static <T, O extends OutputStream, I extends InputStream> ProtocolBuilder<T, I, O> toBuilder(Protocol<T> protocol) {

    // Only V2 protocols can be rebuilt; the failure message shows the rejected protocol.
    Preconditions.checkArgument(protocol.version() == ProtocolVersion.V2, () -> protocol);


    return new KryoProtocol.KryoProtocolBuilder<>(protocol);
  }

  public abstract ProtocolVersion version();

  final Class<T> messageType;
  final Collection<SupportedType> supportedTypes;
  final boolean requireTags;

  protected Protocol(Class<T> messageClass, Collection<SupportedType> supportedTypes, boolean requireTags) {
    this.messageType = messageClass;
    this.supportedTypes = supportedTypes;
    this.requireTags = requireTags;
  }

  /**
   * Return a reader that can read objects of type T from the given `inputStream`.
   *
   * @param inputStream of communication
   * @return Reader that reads a single instance at a time
   */

  public abstract Reader<T> reader(InputStream inputStream);

  /**
   * @param outputStream stream to write to
   * @return Writer can write one message at a time (instance of T)
   */
  public abstract Writer<T> writer(OutputStream outputStream);

  /**
   * Obtain a single instance of type T from the given byte-array. This instance is supposed to
   * be the only object in the array and it will complain if that is not the case.
   *
   * @param bytes containing a single instance of T.
   * @return a single Message instance.
   */
  abstract public T fromBytes(byte[] bytes);

  /**
   * Encode the given message as a byte[], only the bytes necessary to encode the message will
   * be allocated (ie array.length() == number of bytes written)
   *
   * @param message message to encode
   * @return an array of bytes containing the resulting message.
   */
  abstract public byte[] toBytes(T message);


  /**
   * A class for reading messages of type T.
   *
   * @param <T> read type
   */
  public interface Reader<T> {
    /**
     * Read the next message of type T.
     */
    T read();
  }

  /**
   * A class for writing messages to a
   * byte {@link OutputStream}.
   */
  public interface Writer<T> {
    /**
     * Write the given message to the underlying {@link OutputStream}.
     */
    void write(T message);
  }

  public abstract static class AbstractProtocolBuilder<K, T> {


    /**
     * Insertion order is kept because it fixes the Kryo ids of untagged types. Peers must register
     * the same types in the same order.
     */
    final Map<K, SupportedType> supportedTypes = new LinkedHashMap<>();
    final Class<T> messageType;

    AbstractProtocolBuilder(
        Class<T> messageClass
    ) {
      this.messageType = messageClass;
    }

    public abstract Protocol<T> build();
  }


  public abstract static class ProtocolBuilder<T, I extends InputStream, O extends OutputStream> extends AbstractProtocolBuilder<Class<?>, T> {

    ProtocolBuilder(Class<T> messageClass) {
      super(messageClass);
    }

    ProtocolBuilder(Protocol<T> protocol) {
      this(protocol.messageType);
      // Copies types with their tags, keyed by class, in the original order.
      protocol.supportedTypes.forEach(st -> supportedTypes.put(st.type, st));
    }

    @SafeVarargs
    public final ProtocolBuilder<T, I, O> register(Class<? extends T> type, Class<? extends T>... types) {
      return registerAll(type, types);
    }


    public ProtocolBuilder<T, I, O> register(Class<? extends T> type) {
      return registerType(type);
    }

    /**
     * Takes Class<?>, so types outside T's bound can be registered.
     */
    public ProtocolBuilder<T, I, O> registerAll(Class<?> type, Class<?>... types) {
      registerType(type);
      Arrays.stream(types)
            .forEach(this::registerType);
      return this;
    }

    public ProtocolBuilder<T, I, O> registerType(Class<?> type) {
      // A repeated registration is ignored, keeping the earlier entry, its tag and its position.
      if (!supportedTypes.containsKey(type)) {
        supportedTypes.put(type, SupportedType.of(type));
      }
      return this;
    }
  }


  /**
   * A message type paired with a tag number; a tag of zero means the type is untagged.
   */
  static class SupportedType {

    final int tag;
    final Class<?> type;

    private SupportedType(int tag, Class<?> type) {
      this.tag = tag;
      this.type = type;
    }

    static SupportedType of(Class<?> type) {

      // Tag zero marks the type as untagged.
      return new SupportedType(0, type);
    }

    boolean isTagged() {
      // Zero or negative tags count as untagged.
      return tag > 0;
    }
  }
}
