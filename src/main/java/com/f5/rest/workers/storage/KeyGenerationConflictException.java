/*
 * A checked exception for a key generation clash, whose message names the key and the generation.
 */
package com.f5.rest.workers.storage;

/**
 * Thrown when the given generation of a key is already stored or being written, or is older than
 * the key's deletion allows.
 */
public class KeyGenerationConflictException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyGenerationConflictException(String storageKey, long generation) {
        // Both values go into the message only; the exception keeps no fields for them.
        super(String.format("generation conflict: %s generation %s", storageKey, generation));
    }
}
