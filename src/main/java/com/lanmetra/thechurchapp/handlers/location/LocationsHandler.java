package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * The "locations" handler: a feed of locations, one row each.
 */
public class LocationsHandler extends TableHandler {

    public LocationsHandler() {
        type = HandlerType.Locations;
    }
}
