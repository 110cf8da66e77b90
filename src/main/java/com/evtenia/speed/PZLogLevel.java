package com.evtenia.speed;

/**
 * Log levels in increasing detail; PzLog compares them by declaration order.
 */
public enum PZLogLevel {
    pzlogINFO,
    pzlogDEBUG
}
