/*
 * Serializes messages of one type with Kryo in the V2 format. Every read or write borrows a Kryo
 * from a per-protocol pool and returns it in a finally block. Each pooled Kryo is built by
 * createKryo: registration required, references off, fixed ids 20 to 38 for common JDK and
 * protocol types, then the protocol's supported types. Streams go through reader and writer, byte
 * arrays through fromBytes and toBytes, and fromBytes also requires the array to hold exactly one
 * message. Unmodifiable lists, sets and maps use nested serializers with a compact header when all
 * elements share one class.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.SerializerFactory;
import com.esotericsoftware.kryo.kryo5.io.ByteBufferOutput;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.util.Pool;
import com.torronix.enterprise.testdistribution.worker.obfuscated.util.Preconditions;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({"rawtypes", "unchecked"})
class KryoProtocol<T> extends BaseProtocol<T, Input, Output, ByteBufferOutput> {


  // Kryo instances are not thread-safe, so each call borrows one from this thread-safe pool. Idle
  // instances are held by soft references and may be dropped under memory pressure. Each new
  // instance comes from this protocol's createKryo, so it sees this instance's supportedTypes and
  // requireTags.
  private final Pool<Kryo> kryoPool = new Pool<Kryo>(true, true) {

    protected Kryo newKryo() {
      return KryoProtocol.this.createKryo();
    }

    @Override
    protected Kryo create() {
      return newKryo();
    }
  };


  static {
    // Runs once when this class is initialized; the system property is JVM-wide, so it reaches
    // every Kryo user in the process.
    System.setProperty("kryo.unsafe", "false");
  }

  KryoProtocol(Class<T> messageClass, Collection<Protocol.SupportedType> supportedTypes, boolean requireTags) {
    super(messageClass, supportedTypes, requireTags);
  }


  @Override
  public ProtocolVersion version() {
    // Protocol.toBuilder accepts only V2, so this value lets a KryoProtocol be copied into a new
    // builder.
    return ProtocolVersion.V2;
  }


  private Kryo createKryo() {
    Kryo kryo = new Kryo();
    // With registration required, writing or reading any class not registered here fails, so every
    // class inside a message must be a default or a supported type.
    kryo.setRegistrationRequired(true);
    // Without reference tracking, an object reached twice is written twice and read back as two
    // copies, and a cyclic object graph cannot be serialized.
    kryo.setReferences(false);
    if (requireTags) {
      SerializerFactory.TaggedFieldSerializerFactory taggedFieldSerializerFactory = new SerializerFactory.TaggedFieldSerializerFactory();
      // Data under a tag this side does not know, such as a field a peer has and this side lacks,
      // is read past and ignored instead of failing the read.
      taggedFieldSerializerFactory.getConfig().setReadUnknownTagData(true);
      kryo.setDefaultSerializer(taggedFieldSerializerFactory);
    }
    registerDefaults(kryo);
    // registerDefaults uses ids 20 to 38 and leaves 9 as the next free id; this check keeps the
    // next free id at or below 64, below the 64 + tag ids of tagged types.
    if (kryo.getNextRegistrationId() > 64) {
      throw new IllegalStateException("Too many types already registered");
    }
    // Tagged types get fixed ids above the built-in range
    supportedTypes.forEach(type -> {
      // A tagged type gets a fixed id, so tag 3 gives 67. An untagged type takes the next free id
      // in the order of supportedTypes: first 9 to 19, then from 39 on. Both ends must therefore
      // register untagged types in the same order.
      if (type.isTagged()) {
        kryo.register(type.type, 64 + type.tag);
      } else {
        kryo.register(type.type);// non-tagged case
      }
    });
    return kryo;
  }

  private static void registerDefaults(Kryo kryo) {
    // Kryo's built-in registrations must leave 9 as the next free id; if they take more, this
    // fails fast instead of shifting the ids of untagged types.
    Preconditions.checkState(kryo.getNextRegistrationId() == 9, () -> "Default Kryo registry changed!");
    {
      // These fixed ids are the wire contract for common types: both ends must use the same
      // numbers, so changing or reusing one breaks messages between peers.
      kryo.register(ArrayList.class, 20);
      kryo.register(LinkedHashSet.class, 21);
      kryo.register(LinkedHashMap.class, 22);

      // Unmodifiable wrapper classes are private JDK classes, so each serializer takes its class
      // from a wrapped empty collection; such wrappers are read back as unmodifiable collections.
      kryo.register(ListSerializer.unmodifiableListClass, new ListSerializer(), 23);
      kryo.register(SetSerializer.unmodifiableSetClass, new SetSerializer(), 24);
      kryo.register(MapSerializer.unmodifiableMapClass, new MapSerializer(), 25);

      kryo.register(Collections.EMPTY_LIST.getClass(), 26);
      kryo.register(Collections.EMPTY_SET.getClass(), 27);
      kryo.register(Collections.EMPTY_MAP.getClass(), 28);
      kryo.register(Collections.singletonList(null).getClass(), 29);
      kryo.register(Collections.singleton(null).getClass(), 30);
      kryo.register(Collections.singletonMap(null, null).getClass(), 31);


      kryo.register(byte[].class, 32);
      kryo.register(Duration.class, 33);

      kryo.register(UUID.class, new UuidSerializer(), 34);
      kryo.register(StackTraceElement.class, new StackTraceElementSerializer(), 35);

      kryo.register(ProtocolValue.class, 36);
      // ImmutableFileHash carries tag annotations on its fields, so with requireTags it is written
      // by the tagged-field serializer.
      kryo.register(ImmutableFileHash.class, 37);

      kryo.register(ProtocolVersion.class, 38);
    }
  }

  @Override
  public Reader<T> reader(InputStream stream) {
    // The Input reads ahead of what it has decoded, so the returned Reader must be the stream's
    // only consumer. Each read decodes one message and does not check for trailing data.
    Input input = new Input(stream);
    return () -> readObject(input);
  }


  @Override
  public Writer<T> writer(OutputStream stream) {
    // Flushes after every message, so each one reaches the stream at once.
    return writer(stream, true);
  }

  public Writer<T> writer(OutputStream stream, boolean autoFlush) {

    // With autoFlush false, bytes reach the stream only when the Output's buffer fills, since the
    // Writer interface exposes no flush.
    Output output = new Output(stream);
    return new Writer<T>() {
      @Override
      public void write(T object) {
        writeMessage(object, output);
        if (autoFlush) {
          output.flush();
        }
      }
    };
  }

  @Override
  public T fromBytes(byte[] bytes) {

    Input input = new Input(bytes);

    return readMessage(input);
  }

  @Override
  public byte[] toBytes(T message) {

    // Starts with a 4096-byte buffer; a maximum of -1 lets it grow without limit, and toBytes
    // copies just the written bytes.
    Output output = new Output(4096, -1);
    writeMessage(message, output);
    return output.toBytes();
  }


  protected T readMessage(Input input) {
    T message = readObject(input);

    // Bytes left after one complete message, such as a second message appended, fail here; up to
    // ten of them are shown.
    if (!input.end()) {
      throw new IllegalArgumentException("Did not consume the entire input! Read '" + message + "', remaining next bytes: " + describeRemaining(input));
    }
    return message;
  }


  private static int initialCapacity(int size, Input input) {
    // Size is negative in the compact form, and widening to long first keeps abs of
    // Integer.MIN_VALUE positive. The result is capped at the buffered bytes still unread, so a
    // corrupt size cannot force a huge allocation. Example: size -5 with 100 bytes left gives 5;
    // size 1000000 with 12 bytes left gives 12.
    long count = Math.abs((long) size);
    return (int) Math.min(count, Math.max(0, input.limit() - input.position()));
  }

  private static String describeRemaining(Input input) {
    try {
      // Shows at most ten leftover bytes; if available fails, the text is N/A.
      byte[] bytes = input.readBytes(Math.min(10, input.available()));
      return Arrays.toString(bytes);
    } catch (IOException e) {
      return "N/A";
    }
  }

  public T readObject(Input input) {
    // The Kryo goes back to the pool in finally, even when decoding or the cast fails.
    Kryo kryo = kryoPool.obtain();
    try {
      Object value = kryo.readClassAndObject(input);
      // A registered class other than the message type throws ClassCastException here; a null
      // message passes.
      return messageType.cast(value);

    } finally {
      kryoPool.free(kryo);
    }
  }


  public void writeMessage(T message, Output output) {
    Kryo kryo = kryoPool.obtain();
    try {

      // Writes the class id before the object so readClassAndObject can pick the class; nothing is
      // flushed here.
      kryo.writeClassAndObject(output, message);
    } finally {
      kryoPool.free(kryo);
    }
  }

  public static class KryoProtocolBuilder<T, I extends InputStream, O extends OutputStream> extends ProtocolBuilder<T, I, O> {
    private boolean requireTags;

    KryoProtocolBuilder(Class<T> messageClass) {
      super(messageClass);
    }

    KryoProtocolBuilder(Protocol<T> protocol) {
      super(protocol);
      // Only a copy from an existing protocol keeps its tag setting; a builder from a message
      // class starts with requireTags false.
      requireTags = protocol.requireTags;
    }

    public KryoProtocol<T> buildKryoProtocol() {
      // supportedTypes keeps registration order, and that order fixes the ids createKryo gives
      // untagged types.
      return new KryoProtocol<>(messageType, supportedTypes.values(), requireTags);
    }

    @Override
    public Protocol<T> build() {
      return buildKryoProtocol();
    }
  }

  private static class UuidSerializer extends Serializer {
    private UuidSerializer() {
      // Marked immutable, so Kryo.copy returns the same UUID instead of copying it.
      setImmutable(true);
    }

    public void writeUuid(Kryo kryo, Output output, UUID uuid) {
      output.writeLong(uuid.getMostSignificantBits());
      output.writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUuid(Kryo kryo, Input input, Class<? extends UUID> type) {
      // Java evaluates arguments left to right, so the first long read becomes the most
      // significant bits, matching writeUuid.
      return new UUID(input.readLong(), input.readLong());
    }

    @Override
    public Object read(Kryo kryo, Input input, Class aClass) {
      return readUuid(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
      writeUuid(kryo, output, (UUID) o);
    }
  }

  private static class StackTraceElementSerializer extends Serializer {
    private StackTraceElementSerializer() {
      setImmutable(true);
    }

    public void writeStackTraceElement(Kryo kryo, Output output, StackTraceElement o) {
      // Class loader and module getters are looked up reflectively, so on a runtime without them
      // these strings are written as null.
      output.writeString(invokeGetter(o, "getClassLoaderName"));

      output.writeString(invokeGetter(o, "getModuleName"));
      output.writeString(invokeGetter(o, "getModuleVersion"));
      output.writeString(o.getClassName());
      output.writeString(o.getMethodName());
      output.writeString(o.getFileName());
      // The positive-optimized varint still carries negative line numbers; they just take more
      // bytes.
      output.writeVarInt(o.getLineNumber(), true);
    }

    public StackTraceElement readStackTraceElement(Kryo kryo, Input input, Class<? extends StackTraceElement> type) {
      String classLoaderName = input.readString();
      String moduleName = input.readString();
      String moduleVersion = input.readString();
      String declaringClass = input.readString();
      String methodName = input.readString();
      String fileName = input.readString();
      int lineNumber = input.readVarInt(true);

      try {
        // Java 9 has an alternative constructor to handle module info
        Constructor<StackTraceElement> constructor = StackTraceElement.class.getDeclaredConstructor(String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            int.class);

        return constructor.newInstance(classLoaderName,
            moduleName,
            moduleVersion,
            declaringClass,
            methodName,
            fileName,
            lineNumber);

      } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
        return new StackTraceElement(declaringClass, methodName, fileName, lineNumber);
      }
    }

    @Nullable
    private static <T> T invokeGetter(Object o, String methodName) {
      try {

        // Any lookup or invocation failure yields null, and the getter itself may also return
        // null.
        return (T) o.getClass().getDeclaredMethod(methodName).invoke(o);


      } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
        // Getter not available on this runtime
        return null;
      }
    }

    @Override
    public Object read(Kryo kryo, Input input, Class aClass) {
      return readStackTraceElement(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
      writeStackTraceElement(kryo, output, (StackTraceElement) o);
    }
  }


  abstract static class CollectionSerializer<T extends Collection<Object>> extends Serializer {
    @Nullable
    static Class<?> uniqueElementType(Collection<Object> values) {
      if (values.size() < 2) {
        return null;
      }
      Object first = values.iterator().next();
      Class referenceClass = first == null ? null : first.getClass();
      return values.stream()
                   .skip(1)
                   .allMatch(o -> o != null && o.getClass() == referenceClass) ? referenceClass : null;
    }


    public void writeCollection(Kryo kryo, Output output, T values) {
      Class uniqueType = uniqueElementType(values);
      if (uniqueType == null) {
        // The plain form writes the size and then each element with its class. The compact form
        // writes the negated size, the shared class once, then each element without a class. For
        // three Strings that is -3, the String class, then three bare strings.
        output.writeInt(values.size(), false);
        values.forEach(value -> kryo.writeClassAndObject(output, value));
      } else {
        // All elements share one class: a negative size marks that the class is written once
        output.writeInt(-values.size(), false);
        kryo.writeClass(output, uniqueType);
        values.forEach(value -> kryo.writeObject(output, value));
      }
    }

    public T readCollection(Kryo kryo, Input input, Class<? extends T> type) {
      int size = input.readInt(false);

      T values = createCollection(initialCapacity(size, input));

      if (size >= 0) {
        for (int i = 0; i < size; i++) {
          Object value = kryo.readClassAndObject(input);
          values.add(value);
        }
      } else {
        // A negative size means the compact form: read the shared class once, then loop -size
        // times.
        Class uniqueType = kryo.readClass(input).getType();
        for (int i = 0; i > size; i--) {
          Object value = kryo.readObject(input, uniqueType);
          values.add(value);
        }
      }
      // Every result is unmodifiable, whatever collection class was written.
      return unmodifiable(values);
    }


    abstract T unmodifiable(T values);

    abstract T createCollection(int size);

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
      return readCollection(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object values) {
      writeCollection(kryo, output, (T) values);
    }
  }

  private static class ListSerializer extends CollectionSerializer {
    public static final Class<?> unmodifiableListClass = Collections.unmodifiableList(Collections.emptyList()).getClass();

    private ListSerializer() {
      setImmutable(true);
    }

    List<Object> newList(int size) {
      return new ArrayList<>(size);
    }

    List<Object> unmodifiableList(List<Object> values) {
      return Collections.unmodifiableList(values);
    }

    @Override
    Collection unmodifiable(Collection t) {
      return unmodifiableList((List) t);
    }

    @Override
    Collection createCollection(int size) {
      return newList(size);
    }
  }

  private static class SetSerializer extends CollectionSerializer {
    public static final Class<?> unmodifiableSetClass = Collections.unmodifiableSet(Collections.emptySet()).getClass();

    private SetSerializer() {
      setImmutable(true);
    }

    Set<Object> newSet(int size) {
      // LinkedHashSet keeps the written order; elements that are equal after reading collapse into
      // one.
      return new LinkedHashSet<>(size);
    }

    Set<Object> unmodifiableSet(Set<Object> values) {
      return Collections.unmodifiableSet(values);
    }

    @Override
    Collection unmodifiable(Collection t) {
      return unmodifiableSet((Set) t);
    }

    @Override
    Collection createCollection(int size) {
      return newSet(size);
    }
  }

  private static class MapSerializer extends Serializer {
    public static final Class<?> unmodifiableMapClass = Collections.unmodifiableMap(Collections.emptyMap()).getClass();

    private MapSerializer() {
      setImmutable(true);
    }

    public void writeMap(Kryo kryo, Output output, Map<Object, Object> values) {
      Class uniqueKeyType = CollectionSerializer.uniqueElementType(values.keySet());
      // The value class is checked only when keys share one class, so the compact form needs
      // uniform keys, uniform values and at least two entries.
      Class uniqueValueType = uniqueKeyType == null ? null : CollectionSerializer.uniqueElementType(values.values());
      if (uniqueValueType == null) {

        output.writeInt(values.size(), false);
        values.forEach((key, value) -> {
          kryo.writeClassAndObject(output, key);
          kryo.writeClassAndObject(output, value);
        });
      } else { // Keys and values each share one class: both classes are written once


        output.writeInt(-values.size(), false);
        kryo.writeClass(output, uniqueKeyType);
        kryo.writeClass(output, uniqueValueType);
        values.forEach((key, value) -> {
          kryo.writeObject(output, key);
          kryo.writeObject(output, value);
        });
      }
    }

    public Map<Object, Object> readMap(Kryo kryo, Input input, Class<? extends Map<Object, Object>> type) {
      int size = input.readInt(false);

      Map<Object, Object> values = new LinkedHashMap<>(initialCapacity(size, input));

      if (size >= 0) {
        for (int i = 0; i < size; i++) {
          Object key = kryo.readClassAndObject(input);
          Object value = kryo.readClassAndObject(input);
          // A key that repeats after reading keeps its first position but takes the later value.
          values.put(key, value);
        }
      } else {
        Class uniqueKeyType = kryo.readClass(input).getType();
        Class uniqueValueType = kryo.readClass(input).getType();
        for (int i = 0; i > size; i--) {
          Object key = kryo.readObject(input, uniqueKeyType);
          Object value = kryo.readObject(input, uniqueValueType);
          values.put(key, value);
        }
      }
      // Maps come back unmodifiable, in the order their entries were written.
      return Collections.unmodifiableMap(values);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
      return readMap(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object values) {
      writeMap(kryo, output, (Map<Object, Object>) values);
    }
  }
}
