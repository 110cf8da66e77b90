/*
 * An ArrayList holding the single value from HeaderMap.put; HeaderMap.add can still append to it.
 */
package com.evtenia.speed;

import java.util.ArrayList;

class SingleValueList extends ArrayList {
    final HeaderMap owner;
    final String value;

    SingleValueList(HeaderMap owner, String value) {
        this.owner = owner;
        this.value = value;
        this.add(this.value);
    }
}
