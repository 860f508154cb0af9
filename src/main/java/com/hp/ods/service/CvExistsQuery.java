package com.hp.ods.service;

/**
 * Carries only the controlled vocabulary property name, with no values to match.
 */
public final class CvExistsQuery extends PropertyQuery {
    
    private static final long serialVersionUID = 1L;

    /**
     * Exists query on a controlled vocabulary property.
     * @param name CV property name
     */
    public CvExistsQuery(String name) {
        super(name);
    }

}
