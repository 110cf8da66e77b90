/*
 * Names six end reasons; their declared order sets their ordinals.
 */
package com.evtenia.speed;

enum EndReason {
    kPZEnded,
    kPZTimedOut,
    kPZRemoved,
    kPZCanceled,
    kPZFailed,
    kPZAbandoned
}
