package com.beldario.appid0.data;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * Base class for map layers that also receive map input events.
 */
public abstract class BaseMapLayer extends Layer implements Map.InputListener {

    /**
     * Attaches the layer to the given map; subclasses also handle the map's input events.
     */
    public BaseMapLayer(Map map) {
        super(map);
    }

}
