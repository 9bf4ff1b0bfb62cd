/*
 * Two constants telling a writing operation apart from a reading one.
 */
package com.orange.njumobile.utils;

public enum CryptoOperationType {
    WRITING, READING
}
