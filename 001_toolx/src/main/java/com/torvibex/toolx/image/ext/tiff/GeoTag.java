package com.torvibex.toolx.image.ext.tiff;

/**
 * Geographic information on an image.
 */
final class GeoTag {
    
    /* Tag IDs */
    /** Index into the model type of geographic, projected, geocentric... tag. */
    public static final int GT_MODEL_TYPE = 1024;
    /** Index into the raster type to know if pixel is point or area (value 1/2 used). */
    public static final int GT_RASTER_TYPE = 1025;
    /** String describing geographic citation */
    public static final int GEOG_CITATION = 2049;
    /** Index into coordinate system type of projected CS or user defined. */
    public static final int PROJECTED_CS_TYPE = 3072;
    /** Tag-Id names. */
    public static final Object[][] TAG_NAMES = {
        {new Integer(GT_MODEL_TYPE), "GT_MODEL_TYPE"},
        {new Integer(GT_RASTER_TYPE), "GT_RASTER_TYPE"},
        {new Integer(GEOG_CITATION), "GEOG_CITATION"},
        {new Integer(PROJECTED_CS_TYPE), "PROJECTED_CS_TYPE"},
    };
    
    /* Model coordinates */
    /** The model is projected coordinate system. */
    public static final int MODEL_TYPE_PROJECTED = 1;
    /** The model is geographic coordinate system. */
    public static final int MODEL_TYPE_GEOGRAPHIC = 2;
    /** The model is geocentric coordinate system. */
    public static final int MODEL_TYPE_GEOCENTRIC = 3;
    
    /* Raster format */
    /** Raster pixel is area. */
    public static final int RASTER_PIXEL_IS_AREA = 1;
    /** Raster pixel is point. */
    public static final int RASTER_PIXEL_IS_POINT = 2;
    
    /** The identifier of this geo tag. */
    private int tagId;
    /** Where it comes from : tag, user tag, double, ascii. */
    private int location;
    /** The count to be read. */
    private int count;
    /** The value of the offset. */
    private int valueOffset;
    /** The full table. */
    private Object[] dataItems;
    
    /** Creates a new instance of GeoTag.
     * @param id The identifier.
     * @param loc The location.
     * @param count The count.
     * @param valueOffset The value associated to the offset.
     * @param dataItems The associated data items.
     */
    public GeoTag(int id, int loc, int count, int valueOffset, Object[] dataItems) {
        // dataItems is kept by reference, so later changes to that array show through getDataItem.
        this.tagId = id;
        this.location = loc;
        this.count = count;
        this.valueOffset = valueOffset;
        this.dataItems = dataItems;
    }

    /** Returns this tag identifier.
     * @return The identifier.
     */
    public final int getId() {
        return tagId;
    }
    
    /** Returns the count associated to this data tag.
     * @return The count.
     */
    public final int getCount() {
        return count;
    }
    
    /** Returns the associated data item for a given index.
     * @param index The index.
     * @return The data item.
     */
    public final Object getDataItem(int index) {
        // index must lie within dataItems; an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return dataItems[index];
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        // TAG_NAMES is searched linearly for a readable name; ids not listed fall through to the
        // UNKNOWN form below.
        for(int i=0; i<TAG_NAMES.length; ++i) {
            Integer id = (Integer)TAG_NAMES[i][0];
            if(id.intValue()==tagId)
                return "Geo tag : "+TAG_NAMES[i][1]+", location="+location
                +", count="+count+", value_offset="+valueOffset;
        }
        // Unknown ids are printed numerically with the same fields as known ones.
        return "Geo tag : UNKNOWN "+tagId+", location="+location
        +", count="+count+", value_offset="+valueOffset;
    }
    
}
