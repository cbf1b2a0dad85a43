package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.esotericsoftware.kryo.kryo5.serializers.TaggedFieldSerializer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link FileHashDefinition}.
 */
@ParametersAreNonnullByDefault
@Generated(from = "FileHash", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableFileHash implements FileHashDefinition {
  @TaggedFieldSerializer.Tag(1)
  @com.esotericsoftware.kryo.serializers.TaggedFieldSerializer.Tag(value = 1, annexed = false)
  private final String namespace;
  @TaggedFieldSerializer.Tag(2)
  @com.esotericsoftware.kryo.serializers.TaggedFieldSerializer.Tag(value = 2, annexed = false)
  private final String value;

  private ImmutableFileHash() {
    this.namespace = null;
    this.value = null;
  }

  /**
   * @return The value of the {@code namespace} attribute
   */
  @Override
  public String namespace() {
    return namespace;
  }

  /**
   * @return The value of the {@code value} attribute
   */
  @Override
  public String value() {
    return value;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableFileHash} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableFileHash
        && isEqualTo((ImmutableFileHash) another);
  }

  /**
   * Compares equality with another {@code ImmutableFileHash} using all attributes.
   * @param another The other instance to compare to
   * @return {@code true} if this and other are equal
   */
  private boolean isEqualTo(ImmutableFileHash another) {
    return namespace.equals(another.namespace)
        && value.equals(another.value);
  }

  /**
   * Computes hash code from all attributes of {@code ImmutableFileHash}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + namespace.hashCode();
    h += (h << 5) + value.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code FileHash} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "FileHash{"
        + "namespace=" + namespace
        + ", value=" + value
        + "}";
  }

}
