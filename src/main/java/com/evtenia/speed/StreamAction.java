/*
 * Names three stream actions, with kPZUnknown at ordinal zero.
 */
package com.evtenia.speed;

enum StreamAction {
    kPZUnknown,
    kPZCloseStream,
    kPZDisconnect
}
