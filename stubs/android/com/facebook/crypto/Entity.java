// Stand-in for Conceal's Entity: a name bound to encrypted data; Crypto uses its bytes as the cipher's associated data.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public final class Entity {

    private final byte[] bytes;

    private Entity(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Entity create(String name) {
        return new Entity(name.getBytes(StandardCharsets.UTF_8));
    }

    byte[] getBytes() {
        return bytes.clone();
    }
}
