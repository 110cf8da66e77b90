/*
 * Two request states: READY on creation and COMPLETE after markComplete.
 */
package com.evtenia.speed;

enum RequestState {
    READY,
    COMPLETE
}
