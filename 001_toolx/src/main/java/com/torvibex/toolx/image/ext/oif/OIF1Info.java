package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;

/**
 * Header of a version 1 file: image type, sample and color models, size and color table.
 */
final class OIF1Info {

    final int type;
    final ImageSampleModel sampleModel;
    final ImageColorModel colorModel;
    final int width;
    final int height;
    final int[] colorTable;

    OIF1Info(int type,ImageSampleModel sampleModel,ImageColorModel colorModel,int width,int height,int[] colorTable) {
        this.type = type;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
        this.width = width;
        this.height = height;
        this.colorTable = colorTable;
    }
}
