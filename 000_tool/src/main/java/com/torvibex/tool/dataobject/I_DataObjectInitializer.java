package com.torvibex.tool.dataobject;

/**
 * Fills a newly created data object with the property values of its source (stream, data key).
 */
public interface I_DataObjectInitializer {

    /** Sets every property value of the object that the source holds. */
    void setPropertyValues(I_DataObject object) throws Exception;
}
