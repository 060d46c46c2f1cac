// Stand-in for the PGFCodec library (PGFCodec.dll) that PGFReader loads: a thin C layer over Debian's libpgf
// (libpgf-dev), exporting the functions that PGFLibrary declares. Built as libPGFCodec.so by ../build.sh.
#include <fcntl.h>
#include <unistd.h>
#include <PGFimage.h>

extern "C" {

const char* GetLibraryVersion() { return "libpgf " PGFCodecVersion; }

int GetFileReadHandle(const char* fn) { return open(fn, O_RDONLY); }

void CloseFileHandle(int fh) { close(fh); }

void* CreateFileStream(int fh) { return new CPGFFileStream(fh); }

void DestroyFileStream(void* fs) { delete (CPGFFileStream*)fs; }

void* CreateImage() { return new CPGFImage(); }

void DestroyImage(void* img) { delete (CPGFImage*)img; }

// On a read error the image stays closed (Image_IsOpen false, sizes 0).
void Image_Open(void* img, void* fs) {
    try {
        ((CPGFImage*)img)->Open((CPGFStream*)fs);
    } catch (IOException&) {
        ((CPGFImage*)img)->Destroy();
    }
}

bool Image_IsOpen(void* img) { return ((CPGFImage*)img)->IsOpen(); }
char Image_Levels(void* img) { return ((CPGFImage*)img)->Levels(); }
char Image_Channels(void* img) { return ((CPGFImage*)img)->Channels(); }
char Image_ChannelDepth(void* img) { return ((CPGFImage*)img)->ChannelDepth(); }
int Image_ChannelWidth(void* img, int c) { return ((CPGFImage*)img)->ChannelWidth(c); }
int Image_ChannelHeight(void* img, int c) { return ((CPGFImage*)img)->ChannelHeight(c); }
char Image_Quality(void* img) { return ((CPGFImage*)img)->Quality(); }
char Image_Mode(void* img) { return ((CPGFImage*)img)->Mode(); }
char Image_BPP(void* img) { return ((CPGFImage*)img)->BPP(); }
bool Image_ROIisSupported(void* img) { return ((CPGFImage*)img)->ROIisSupported(); }
char Image_Version(void* img) { return ((CPGFImage*)img)->Version(); }

// Size of the image at a level (0 = full size).
int Image_Width(void* img, int level) { return ((CPGFImage*)img)->Width(level); }
int Image_Height(void* img, int level) { return ((CPGFImage*)img)->Height(level); }

// Decodes the region (x, y, w, h), given in pixels of the level, or the whole level when the file has no ROI
// support. 0 or the libpgf error code.
int Image_Read(void* img, int level, int x, int y, int w, int h) {
    CPGFImage* image = (CPGFImage*)img;
    try {
        if (image->ROIisSupported()) {
            PGFRect rect(x << level, y << level, w << level, h << level);
            if (rect.right > image->Width()) rect.right = image->Width();
            if (rect.bottom > image->Height()) rect.bottom = image->Height();
            image->Read(rect, level);
        } else {
            image->Read(level);
        }
        return 0;
    } catch (IOException& e) {
        return e.error ? e.error : -1;
    }
}

// Copies the decoded pixels (BGR[A] order unless a channel map is given) into rows of bpl bytes.
int Image_GetBitmap(void* img, unsigned char* buff, int bpl, int bpp, int* channelMap) {
    try {
        ((CPGFImage*)img)->GetBitmap(bpl, buff, (BYTE)bpp, channelMap);
        return 0;
    } catch (IOException& e) {
        return e.error ? e.error : -1;
    }
}

}
