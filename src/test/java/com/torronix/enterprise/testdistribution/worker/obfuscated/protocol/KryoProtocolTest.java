/*
 * Exercises the Kryo-backed protocol through its builder: byte round trips, stream writers and
 * readers, extending a built protocol, built-in value types, a hand-encoded peer layout and tagged
 * fields. Most tests share one protocol that registers only Ping and Note, so other messages sent
 * through it are expected to be refused.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.serializers.TaggedFieldSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class KryoProtocolTest {

  interface Message {
  }

  record Ping(int id) implements Message {
  }

  record Note(String text) implements Message {
  }

  record Payload(List<Object> values, byte[] bytes, ProtocolValue marker) implements Message {
  }

  static class Tagged implements Message {
    @TaggedFieldSerializer.Tag(1)
    String kept;
    @TaggedFieldSerializer.Tag(2)
    String newer;
    String untagged;
  }

  /**
   * Stands for an older reader that knows only tag 1 of Tagged.
   */
  static class OlderTagged implements Message {
    @TaggedFieldSerializer.Tag(1)
    String kept;
  }

  private final Protocol<Message> protocol = Protocol.newBuilder(Message.class).register(Ping.class, Note.class).build();

  @Test
  void roundTripsOneMessageAsBytes() {
    assertEquals(ProtocolVersion.V2, protocol.version());
    assertEquals(new Note("hi"), protocol.fromBytes(protocol.toBytes(new Note("hi"))));
  }

  @Test
  void refusesLeftoverBytesAndUnregisteredClasses() {
    byte[] bytes = protocol.toBytes(new Ping(1));
    // Arrays.copyOf pads with two zero bytes, which the reader must report rather than ignore; the
    // message shows the decoded value and the leftover bytes.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> protocol.fromBytes(Arrays.copyOf(bytes, bytes.length + 2)));
    assertEquals("Did not consume the entire input! Read 'Ping[id=1]', remaining next bytes: [0, 0]", e.getMessage());

    // Payload is not registered with this protocol, so writing it is expected to fail.
    assertThrows(IllegalArgumentException.class, () -> protocol.toBytes(new Payload(List.of(), null, null)));
  }

  @Test
  void writesAndReadsAStreamInOrder() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Protocol.Writer<Message> writer = protocol.writer(out);
    writer.write(new Ping(1));
    writer.write(new Note("two"));

    // The default writer needs no flush or close here: the bytes are already in the buffer when it
    // is copied.
    Protocol.Reader<Message> reader = protocol.reader(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(new Ping(1), reader.read());
    assertEquals(new Note("two"), reader.read());

    ByteArrayOutputStream unflushed = new ByteArrayOutputStream();
    ((KryoProtocol<Message>) protocol).writer(unflushed, false).write(new Ping(1));
    assertEquals(0, unflushed.size());
  }

  @Test
  void extendsAProtocolThatStillReadsWhatItWrote() {
    Protocol<Message> first = Protocol.newBuilder(Message.class).register(Ping.class).build();
    Protocol<Message> extended = Protocol.toBuilder(first).register(Note.class).build();
    // Bytes written by the first protocol still decode after extension, so registering Note must
    // leave Ping's encoding unchanged.
    assertEquals(new Ping(1), extended.fromBytes(first.toBytes(new Ping(1))));
    assertEquals(new Note("n"), extended.fromBytes(extended.toBytes(new Note("n"))));

    // Anonymous subclass that only reports V1, to show that toBuilder refuses protocols of that
    // version.
    Protocol<Message> v1 = new KryoProtocol<>(Message.class, List.of(), false) {
      @Override
      public ProtocolVersion version() {
        return ProtocolVersion.V1;
      }
    };
    assertThrows(IllegalArgumentException.class, () -> Protocol.toBuilder(v1));
  }

  @Test
  void roundTripsBuiltInValues() {
    Map<Object, Object> mixedMap = new LinkedHashMap<>(Map.of("a", 1));
    mixedMap.put(2, "b");
    // Map.of rejects null values, so the null entry is put afterwards; the mixed map likewise gets
    // an Integer key beside a String key.
    Map<Object, Object> nullValueMap = new LinkedHashMap<>(Map.of("a", 1));
    nullValueMap.put("b", null);
    List<Object> values = Collections.unmodifiableList(Arrays.asList(
        new ArrayList<>(List.of(1, "a")), new LinkedHashSet<>(List.of(1)), new LinkedHashMap<>(Map.of("k", 1)),
        Collections.unmodifiableList(Arrays.asList("a", "b")),
        Collections.unmodifiableSet(new LinkedHashSet<>(List.of(1, 2))),
        Collections.unmodifiableMap(new LinkedHashMap<>(Map.of("a", 1, "b", 2))),
        Collections.unmodifiableMap(mixedMap),
        Collections.emptyList(), Collections.emptySet(), Collections.emptyMap(),
        Collections.singletonList("x"), Collections.singleton("x"), Collections.singletonMap("k", "v"),
        Duration.ofMillis(1500), UUID.randomUUID(), ProtocolVersion.V1,
        new StackTraceElement("app", "java.base", "17", "Foo", "bar", "Foo.java", 3),
        Collections.unmodifiableList(Arrays.asList(null, "a", null)), Collections.unmodifiableMap(nullValueMap)));
    // Only Payload is registered, so every value inside it must be covered by the protocol's
    // built-in support.
    Protocol<Message> builtIns = Protocol.newBuilder(Message.class).register(Payload.class).build();

    Payload read = (Payload) builtIns.fromBytes(builtIns.toBytes(new Payload(values, new byte[] {1, 2}, new ProtocolValue())));
    assertEquals(values, read.values());
    assertArrayEquals(new byte[] {1, 2}, read.bytes());
    assertInstanceOf(ProtocolValue.class, read.marker());
    // Unmodifiable wrappers come back unmodifiable: the outer list, index 4 (the set) and index 6
    // (the map with mixed keys).
    assertThrows(UnsupportedOperationException.class, () -> read.values().add(1));
    assertThrows(UnsupportedOperationException.class, () -> ((Set<Object>) read.values().get(4)).add(3));
    assertThrows(UnsupportedOperationException.class, () -> ((Map<Object, Object>) read.values().get(6)).clear());
  }

  @Test
  void decodesAFileHashInThePeersLayout() {
    // Builds the peer's bytes by hand: a positive-optimized varint class id followed by the
    // namespace and value strings.
    Output output = new Output(64);
    output.writeVarInt(37 + 2, true); // Kryo writes a registered class id plus two
    output.writeString("sha256");
    output.writeString("abc");
    // No types are registered, yet FileHashDefinition decodes, so the builder must already know
    // that class id.
    Protocol<FileHashDefinition> hashes = Protocol.newBuilder(FileHashDefinition.class).build();

    FileHashDefinition hash = hashes.fromBytes(output.toBytes());
    assertEquals("sha256", hash.namespace());
    assertEquals("abc", hash.value());
    assertEquals(hash, hashes.fromBytes(hashes.toBytes(hash)));
  }

  @Test
  void tagsDecideWhatIsWrittenAndUnknownTagsAreSkipped() {
    // Each protocol registers a single type, and the test relies on bytes written for Tagged
    // decoding as OlderTagged in the older one.
    Protocol<Message> writing = Protocol.toBuilder(
        new KryoProtocol<>(Message.class, List.of(Protocol.SupportedType.of(Tagged.class)), true)).build();
    Protocol<Message> older = new KryoProtocol<>(Message.class, List.of(Protocol.SupportedType.of(OlderTagged.class)), true);
    Tagged message = new Tagged();
    message.kept = "kept";
    message.newer = "newer";
    message.untagged = "untagged";
    byte[] bytes = writing.toBytes(message);

    Tagged read = (Tagged) writing.fromBytes(bytes);
    assertEquals("newer", read.newer);
    // The untagged field is left out of the bytes, so it reads back null.
    assertNull(read.untagged);
    // The older reader skips tag 2, which it does not know, and still fills tag 1.
    assertEquals("kept", ((OlderTagged) older.fromBytes(bytes)).kept);
  }
}
