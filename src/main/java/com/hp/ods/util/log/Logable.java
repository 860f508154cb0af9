package com.hp.ods.util.log;

/**
 * This interface is for any parameter or result object passed to the service
 * layer or returned from the service layer It is used for formating a string
 * for the log files.
 */
public interface Logable
{
    /**
     * This method flattens the structure of an object and tells the caller how to separate elements
     * @param delimiter the separator to put between elements, e.g. |
     * @return Key Values pairs that are delimited
     */
    public String toLogValues(String delimiter);

}
