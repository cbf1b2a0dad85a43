/*
 * Builds a protocol whose base type and only registered class are both Greeting, writes one
 * message per argument into an in-memory buffer, then reads them back in order from a copy of its
 * bytes.
 */
package com.torronix.example;

import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Writes one message for each argument to a stream, then reads them back and prints them.
 */
public class ProtocolExample {

  static class Greeting {
    private String text;

    private Greeting() {
    }

    Greeting(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return "Greeting{text=" + text + "}";
    }
  }

  public static void main(String[] args) {
    Protocol<Greeting> protocol = Protocol.newBuilder(Greeting.class)
                                          .register(Greeting.class)
                                          .build();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Protocol.Writer<Greeting> writer = protocol.writer(out);
    for (String arg : args) {
      writer.write(new Greeting(arg));
    }

    Protocol.Reader<Greeting> reader = protocol.reader(new ByteArrayInputStream(out.toByteArray()));
    // The bytes carry no message count, so the loop is bounded by the number of arguments written.
    for (int i = 0; i < args.length; i++) {
      System.out.println(reader.read());
    }
  }
}
