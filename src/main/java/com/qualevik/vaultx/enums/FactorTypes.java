package com.qualevik.vaultx.enums;

/**
 * Enumeration containing Factor Types
 */
public enum FactorTypes {
    /**
     * Reordering these constants changes their ordinal() values, so add new types after
     * COLLECTION.
     */
    TEXT,
    KEYPAD,
    COLLECTION
}
