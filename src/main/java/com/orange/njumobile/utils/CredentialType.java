/*
 * Names the two credential kinds, a login and a password.
 */
package com.orange.njumobile.utils;

public enum CredentialType {
    LOGIN, PASSWORD
}
