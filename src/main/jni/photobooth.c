/*
 * libphotobooth: the native methods of com.jalletor.megaphoto.PhotoBoothView.
 * Pictures are read from GL, scaled into thumbnails and written as JPEG files; camera JPEGs are
 * decoded into GL textures. GL and Bitmap calls go back through the Java classes
 * (android.opengl.GLES20, android.graphics.Bitmap), so only JNI and libjpeg are linked.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

#define GL_TEXTURE_2D         0x0DE1
#define GL_UNSIGNED_BYTE      0x1401
#define GL_RGB                0x1907
#define GL_RGBA               0x1908
#define GL_UNPACK_ALIGNMENT   0x0CF5
#define GL_MAX_TEXTURE_SIZE   0x0D33
#define GL_TEXTURE_MAG_FILTER 0x2800
#define GL_TEXTURE_MIN_FILTER 0x2801
#define GL_TEXTURE_WRAP_S     0x2802
#define GL_TEXTURE_WRAP_T     0x2803
#define GL_LINEAR             0x2601
#define GL_CLAMP_TO_EDGE      0x812F

#define JPEG_QUALITY 90

/* The picture readPicture read: RGBA, top row first (the capture framebuffer is drawn flipped). */
static unsigned char *picture;
static int pictureWidth, pictureHeight;

