/*
 * Stand-in for the native face engine, not the engine itself: the face record and file opening shared by
 * libCitrusFaceLib and libCitrusBlackcat (Blackcat reads a face's feature through Face.getPtr()).
 */
#ifndef CITRUS_H
#define CITRUS_H

#include <jni.h>
#include <stdio.h>

#define FEAT_LEN 256
#define CROP 32

typedef struct {
    float box[5];               /* x, y, w, h, score */
    int trackid;
    float pts[10];              /* eyes, nose tip, mouth corners */
    float pose[3];              /* yaw, pitch, roll */
    float sharpness, iqa;
    jbyte goodsharpness, goodheadpose, goodquality, canextract;
    unsigned char crop[CROP * CROP];
    float feat[FEAT_LEN];
    int hasfeat;
    float featiqa;
} CFace;

static FILE *openFile(JNIEnv *env, jstring path, const char *mode) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *fp = fopen(p, mode);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fp;
}

#endif
