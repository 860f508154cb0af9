package com.hp.ods.service;

import java.io.Serializable;

/**
 * Base of the property filters passed to queryMetadata and queryDocIDs. Serializable because
 * arrays of it cross the remote interface.
 */
public abstract class PropertyQuery implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;

    /**
     * @param name property name
     */
    public PropertyQuery(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
