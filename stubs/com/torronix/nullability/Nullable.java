// Stand-in for the maker's nullability annotation library, which no registry serves.
package com.torronix.nullability;

public @interface Nullable {
}
