package com.hp.ods.service;

/**
 * Query on a text property against one or more values; a value holding % or ? is matched with
 * like.
 */
public final class TextPropertyQuery extends PropertyQuery {
    
    private static final long serialVersionUID = 1L;
    private String[] values;
    
    /**
     * The array is copied on the way in and on the way out, so callers cannot change the stored
     * values afterwards.
     */
    public TextPropertyQuery(String name, String... values) {
        super(name);
        this.values = new String[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    public String[] getValues() {
        String[] retVal = new String[this.values.length];
        System.arraycopy(this.values, 0, retVal, 0, this.values.length);
        return retVal;
    }

}
