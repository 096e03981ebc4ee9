/*
 * Roles a vault user can hold: the primary user or a delegate.
 */
package com.qualevik.vaultx.api.businessobjects;

public enum VaultUserRole {
PRIMARY_USER,  DELEGATE
}
