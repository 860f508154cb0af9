/*
 * Holds a property name, passed to PropertyQuery, and the integer values of a controlled
 * vocabulary query; the values array is copied on the way in and on the way out, so no caller
 * shares it with this object.
 */
package com.hp.ods.service;

public final class CvPropertyQuery extends PropertyQuery {
    
    private static final long serialVersionUID = 1L;
    private Integer[] values;
    
    public CvPropertyQuery(String name, Integer[] values) {
        super(name);
        
        // A null array stays null rather than becoming empty, and getValues then returns null too.
        if (values == null) {
            this.values = null;
        } else {
            this.values = new Integer[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }
    }

    /**
     * Wraps one value in a one-element array; a null value gives an array holding null, not a null
     * array.
     */
    public CvPropertyQuery(String name, Integer value) {
        super(name);
        this.values = new Integer[1];
        this.values[0] = value;
    }
    
    public Integer[] getValues() {
        if (this.values == null) {
            return null;
        } else {
            Integer[] retVal = new Integer[this.values.length];
            System.arraycopy(this.values, 0, retVal, 0, this.values.length);
            return retVal;
        }
    }
    
    public void setValues(Integer[] values) {
        if (values == null) {
            this.values = null;
        } else {
            this.values = new Integer[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }        
    }
    
    public void setValue(Integer value) {
        this.values = new Integer[1];
        this.values[0] = value;
    }

}
