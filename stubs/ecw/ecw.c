/* Stand-in for the ECW C-API library (NCSEcw.dll) that ECWReader loads: exports the functions that
   LibNCSECWClient declares, with the same structures, over a plain raster file instead of ECW data.
   The file: an ASCII header line "TVXRAW width height bands originX originY cellSizeX cellSizeY"
   (origin = world position of the top-left corner of the top-left pixel), then width*height*bands
   bytes, pixel-interleaved, rows top-down. Built as libNCSEcw.so by ../build.sh. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

enum { NCS_SUCCESS = 0, NCS_FILE_OPEN_FAILED = 2, NCS_COULDNT_ALLOC_MEMORY = 46, NCS_INVALID_PARAMETER = 47,
       NCS_REGION_OUTSIDE_FILE = 56, NCS_FILE_INVALID = 87 };
enum { NCS_READ_OK = 0, NCS_READ_FAILED = 1 };
enum { NCSCFG_CACHE_MAXMEM = 2, NCSCFG_CACHE_MAXOPEN = 3 };

/* LibNCSFileInfo */
typedef struct {
    unsigned int nSizeX, nSizeY;
    unsigned short nBands, nCompressionRate;
    int eCellSizeUnits;
    double fCellIncrementX, fCellIncrementY, fOriginX, fOriginY;
    char *szDatum, *szProjection;
    double fCWRotationDegrees;
    int eColorSpace, eCellType;
    void *pBands;
    unsigned char nFormatVersion, nCellBitDepth;
    char *sCompressionDate;
    float fActualCompressionRate;
    void *pFileMetaData;
} NCSFileViewFileInfo;

/* LibNCSSetViewInfo */
typedef struct {
    void *pClientData;
    unsigned int nBands;
    unsigned int *pBandList;
    unsigned int nTopX, nLeftY, nBottomX, nRightY, nSizeX, nSizeY;
    unsigned int nBlocksInView, nBlocksAvailable, nBlocksAvailableAtSetView, nMissedBlocksDuringRead;
    double fTopX, fLeftY, fBottomX, fRightY;
} NCSFileViewSetInfo;

typedef struct {
    NCSFileViewFileInfo info;
    NCSFileViewSetInfo view;
    unsigned int bands[3];
    unsigned int line;
    unsigned char *pixels;
} NCSFileView;

static int config[4] = {0, 0, 64 * 1024 * 1024, 100};

void NCSGetLibVersion(int *major, int *minor) {
    *major = 1;
    *minor = 0;
}

int NCSOpenFileViewA(const char *name, NCSFileView **result, void *refreshCallback) {
    FILE *in = fopen(name, "rb");
    NCSFileView *v;
    int w, h, b;
    double ox, oy, dx, dy;
    size_t size;

    if (!in) return NCS_FILE_OPEN_FAILED;
    if (fscanf(in, "TVXRAW %d %d %d %lf %lf %lf %lf", &w, &h, &b, &ox, &oy, &dx, &dy) != 7 || fgetc(in) != '\n'
            || w <= 0 || h <= 0 || b <= 0 || b > 255) {
        fclose(in);
        return NCS_FILE_INVALID;
    }
    size = (size_t) w * h * b;
    if (!(v = calloc(1, sizeof(NCSFileView))) || !(v->pixels = malloc(size))) {
        free(v);
        fclose(in);
        return NCS_COULDNT_ALLOC_MEMORY;
    }
    if (fread(v->pixels, 1, size, in) != size) {
        free(v->pixels);
        free(v);
        fclose(in);
        return NCS_FILE_INVALID;
    }
    fclose(in);
    v->info.nSizeX = w;
    v->info.nSizeY = h;
    v->info.nBands = b;
    v->info.nCompressionRate = 1;
    v->info.fCellIncrementX = dx;
    v->info.fCellIncrementY = dy;
    v->info.fOriginX = ox;
    v->info.fOriginY = oy;
    v->info.szDatum = "RAW";
    v->info.szProjection = "RAW";
    v->info.nCellBitDepth = 8;
    v->info.fActualCompressionRate = 1;
    *result = v;
    return NCS_SUCCESS;
}

