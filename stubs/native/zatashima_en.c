/* Stand-in for libzatashima_en, the native library that encoder/Encoder.java loads: checkLicense always refuses,
 * getAuthKey is a plain number (the ffmpeg runner drops element 0 of each command), init does nothing, and
 * process, processV, compress and encode hand on through JNI to utils.MediaExporter's public static methods
 * (encode to the 24-argument process, its arguments reordered). */
#include <jni.h>

#define EXPORTER "com/media/zatashima/studio/utils/MediaExporter"

static void call_exporter(JNIEnv *env, const char *name, const char *sig, const jvalue *args) {
    jclass cls = (*env)->FindClass(env, EXPORTER);
    if (cls == NULL) return; /* NoClassDefFoundError is pending */
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m != NULL) (*env)->CallStaticVoidMethodA(env, cls, m, args);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_media_zatashima_studio_encoder_Encoder_checkLicense(JNIEnv *env, jclass c, jobject ctx) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_media_zatashima_studio_encoder_Encoder_getAuthKey(JNIEnv *env, jclass c, jobject ctx) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_media_zatashima_studio_encoder_Encoder_init(JNIEnv *env, jclass c, jobject ctx) {
}

JNIEXPORT jint JNICALL Java_com_media_zatashima_studio_encoder_Encoder_process(JNIEnv *env, jclass c, jobject ctx,
        jstring path, jstring output, jint cWidth, jboolean isFlipH, jboolean isAutoRevert, jfloat contrast,
        jint degree, jboolean isBoom, jint option) {
    jvalue a[10];
    a[0].l = ctx; a[1].l = path; a[2].l = output; a[3].i = cWidth; a[4].z = isFlipH; a[5].z = isAutoRevert;
    a[6].f = contrast; a[7].i = degree; a[8].z = isBoom; a[9].i = option;
    call_exporter(env, "process", "(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;IZZFIZI)V", a);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_zatashima_studio_encoder_Encoder_processV(JNIEnv *env, jclass c, jobject ctx,
        jstring path, jstring output, jint cWidth, jboolean isFlipH, jboolean isAutoRevert, jfloat contrast,
        jint degree, jboolean isBoom, jint option, jint speed) {
    jvalue a[11];
    a[0].l = ctx; a[1].l = path; a[2].l = output; a[3].i = cWidth; a[4].z = isFlipH; a[5].z = isAutoRevert;
    a[6].f = contrast; a[7].i = degree; a[8].z = isBoom; a[9].i = option; a[10].i = speed;
    call_exporter(env, "processV", "(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;IZZFIZII)V", a);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_zatashima_studio_encoder_Encoder_compress(JNIEnv *env, jclass c, jobject ctx,
        jstring src, jstring dest, jint width) {
    jvalue a[4];
    a[0].l = ctx; a[1].l = src; a[2].l = dest; a[3].i = width;
    call_exporter(env, "compress", "(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;I)V", a);
    return 0;
}

/* MediaExporter.process(context, path, background, newBitmap, fillBitmap, topBitmap, fillRange, effectRange,
 * overlayRange, maskRange, selected, filterValues, start, end, quality, width, height, videoOpt, fps, mode, result,
 * resultBackgroundMode, isGif, ehq): the frame list is dropped (txtBmp carries the frames again), and the trim
 * range (pMode, pFps) and the output path (pDes) move to their places. */
JNIEXPORT jint JNICALL Java_com_media_zatashima_studio_encoder_Encoder_encode(JNIEnv *env, jclass c, jobject ctx,
        jobject list, jint pMode, jint pFps, jstring pDes, jobject pFrameImg, jobject pCtrlImg, jobject pDonImg,
        jobject pCurrentFrameImg, jobject out1, jobject out2, jobject out3, jobject out4, jobject txtBmp,
        jfloatArray fVidProperty, jint aSampleRate, jint aOutTotalSize, jint aOutStartIndex, jint aRotation,
        jfloat pSpeed, jint needEffectCount, jboolean isReverse, jint totalSpeed, jboolean isFunDo, jboolean isSound) {
    jvalue a[24];
    a[0].l = ctx; a[1].l = pDes; a[2].l = pFrameImg; a[3].l = pCtrlImg; a[4].l = pDonImg; a[5].l = pCurrentFrameImg;
    a[6].l = out1; a[7].l = out2; a[8].l = out3; a[9].l = out4; a[10].l = txtBmp; a[11].l = fVidProperty;
    a[12].i = pMode; a[13].i = pFps; a[14].i = aSampleRate; a[15].i = aOutTotalSize; a[16].i = aOutStartIndex;
    a[17].i = aRotation; a[18].f = pSpeed; a[19].i = needEffectCount; a[20].z = isReverse; a[21].i = totalSpeed;
    a[22].z = isFunDo; a[23].z = isSound;
    call_exporter(env, "process", "(Landroid/content/Context;Ljava/lang/String;Landroid/graphics/Bitmap;"
            "Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;Landroid/graphics/Point;"
            "Landroid/graphics/Point;Landroid/graphics/Point;Landroid/graphics/Point;Ljava/util/ArrayList;[FIIIIIIFIZIZZ)V", a);
    return 0;
}
