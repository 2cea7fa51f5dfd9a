/*
 * Stand-in for the native search library libCitrusBlackcat, not the engine itself: an index of named
 * face features searched by cosine similarity, for the Java class SearchEngineFace.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "citrus.h"

#define FN(type, name) JNIEXPORT type JNICALL Java_com_qualerix_citrus_citrusfacesdk_SearchEngineFace_##name

typedef struct {
    int dim, cap, type, n, built;   /* Search sees the first `built` entries */
    char **names;
    float *feats;                   /* n rows of dim floats */
} Index;

static void clear(Index *ix) {
    for (int i = 0; i < ix->n; i++)
        free(ix->names[i]);
    free(ix->names);
    free(ix->feats);
}

static jbyte reset(Index *ix, int dim, int cap, int type) {
    if (dim <= 0 || cap <= 0)
        return 1;
    clear(ix);
    ix->dim = dim;
    ix->cap = cap;
    ix->type = type;
    ix->n = ix->built = 0;
    ix->names = calloc(cap, sizeof(char *));
    ix->feats = malloc(sizeof(float) * dim * cap);
    return 0;
}

static jbyte add(JNIEnv *env, Index *ix, const float *feat, int len, jstring name) {
    if (feat == NULL || len != ix->dim || ix->n >= ix->cap)
        return 1;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    ix->names[ix->n] = strdup(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    memcpy(ix->feats + (size_t) ix->n++ * ix->dim, feat, sizeof(float) * len);
    return 0;
}

static float cosine(const float *a, const float *b, int n) {
    float dot = 0, na = 0, nb = 0;
    for (int i = 0; i < n; i++) {
        dot += a[i] * b[i];
        na += a[i] * a[i];
        nb += b[i] * b[i];
    }
    return na * nb > 0 ? dot / sqrtf(na * nb) : 0;
}

FN(jlong, ICreate)(JNIEnv *env, jclass c) {
    Index *ix = calloc(1, sizeof(Index));
    reset(ix, FEAT_LEN, 1000, 0);
    return (jlong) ix;
}

FN(jbyte, IDestroy)(JNIEnv *env, jclass c, jlong inst) {
    clear((Index *) inst);
    free((Index *) inst);
    return 0;
}

FN(jbyte, IReset)(JNIEnv *env, jclass c, jlong inst, jint dim, jint num, jint type) {
    return reset((Index *) inst, dim, num, type);
}

FN(jbyte, IAdd)(JNIEnv *env, jclass c, jlong inst, jlong faceptr, jstring name) {
    CFace *f = (CFace *) faceptr;
    return add(env, (Index *) inst, f && f->hasfeat ? f->feat : NULL, FEAT_LEN, name);
}

FN(jbyte, IAddWithFeat)(JNIEnv *env, jclass c, jlong inst, jfloatArray feature, jstring name) {
    if (feature == NULL)
        return 1;
    jfloat *v = (*env)->GetFloatArrayElements(env, feature, NULL);
    jbyte ret = add(env, (Index *) inst, v, (*env)->GetArrayLength(env, feature), name);
    (*env)->ReleaseFloatArrayElements(env, feature, v, JNI_ABORT);
    return ret;
}

FN(jbyte, IBuildIndex)(JNIEnv *env, jclass c, jlong inst) {
    ((Index *) inst)->built = ((Index *) inst)->n;
    return 0;
}

/* The k indexed entries most like the face's feature, best first, as Pair(name, Float). */
FN(jobject, ISearch)(JNIEnv *env, jclass c, jlong inst, jlong faceptr, jint k, jint l) {
    Index *ix = (Index *) inst;
    CFace *f = (CFace *) faceptr;
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    if (f == NULL || !f->hasfeat || ix->dim != FEAT_LEN || ix->built == 0)
        return list;
    jclass pc = (*env)->FindClass(env, "android/util/Pair"), fc = (*env)->FindClass(env, "java/lang/Float");
    jmethodID pair = (*env)->GetMethodID(env, pc, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, fc, "valueOf", "(F)Ljava/lang/Float;");
    jmethodID append = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    float *score = malloc(sizeof(float) * ix->built);
    for (int i = 0; i < ix->built; i++)
        score[i] = cosine(f->feat, ix->feats + (size_t) i * ix->dim, FEAT_LEN);
    for (int r = 0; r < k && r < ix->built; r++) {
        int best = 0;
        for (int i = 1; i < ix->built; i++)
            if (score[i] > score[best])
                best = i;
        jobject name = (*env)->NewStringUTF(env, ix->names[best]);
        jobject value = (*env)->CallStaticObjectMethod(env, fc, valueOf, score[best]);
        jobject p = (*env)->NewObject(env, pc, pair, name, value);
        (*env)->CallBooleanMethod(env, list, append, p);
        (*env)->DeleteLocalRef(env, p);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, name);
        score[best] = -INFINITY;
    }
    free(score);
    return list;
}

/* File: dim, cap, type, n as ints; each name as its length and bytes; then the n features. */
FN(jbyte, ISave)(JNIEnv *env, jclass c, jlong inst, jstring path) {
    Index *ix = (Index *) inst;
    FILE *fp = openFile(env, path, "wb");
    if (fp == NULL)
        return 1;
    int head[4] = {ix->dim, ix->cap, ix->type, ix->n};
    fwrite(head, sizeof(int), 4, fp);
    for (int i = 0; i < ix->n; i++) {
        int len = strlen(ix->names[i]);
        fwrite(&len, sizeof(int), 1, fp);
        fwrite(ix->names[i], 1, len, fp);
    }
    fwrite(ix->feats, sizeof(float) * ix->dim, ix->n, fp);
    return fclose(fp) != 0;
}

FN(jbyte, ILoad)(JNIEnv *env, jclass c, jlong inst, jstring path) {
    Index *ix = (Index *) inst;
    FILE *fp = openFile(env, path, "rb");
    if (fp == NULL)
        return 1;
    int head[4], len;
    int ok = fread(head, sizeof(int), 4, fp) == 4 && head[3] >= 0 && head[3] <= head[1]
             && reset(ix, head[0], head[1], head[2]) == 0;
    while (ok && ix->n < head[3]) {
        ok = fread(&len, sizeof(int), 1, fp) == 1 && len >= 0;
        char *name = ok ? calloc(len + 1, 1) : NULL;
        ok = ok && fread(name, 1, len, fp) == (size_t) len;
        if (ok)
            ix->names[ix->n++] = name;
        else
            free(name);
    }
    ok = ok && fread(ix->feats, sizeof(float) * ix->dim, ix->n, fp) == (size_t) ix->n;
    ix->built = ok ? ix->n : 0;
    fclose(fp);
    return !ok;
}
