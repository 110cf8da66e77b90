/*
 * Names five error kinds, with kPZUnknown at ordinal zero.
 */
package com.evtenia.speed;

enum ErrorKind {
    kPZUnknown,
    kPZErrorConnect,
    kPZErrorStatusCode,
    kPZErrorInputStream,
    kPZErrorInputStreamProgress
}
