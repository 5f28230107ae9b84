/*
 * The native xbridge library behind XbridgeModule: a greeting built in C, and a colour lookup
 * table applied to an image. The table is the common 512x512 image of 8x8 tiles of 64x64: the
 * blue level picks the tile, red the column in it and green the row. Images are read and
 * written with stb_image and stb_image_write.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <stb_image.h>
#include <stb_image_write.h>

JNIEXPORT jstring JNICALL
Java_com_solvono_aashtl_plugins_XbridgeModule_stringFromJNI(JNIEnv *env, jobject thiz, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char greeting[512];
    snprintf(greeting, sizeof greeting, "Hello %s, from xbridge", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return (*env)->NewStringUTF(env, greeting);
}

static const char *apply_lut(const char *image_path, const char *lut_path, const char *result_path) {
    int w, h, lw, lh, n;
    unsigned char *image = stbi_load(image_path, &w, &h, &n, 3);
    if (!image) return "error: cannot read image";
    unsigned char *lut = stbi_load(lut_path, &lw, &lh, &n, 3);
    if (!lut) {
        stbi_image_free(image);
        return "error: cannot read lut";
    }
    const char *result = result_path;
    if (lw != 512 || lh != 512) {
        result = "error: lut is not 512x512";
    } else {
        for (long i = 0; i < (long) w * h; i++) {
            unsigned char *p = image + i * 3;
            int blue = p[2] >> 2;
            int x = blue % 8 * 64 + (p[0] >> 2), y = blue / 8 * 64 + (p[1] >> 2);
            memcpy(p, lut + (y * 512 + x) * 3, 3);
        }
        const char *ext = strrchr(result_path, '.');
        int ok = ext && (!strcasecmp(ext, ".jpg") || !strcasecmp(ext, ".jpeg"))
                ? stbi_write_jpg(result_path, w, h, 3, image, 90)
                : stbi_write_png(result_path, w, h, 3, image, w * 3);
        if (!ok) result = "error: cannot write result";
    }
    stbi_image_free(image);
    stbi_image_free(lut);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_solvono_aashtl_plugins_XbridgeModule_applyLUT(JNIEnv *env, jobject thiz, jstring imagePath,
                                                       jstring lutPath, jstring resultPath) {
    const char *image = (*env)->GetStringUTFChars(env, imagePath, NULL);
    const char *lut = (*env)->GetStringUTFChars(env, lutPath, NULL);
    const char *result = (*env)->GetStringUTFChars(env, resultPath, NULL);
    jstring answer = (*env)->NewStringUTF(env, apply_lut(image, lut, result));
    (*env)->ReleaseStringUTFChars(env, imagePath, image);
    (*env)->ReleaseStringUTFChars(env, lutPath, lut);
    (*env)->ReleaseStringUTFChars(env, resultPath, result);
    return answer;
}