/* Calls a static void method of GLES20; returns nonzero if it threw (the exception is cleared). */
static int gl(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, "android/opengl/GLES20");
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    if (m) {
        va_list args;
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, cls, m, args);
        va_end(args);
    }
    if (cls)
        (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

struct jpeg_error {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

/* libjpeg would exit the process on an error; jump back to the caller instead. */
static void jpeg_error_exit(j_common_ptr cinfo)
{
    longjmp(((struct jpeg_error *) cinfo->err)->jump, 1);
}

/* Reads the bound framebuffer's w x h pixels, replacing any earlier picture. */
JNIEXPORT jint JNICALL
Java_com_jalletor_megaphoto_PhotoBoothView_readPicture(JNIEnv *env, jclass cls, jint w, jint h)
{
    free(picture);
    picture = NULL;
    pictureWidth = pictureHeight = 0;
    if (w <= 0 || h <= 0)
        return 1;
    picture = calloc((size_t) w * h, 4);
    if (!picture)
        return 2;
    pictureWidth = w;
    pictureHeight = h;
    jobject buf = (*env)->NewDirectByteBuffer(env, picture, (jlong) w * h * 4);
    if (!buf)
        return 3;
    int err = gl(env, "glReadPixels", "(IIIIIILjava/nio/Buffer;)V", 0, 0, w, h, GL_RGBA,
                 GL_UNSIGNED_BYTE, buf);
    (*env)->DeleteLocalRef(env, buf);
    return err ? 4 : 0;
}

/* Fills bitmap with the picture scaled down to the bitmap's size, each pixel a box average. */
JNIEXPORT jint JNICALL
Java_com_jalletor_megaphoto_PhotoBoothView_createThumbnail(JNIEnv *env, jclass cls, jobject bitmap,
                                                          jint w, jint h)
{
    if (!picture || w != pictureWidth || h != pictureHeight)
        return 1;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint tw = (*env)->CallIntMethod(env, bitmap,
                                    (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint th = (*env)->CallIntMethod(env, bitmap,
                                    (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (tw <= 0 || th <= 0 || tw > w || th > h)
        return 2;
    jint *pixels = malloc((size_t) tw * th * sizeof(jint));
    if (!pixels)
        return 3;
    for (int ty = 0; ty < th; ty++) {
        int y0 = (int) ((long long) ty * h / th), y1 = (int) ((long long) (ty + 1) * h / th);
        for (int tx = 0; tx < tw; tx++) {
            int x0 = (int) ((long long) tx * w / tw), x1 = (int) ((long long) (tx + 1) * w / tw);
            unsigned long r = 0, g = 0, b = 0, n = (unsigned long) (x1 - x0) * (y1 - y0);
            for (int y = y0; y < y1; y++) {
                const unsigned char *p = picture + ((size_t) y * w + x0) * 4;
                for (int x = x0; x < x1; x++, p += 4) {
                    r += p[0];
                    g += p[1];
                    b += p[2];
                }
            }
            pixels[ty * tw + tx] = (jint) (0xff000000u | (r / n) << 16 | (g / n) << 8 | b / n);
        }
    }
    jintArray array = (*env)->NewIntArray(env, tw * th);
    if (array) {
        (*env)->SetIntArrayRegion(env, array, 0, tw * th, pixels);
        (*env)->CallVoidMethod(env, bitmap,
                               (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
                               array, 0, tw, 0, 0, tw, th);
        (*env)->DeleteLocalRef(env, array);
    }
    free(pixels);
    (*env)->DeleteLocalRef(env, bitmapClass);
    if (!array || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 4;
    }
    return 0;
}

/* Writes the picture to filename as a JPEG; a failed write leaves no file. */
JNIEXPORT jint JNICALL
Java_com_jalletor_megaphoto_PhotoBoothView_writePicture(JNIEnv *env, jclass cls, jstring filename,
                                                       jint w, jint h)
{
    if (!picture || w != pictureWidth || h != pictureHeight)
        return 1;
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (!path)
        return 2;
    FILE *f = fopen(path, "wb");
    JSAMPLE *row = malloc((size_t) w * 3);
    struct jpeg_compress_struct cinfo;
    struct jpeg_error jerr;
    int result = 0;
    if (!f || !row) {
        result = 3;
        goto done;
    }
    cinfo.err = jpeg_std_error(&jerr.mgr);
    jerr.mgr.error_exit = jpeg_error_exit;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_compress(&cinfo);
        result = 4;
        goto done;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = w;
    cinfo.image_height = h;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, JPEG_QUALITY, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        const unsigned char *p = picture + (size_t) cinfo.next_scanline * w * 4;
        for (int x = 0; x < w; x++) {
            row[x * 3] = p[x * 4];
            row[x * 3 + 1] = p[x * 4 + 1];
            row[x * 3 + 2] = p[x * 4 + 2];
        }
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
done:
    free(row);
    if (f && fclose(f) != 0 && result == 0)
        result = 5;
    if (result != 0 && f)
        remove(path);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_jalletor_megaphoto_PhotoBoothView_freePicture(JNIEnv *env, jclass cls)
{
    free(picture);
    picture = NULL;
    pictureWidth = pictureHeight = 0;
    return 0;
}

/* Decodes the JPEG in data into GL texture tex (RGB), halved until it fits GL_MAX_TEXTURE_SIZE. */
JNIEXPORT jint JNICALL
Java_com_jalletor_megaphoto_PhotoBoothView_loadTexture(JNIEnv *env, jclass cls, jbyteArray data,
                                                      jint tex)
{
    jsize len = (*env)->GetArrayLength(env, data);
    unsigned char *jpeg = malloc(len > 0 ? len : 1);
    if (!jpeg)
        return 1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) jpeg);

    jint maxSize = 0;
    jintArray param = (*env)->NewIntArray(env, 1);
    if (param) {
        jclass gles = (*env)->FindClass(env, "android/opengl/GLES20");
        (*env)->CallStaticVoidMethod(env, gles,
                                     (*env)->GetStaticMethodID(env, gles, "glGetIntegerv", "(I[II)V"),
                                     GL_MAX_TEXTURE_SIZE, param, 0);
        (*env)->GetIntArrayRegion(env, param, 0, 1, &maxSize);
        (*env)->DeleteLocalRef(env, gles);
        (*env)->DeleteLocalRef(env, param);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }

    struct jpeg_decompress_struct cinfo;
    struct jpeg_error jerr;
    unsigned char *volatile pixels = NULL;
    cinfo.err = jpeg_std_error(&jerr.mgr);
    jerr.mgr.error_exit = jpeg_error_exit;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(pixels);
        free(jpeg);
        return 2;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, jpeg, len);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    cinfo.scale_num = 1;
    cinfo.scale_denom = 1;
    jpeg_calc_output_dimensions(&cinfo);
    while (maxSize > 0 && cinfo.scale_denom < 8 &&
           ((int) cinfo.output_width > maxSize || (int) cinfo.output_height > maxSize)) {
        cinfo.scale_denom *= 2;
        jpeg_calc_output_dimensions(&cinfo);
    }
    int w = cinfo.output_width, h = cinfo.output_height;
    pixels = malloc((size_t) w * h * 3);
    if (!pixels)
        longjmp(jerr.jump, 1);
    jpeg_start_decompress(&cinfo);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = pixels + (size_t) cinfo.output_scanline * w * 3;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    free(jpeg);

    int err = 0;
    jobject buf = (*env)->NewDirectByteBuffer(env, pixels, (jlong) w * h * 3);
    if (buf) {
        err |= gl(env, "glBindTexture", "(II)V", GL_TEXTURE_2D, tex);
        err |= gl(env, "glPixelStorei", "(II)V", GL_UNPACK_ALIGNMENT, 1);
        err |= gl(env, "glTexImage2D", "(IIIIIIIILjava/nio/Buffer;)V", GL_TEXTURE_2D, 0, GL_RGB, w, h,
                  0, GL_RGB, GL_UNSIGNED_BYTE, buf);
        err |= gl(env, "glTexParameteri", "(III)V", GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        err |= gl(env, "glTexParameteri", "(III)V", GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        err |= gl(env, "glTexParameteri", "(III)V", GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        err |= gl(env, "glTexParameteri", "(III)V", GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        (*env)->DeleteLocalRef(env, buf);
    }
    free(pixels);
    return !buf ? 3 : err ? 4 : 0;
}
