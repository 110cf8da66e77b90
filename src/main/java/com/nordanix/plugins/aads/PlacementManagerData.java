package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.util.Func1;

/**
 * A placement manager with the mapper that turns a game's placement name into the id it knows.
 */
public class PlacementManagerData {
    public final IPlacementManager manager;
    public final Func1<String, String> mapper;

    public PlacementManagerData(IPlacementManager manager, Func1<String, String> mapper) {
        this.manager = manager;
        this.mapper = mapper;
    }
}
