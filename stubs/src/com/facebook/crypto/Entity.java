package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

/** Stand-in for Conceal's Entity (see Crypto): the name whose bytes are authenticated with the data. */
public class Entity {
    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    public byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_16);
    }
}
