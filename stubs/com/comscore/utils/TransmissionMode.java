/*
 * Stand-in for comScore's analytics SDK (not served by any registry): only the members
 * NjuComScore uses. It sends nothing anywhere.
 */
package com.comscore.utils;

public enum TransmissionMode {
    DEFAULT
}
