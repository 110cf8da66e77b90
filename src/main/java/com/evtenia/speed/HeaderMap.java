/*
 * Maps each header name to a list of values. put replaces any existing list with a one-value list.
 * add appends to the existing list or starts a new one. toString renders one "name: v1, v2" line
 * per key.
 */
package com.evtenia.speed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HeaderMap {
    private Map entries = new HashMap();

    public void put(String key, String value) {
        List list=(List)entries.get(key);
        if (list!=null) {
            entries.remove(key);
        }
        this.entries.put(key, new SingleValueList(this, value));
    }

    /**
     * add on a key set by put appends to that SingleValueList, since both list types are
     * ArrayLists; e.g. put("A","1") then add("A","2") renders "A: 1, 2".
     */
    public void add(String key, String value) {
        List keyList = (List) this.entries.get(key);
        if(keyList != null) {
            keyList.add(value);
        } else {
            this.entries.put(key, new MultiValueList(this, value));
        }
    }

    public String toString() {
        StringBuilder ret = new StringBuilder();

        Map.Entry entry;
        // The loop's update step appends the newline after every entry, so the output ends with a
        // newline; key order follows HashMap iteration order, not insertion order.
        for(Iterator keyValue = this.entries.entrySet().iterator(); keyValue.hasNext(); ret.append("\n")) {
            entry = (Map.Entry)keyValue.next();
            ret.append(entry.getKey()).append(": ");

            Iterator values = ((List)entry.getValue()).iterator();
            while (values.hasNext()) {
                ret.append((String)values.next());
                if (values.hasNext()) {
                    ret.append(", ");
                }
            }
        }

        return ret.toString();
    }
}
