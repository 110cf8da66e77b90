/*
 * An ArrayList of header values, seeded with its first value; HeaderMap.add appends later values
 * to it.
 */
package com.evtenia.speed;

import java.util.ArrayList;

class MultiValueList extends ArrayList {
    final HeaderMap owner;
    final String value;

    MultiValueList(HeaderMap owner, String value) {
        this.owner = owner;
        this.value = value;
        this.add(this.value);
    }
}
