/*
 * Declares a file hash as a namespace string and a value string, tagged 1 and 2 in both attribute
 * schemes; namespacePattern matches 1 to 128 lowercase ASCII letters or digits.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.immutables.annotations.AttributeV1;
import com.torronix.enterprise.immutables.annotations.AttributeV2;

import java.util.regex.Pattern;

import org.immutables.value.Value;

@Value.Immutable
public interface FileHashDefinition {

    Pattern namespacePattern = Pattern.compile("[a-z0-9]{1,128}");

    @AttributeV1(tag = 1, initial = true)
    @AttributeV2(tag = 1)
    String namespace();

    @AttributeV1(tag = 2, initial = true)
    @AttributeV2(tag = 2)
    String value();

  }
