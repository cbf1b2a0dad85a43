// Stand-in for the maker's immutables annotation library, which no registry serves.
package com.torronix.enterprise.immutables.annotations;

public @interface AttributeV2 {

  int tag();
}
