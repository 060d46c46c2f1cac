// Stand-in tool for making test PGF files (the product ships none): encodes a binary PGM (P5, gray) or PPM
// (P6, RGB) file with libpgf into a PGF file with ROI support. Usage: pgfenc in.ppm out.pgf [levels [quality]]
#include <fcntl.h>
#include <unistd.h>
#include <cstdio>
#include <cstdlib>
#include <vector>
#include <PGFimage.h>

int main(int argc, char** argv) {
    if (argc < 3) { fprintf(stderr, "usage: pgfenc in.ppm|in.pgm out.pgf [levels [quality]]\n"); return 2; }
    FILE* in = fopen(argv[1], "rb");
    char magic[3] = {0};
    int width, height, max;
    if (!in || fscanf(in, "%2s %d %d %d", magic, &width, &height, &max) != 4 || fgetc(in) == EOF || max != 255) {
        fprintf(stderr, "pgfenc: not an 8-bit PGM/PPM file '%s'\n", argv[1]);
        return 1;
    }
    int channels = magic[1] == '6' ? 3 : 1;
    std::vector<UINT8> pixels((size_t)width * height * channels);
    if (fread(pixels.data(), 1, pixels.size(), in) != pixels.size()) { fprintf(stderr, "pgfenc: short file\n"); return 1; }
    fclose(in);

    PGFHeader header;
    header.width = width;
    header.height = height;
    header.nLevels = argc > 3 ? atoi(argv[3]) : 0;
    header.quality = argc > 4 ? atoi(argv[4]) : 0;
    header.bpp = 8 * channels;
    header.channels = channels;
    header.mode = channels == 3 ? ImageModeRGBColor : ImageModeGrayScale;
    int rgbToBgr[] = {2, 1, 0};
    int fd = open(argv[2], O_RDWR | O_CREAT | O_TRUNC, 0644);
    if (fd < 0) { perror(argv[2]); return 1; }
    try {
        CPGFImage image;
        CPGFFileStream stream(fd);
        image.SetHeader(header, PGFROI);
        image.ImportBitmap(width * channels, pixels.data(), header.bpp, channels == 3 ? rgbToBgr : nullptr);
        image.Write(&stream);
    } catch (IOException& e) {
        fprintf(stderr, "pgfenc: libpgf error %d\n", e.error);
        return 1;
    }
    close(fd);
    return 0;
}
