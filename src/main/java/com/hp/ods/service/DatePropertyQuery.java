package com.hp.ods.service;

import java.util.Date;

/**
 * Query on a date property for the range [startDate, endDate); either bound may be null.
 */
public final class DatePropertyQuery extends PropertyQuery {
    
    private static final long serialVersionUID = 1L;
    private Date startDate;
    private Date endDate;
    
    /**
     * @param name date property name
     * @param startDate inclusive lower bound, or null
     * @param endDate exclusive upper bound, or null
     */
    public DatePropertyQuery(String name, Date startDate, Date endDate) {
        super(name);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

}
