/*
 * The natives of GifUtil: a looping animated GIF written with giflib, one frame at a time.
 * One file is open at a time, between Init and Close.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <gif_lib.h>

static GifFileType *sGif = NULL;
static int sWidth;
static int sHeight;
static int sColors;
static int sDelay;

static void closeGif(void)
{
    int err;
    if (sGif != NULL) {
        EGifCloseFile(sGif, &err);
        sGif = NULL;
    }
}

/* Init: 0 when the file is open for width x height, looping, delay in 1/100 s */
JNIEXPORT jint JNICALL
Java_jp_ralnetro_android_snapdance_util_GifUtil_Init(JNIEnv *env, jobject thiz, jstring fileName,
        jint width, jint height, jint color, jint quality, jint frameRate)
{
    static const GifByteType loop[3] = { 1, 0, 0 };   /* sub-block 1: repeat for ever */
    const char *path;
    int err;

    closeGif();
    if (width <= 0 || height <= 0 || color < 2) {
        return -1;
    }
    path = (*env)->GetStringUTFChars(env, fileName, NULL);
    sGif = EGifOpenFileName(path, false, &err);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (sGif == NULL) {
        return err;
    }

    /* the colour map size giflib takes: a power of two, at most 256 */
    sColors = 2;
    while (sColors * 2 <= color && sColors < 256) {
        sColors *= 2;
    }
    sWidth = width;
    sHeight = height;
    sDelay = frameRate;

    EGifSetGifVersion(sGif, true);
    if (EGifPutScreenDesc(sGif, width, height, 8, 0, NULL) != GIF_OK
            || EGifPutExtensionLeader(sGif, APPLICATION_EXT_FUNC_CODE) != GIF_OK
            || EGifPutExtensionBlock(sGif, 11, "NETSCAPE2.0") != GIF_OK
            || EGifPutExtensionBlock(sGif, 3, loop) != GIF_OK
            || EGifPutExtensionTrailer(sGif) != GIF_OK) {
        err = sGif->Error;
        closeGif();
        return err != 0 ? err : -1;
    }
    return 0;
}

/* AddFrame: one ARGB frame of width x height, reduced to the colour count of Init */
JNIEXPORT jint JNICALL
Java_jp_ralnetro_android_snapdance_util_GifUtil_AddFrame(JNIEnv *env, jobject thiz, jintArray rgbFrame)
{
    int count = sWidth * sHeight;
    int colors = sColors;
    int ret = -1;
    GifByteType *r, *g, *b, *index;
    GifColorType map[256];
    ColorMapObject *colorMap;
    GraphicsControlBlock gcb;
    GifByteType ext[4];
    jint *pixels;
    int i;

    if (sGif == NULL || (*env)->GetArrayLength(env, rgbFrame) < count) {
        return -1;
    }
    r = malloc(count);
    g = malloc(count);
    b = malloc(count);
    index = malloc(count);
    pixels = (*env)->GetIntArrayElements(env, rgbFrame, NULL);
    for (i = 0; i < count; i++) {
        r[i] = (pixels[i] >> 16) & 0xFF;
        g[i] = (pixels[i] >> 8) & 0xFF;
        b[i] = pixels[i] & 0xFF;
    }
    (*env)->ReleaseIntArrayElements(env, rgbFrame, pixels, JNI_ABORT);

    memset(map, 0, sizeof(map));
    if (GifQuantizeBuffer(sWidth, sHeight, &colors, r, g, b, index, map) == GIF_OK) {
        colorMap = GifMakeMapObject(sColors, map);
        memset(&gcb, 0, sizeof(gcb));
        gcb.DisposalMode = DISPOSE_DO_NOT;
        gcb.DelayTime = sDelay;
        gcb.TransparentColor = NO_TRANSPARENT_COLOR;
        EGifGCBToExtension(&gcb, ext);
        if (colorMap != NULL
                && EGifPutExtension(sGif, GRAPHICS_EXT_FUNC_CODE, 4, ext) == GIF_OK
                && EGifPutImageDesc(sGif, 0, 0, sWidth, sHeight, false, colorMap) == GIF_OK
                && EGifPutLine(sGif, index, count) == GIF_OK) {
            ret = 0;
        }
        GifFreeMapObject(colorMap);
    }
    free(r);
    free(g);
    free(b);
    free(index);
    return ret;
}

/* Close: finishes the file */
JNIEXPORT void JNICALL
Java_jp_ralnetro_android_snapdance_util_GifUtil_Close(JNIEnv *env, jobject thiz)
{
    closeGif();
}