int NCSOpenFileViewW(const wchar_t *name, NCSFileView **result, void *refreshCallback) {
    char path[4096];

    if (wcstombs(path, name, sizeof(path)) >= sizeof(path)) return NCS_INVALID_PARAMETER;
    return NCSOpenFileViewA(path, result, refreshCallback);
}

int NCSCloseFileView(NCSFileView *v) {
    free(v->pixels);
    free(v);
    return NCS_SUCCESS;
}

int NCSGetViewFileInfo(NCSFileView *v, NCSFileViewFileInfo **info) {
    *info = &v->info;
    return NCS_SUCCESS;
}

int NCSGetViewInfo(NCSFileView *v, NCSFileViewSetInfo **info) {
    *info = &v->view;
    return NCS_SUCCESS;
}

/* Sets the window (corners inclusive) read by the following lines, resampled to sizeX x sizeY; lines are
   read as RGB from the first three listed bands, or as gray from a single one. */
int NCSSetFileView(NCSFileView *v, int nBands, unsigned int *bandList, int topX, int leftY, int bottomX,
                   int rightY, int sizeX, int sizeY) {
    int i;

    if (nBands <= 0 || sizeX <= 0 || sizeY <= 0) return NCS_INVALID_PARAMETER;
    if (topX < 0 || leftY < 0 || bottomX < topX || rightY < leftY
            || bottomX >= (int) v->info.nSizeX || rightY >= (int) v->info.nSizeY) return NCS_REGION_OUTSIDE_FILE;
    for (i = 0; i < nBands; i++) {
        if (bandList[i] >= v->info.nBands) return NCS_INVALID_PARAMETER;
        if (i < 3) v->bands[i] = bandList[i];
    }
    for (; i < 3; i++) v->bands[i] = v->bands[0];
    v->view.nBands = nBands;
    v->view.pBandList = v->bands;
    v->view.nTopX = topX;
    v->view.nLeftY = leftY;
    v->view.nBottomX = bottomX;
    v->view.nRightY = rightY;
    v->view.nSizeX = sizeX;
    v->view.nSizeY = sizeY;
    v->view.nBlocksInView = v->view.nBlocksAvailable = v->view.nBlocksAvailableAtSetView = 1;
    v->view.fTopX = topX;
    v->view.fLeftY = leftY;
    v->view.fBottomX = bottomX;
    v->view.fRightY = rightY;
    v->line = 0;
    return NCS_SUCCESS;
}

/* The next line of the view, nearest neighbour: output pixel i takes the source pixel under its centre. */
int NCSReadViewLineRGB(NCSFileView *v, unsigned char *rgb) {
    NCSFileViewSetInfo *s = &v->view;
    unsigned int w = s->nBottomX - s->nTopX + 1, h = s->nRightY - s->nLeftY + 1, i, c, x, y;
    unsigned char *row;

    if (s->nSizeX == 0 || v->line >= s->nSizeY) return NCS_READ_FAILED;
    y = s->nLeftY + (unsigned int) ((v->line + 0.5) * h / s->nSizeY);
    row = v->pixels + (size_t) y * v->info.nSizeX * v->info.nBands;
    for (i = 0; i < s->nSizeX; i++) {
        x = s->nTopX + (unsigned int) ((i + 0.5) * w / s->nSizeX);
        for (c = 0; c < 3; c++) *rgb++ = row[(size_t) x * v->info.nBands + v->bands[c]];
    }
    v->line++;
    return NCS_READ_OK;
}

int NCSSetConfig(int property, int value) {
    if (property != NCSCFG_CACHE_MAXMEM && property != NCSCFG_CACHE_MAXOPEN) return NCS_INVALID_PARAMETER;
    config[property] = value;
    return NCS_SUCCESS;
}

int NCSGetConfig(int property, int *value) {
    if (property != NCSCFG_CACHE_MAXMEM && property != NCSCFG_CACHE_MAXOPEN) return NCS_INVALID_PARAMETER;
    *value = config[property];
    return NCS_SUCCESS;
}
