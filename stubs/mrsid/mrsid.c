/* Stand-in for the MrSID C-API library (lti_dsdk_cdll.dll) that MrSIDReader loads: exports the functions
   that LTIC_API declares over a plain raster file instead of MrSID data. The file: an ASCII header line
   "TVXRAW width height bands originX originY cellSizeX cellSizeY" (origin = world position of the top-left
   corner of the top-left pixel), then width*height*bands bytes, pixel-interleaved, rows top-down. Levels
   halve the size while both sides stay at least 32 pixels. Built as liblti_dsdk_cdll.so by ../build.sh. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { LT_STS_Success = 0, LT_STS_Failure = 1, LT_STS_BadParam = 3, LT_STS_NullPointer = 7,
       LT_STS_OutOfMemory = 8, LT_STS_Unimplemented = 9 };
enum { LTI_COLORSPACE_RGB = 1, LTI_COLORSPACE_GRAYSCALE = 4, LTI_COLORSPACE_MULTISPECTRAL = 10 };
enum { LTI_DATATYPE_UINT8 = 1 };

typedef struct {
    int width, height, bands, levels;
    double originX, originY, cellX, cellY;
    unsigned char *pixels;
} Image;

int ltic_getVersion(int *major, int *minor, int *revision, int *build, const char **buildDate) {
    *major = 1;
    *minor = 0;
    *revision = 0;
    *build = 0;
    *buildDate = __DATE__;
    return LT_STS_Success;
}

int ltic_openMrSIDImageFile(Image **result, const char *name) {
    FILE *in = fopen(name, "rb");
    Image *m;
    size_t size;

    if (!in) return LT_STS_Failure;
    if (!(m = calloc(1, sizeof(Image)))) {
        fclose(in);
        return LT_STS_OutOfMemory;
    }
    if (fscanf(in, "TVXRAW %d %d %d %lf %lf %lf %lf", &m->width, &m->height, &m->bands, &m->originX,
               &m->originY, &m->cellX, &m->cellY) != 7 || fgetc(in) != '\n'
            || m->width <= 0 || m->height <= 0 || m->bands <= 0 || m->bands > 255) {
        free(m);
        fclose(in);
        return LT_STS_Failure;
    }
    size = (size_t) m->width * m->height * m->bands;
    if (!(m->pixels = malloc(size)) || fread(m->pixels, 1, size, in) != size) {
        int status = m->pixels ? LT_STS_Failure : LT_STS_OutOfMemory;
        free(m->pixels);
        free(m);
        fclose(in);
        return status;
    }
    fclose(in);
    m->levels = 1;
    while ((m->width >> m->levels) >= 32 && (m->height >> m->levels) >= 32) m->levels++;
    *result = m;
    return LT_STS_Success;
}

/* The generation of a MrSID file; the stand-in's files are none. */
int ltic_getMrSIDGeneration(const char *name, int *major, int *minor) {
    return LT_STS_Unimplemented;
}

/* JPEG 2000 and NITF files are not read by the stand-in. */
int ltic_openJP2ImageFile(Image **result, const char *name) {
    return LT_STS_Unimplemented;
}

int ltic_openNITFImageFile(Image **result, const char *name) {
    return LT_STS_Unimplemented;
}

int ltic_closeImage(Image *m) {
    if (!m) return LT_STS_NullPointer;
    free(m->pixels);
    free(m);
    return LT_STS_Success;
}

int ltic_getWidth(Image *m) { return m->width; }
int ltic_getHeight(Image *m) { return m->height; }

int ltic_getDimsAtMag(Image *m, double mag, int *width, int *height) {
    if (mag <= 0) return LT_STS_BadParam;
    *width = (int) (m->width * mag);
    *height = (int) (m->height * mag);
    return LT_STS_Success;
}

int ltic_getColorSpace(Image *m) {
    return m->bands == 1 ? LTI_COLORSPACE_GRAYSCALE : m->bands == 3 ? LTI_COLORSPACE_RGB : LTI_COLORSPACE_MULTISPECTRAL;
}

short ltic_getNumBands(Image *m) { return (short) m->bands; }
int ltic_getDataType(Image *m) { return LTI_DATATYPE_UINT8; }
double ltic_getMinMagnification(Image *m) { return 1.0 / (1 << (m->levels - 1)); }
double ltic_getMaxMagnification(Image *m) { return 1.0; }

/* The stand-in's files carry no password. */
char ltic_isMrSIDLocked(Image *m) { return 0; }
int ltic_setMrSIDPassword(Image *m, const char *password) { return LT_STS_Success; }

/* MrSID places the origin at the centre of the top-left pixel. */
double ltic_getGeoXOrigin(Image *m) { return m->originX + m->cellX / 2; }
double ltic_getGeoYOrigin(Image *m) { return m->originY + m->cellY / 2; }
double ltic_getGeoXResolution(Image *m) { return m->cellX; }
double ltic_getGeoYResolution(Image *m) { return m->cellY; }
double ltic_getGeoXRotation(Image *m) { return 0; }
double ltic_getGeoYRotation(Image *m) { return 0; }

/* Decodes the region (x, y, w, h), in pixels of the image at magnification scale, into one w*h byte buffer
   per band; each output pixel is the mean of the source pixels it covers. */
int ltic_decode(Image *m, double x, double y, double w, double h, double scale, unsigned char **buffers) {
    int ix = (int) x, iy = (int) y, iw = (int) w, ih = (int) h, step, i, j, b, sx, sy;

    if (scale <= 0 || scale > 1) return LT_STS_BadParam;
    step = (int) (1 / scale + 0.5);
    if (ix < 0 || iy < 0 || iw <= 0 || ih <= 0 || (ix + iw) * step > m->width || (iy + ih) * step > m->height)
        return LT_STS_BadParam;
    for (b = 0; b < m->bands; b++) {
        if (!buffers[b]) return LT_STS_NullPointer;
        for (j = 0; j < ih; j++) {
            for (i = 0; i < iw; i++) {
                int sum = 0;
                for (sy = 0; sy < step; sy++) {
                    const unsigned char *row = m->pixels + ((size_t) ((iy + j) * step + sy) * m->width) * m->bands;
                    for (sx = 0; sx < step; sx++) sum += row[((size_t) (ix + i) * step + sx) * m->bands + b];
                }
                buffers[b][(size_t) j * iw + i] = (unsigned char) (sum / (step * step));
            }
        }
    }
    return LT_STS_Success;
}

/* The stand-in's files carry no metadata records. */
int ltic_getNumMetadataRecords(Image *m) { return 0; }

int ltic_getMetadataRecord(Image *m, int index, void *name, void *getName, int *count, void **data, void **ptr2) {
    return LT_STS_BadParam;
}
