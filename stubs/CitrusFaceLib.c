/*
 * Stand-in for the native face engine library libCitrusFaceLib, not the engine itself: no neural
 * models. It finds bright regions of a frame as faces and computes tracking, quality and features
 * from their pixels, so that every Java call of CMat, Face, Faces and CitrusFaceEngine runs.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "citrus.h"

#define FN(type, cls, name) JNIEXPORT type JNICALL Java_com_qualerix_citrus_##cls##_##name
#define ENGINE(type, name) FN(type, citrusfacesdk_CitrusFaceEngine, name)

typedef struct {
    unsigned char *px;          /* luminance, w*h */
    int w, h, orientation;
    float roi[4];               /* rx, ry, rw, rh as fractions of the frame */
} Frame;

typedef struct {
    float roi[4], minsz, maxsz;
    int useroi, maxface, withpts, iqatype, nextid;
} Engine;

typedef struct {
    int cap, n;
    CFace *f;
} FList;

static int inited;
static const float PTS[10] = {0.3f, 0.4f, 0.7f, 0.4f, 0.5f, 0.6f, 0.35f, 0.8f, 0.65f, 0.8f};

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

#define GETF(o, n) (*env)->GetFloatField(env, o, field(env, o, n, "F"))
#define GETB(o, n) (*env)->GetByteField(env, o, field(env, o, n, "B"))

static jfloatArray floats(JNIEnv *env, const float *v, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

static jobject newList(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static void addFace(JNIEnv *env, jobject list, CFace *face) {
    jclass c = (*env)->FindClass(env, "com/qualerix/citrus/citrusfacesdk/Face");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong) face);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add",
                                                             "(Ljava/lang/Object;)Z"), o);
    (*env)->DeleteLocalRef(env, o);
    (*env)->DeleteLocalRef(env, c);
}

/* ---------- CMat ---------- */

FN(jlong, utils_CMat, ICreate)(JNIEnv *env, jclass c) {
    Frame *f = calloc(1, sizeof(Frame));
    f->roi[2] = f->roi[3] = 1;
    return (jlong) f;
}

/* Frees the pixels and keeps the record, so a second call with the same handle is harmless. */
FN(jbyte, utils_CMat, IDestroy)(JNIEnv *env, jclass c, jlong inst) {
    Frame *f = (Frame *) inst;
    free(f->px);
    f->px = NULL;
    f->w = f->h = 0;
    return 0;
}

FN(jbyte, utils_CMat, ISet)(JNIEnv *env, jclass cls, jlong inst, jbyteArray data, jint w, jint h, jint c,
                            jint orientation, jbyte copy) {
    Frame *f = (Frame *) inst;
    if (data == NULL || c < 1 || w < 0 || h < 0 || (*env)->GetArrayLength(env, data) < (jlong) w * h * c)
        return 1;
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    free(f->px);
    f->px = malloc((size_t) w * h + 1);
    for (int i = 0; i < w * h; i++) {
        int sum = 0;
        for (int k = 0; k < c; k++)
            sum += (unsigned char) d[i * c + k];
        f->px[i] = sum / c;
    }
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    f->w = w;
    f->h = h;
    f->orientation = orientation;
    f->roi[0] = f->roi[1] = 0;
    f->roi[2] = f->roi[3] = 1;
    return 0;
}

FN(jbyte, utils_CMat, ISetRoi)(JNIEnv *env, jclass cls, jlong inst, jbyteArray data, jint w, jint h, jint c,
                               jint orientation, jbyte copy, jfloat rx, jfloat ry, jfloat rw, jfloat rh) {
    jbyte ret = Java_com_qualerix_citrus_utils_CMat_ISet(env, cls, inst, data, w, h, c, orientation, copy);
    if (ret == 0) {
        Frame *f = (Frame *) inst;
        f->roi[0] = rx;
        f->roi[1] = ry;
        f->roi[2] = rw;
        f->roi[3] = rh;
    }
    return ret;
}

/* ---------- detection ---------- */

static void setPts(CFace *face) {
    for (int i = 0; i < 10; i++)
        face->pts[i] = face->box[i % 2] + PTS[i] * face->box[2 + i % 2];
}

/* Samples the 32x32 crop under the box; non-zero when the box lies outside the frame. */
static int cropFace(const Frame *f, CFace *face) {
    const float *b = face->box;
    if (b[0] < 0 || b[1] < 0 || b[2] <= 0 || b[3] <= 0 || b[0] + b[2] > f->w || b[1] + b[3] > f->h)
        return 1;
    for (int y = 0; y < CROP; y++)
        for (int x = 0; x < CROP; x++)
            face->crop[y * CROP + x] = f->px[(int) (b[1] + (y + 0.5f) * b[3] / CROP) * f->w
                                             + (int) (b[0] + (x + 0.5f) * b[2] / CROP)];
    return 0;
}

static int byScore(const void *a, const void *b) {
    float d = ((const CFace *) b)->box[4] - ((const CFace *) a)->box[4];
    return (d > 0) - (d < 0);
}

/* Bright 4-connected regions inside the region of interest, highest score first, into *out. */
static int detect(Engine *e, const Frame *f, CFace **out) {
    float l = f->roi[0], t = f->roi[1], r = l + f->roi[2], b = t + f->roi[3];
    if (e->useroi) {
        l = fmaxf(l, e->roi[0]);
        t = fmaxf(t, e->roi[1]);
        r = fminf(r, e->roi[0] + e->roi[2]);
        b = fminf(b, e->roi[1] + e->roi[3]);
    }
    int w = f->w, h = f->h, n = 0, cap = 0;
    int x0 = fmaxf(l, 0) * w, y0 = fmaxf(t, 0) * h, x1 = fminf(r, 1) * w, y1 = fminf(b, 1) * h;
    int *stack = malloc(sizeof(int) * ((size_t) w * h + 1));
    unsigned char *seen = calloc((size_t) w * h + 1, 1);
    CFace *faces = NULL;
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) {
            if (seen[y * w + x] || f->px[y * w + x] <= 128)
                continue;
            int top = 0, count = 0, bx0 = x, bx1 = x, by0 = y, by1 = y;
            stack[top++] = y * w + x;
            seen[y * w + x] = 1;
            while (top) {
                int p = stack[--top], px = p % w, py = p / w;
                count++;
                bx0 = px < bx0 ? px : bx0;
                bx1 = px > bx1 ? px : bx1;
                by1 = py > by1 ? py : by1;
                int next[4] = {p - 1, p + 1, p - w, p + w};
                int inside[4] = {px > x0, px < x1 - 1, py > y0, py < y1 - 1};
                for (int k = 0; k < 4; k++)
                    if (inside[k] && !seen[next[k]] && f->px[next[k]] > 128) {
                        seen[next[k]] = 1;
                        stack[top++] = next[k];
                    }
            }
            float bw = bx1 - bx0 + 1, bh = by1 - by0 + 1, side = fmaxf(bw, bh) / (w < h ? w : h);
            if (side < e->minsz || side > e->maxsz)
                continue;
            if (n == cap)
                faces = realloc(faces, sizeof(CFace) * (cap = cap * 2 + 4));
            CFace *face = memset(&faces[n++], 0, sizeof(CFace));
            float box[5] = {bx0, by0, bw, bh, count / (bw * bh)};
            memcpy(face->box, box, sizeof box);
            cropFace(f, face);
            if (e->withpts == 1)
                setPts(face);
        }
    free(stack);
    free(seen);
    qsort(faces, n, sizeof(CFace), byScore);
    if (e->maxface > 0 && n > e->maxface)
        n = e->maxface;
    for (int i = 0; i < n; i++)
        faces[i].trackid = e->nextid++;
    *out = faces;
    return n;
}

static float iou(const float *a, const float *b) {
    float w = fminf(a[0] + a[2], b[0] + b[2]) - fmaxf(a[0], b[0]);
    float h = fminf(a[1] + a[3], b[1] + b[3]) - fmaxf(a[1], b[1]);
    return w <= 0 || h <= 0 ? 0 : w * h / (a[2] * a[3] + b[2] * b[3] - w * h);
}

/* Index of the face whose box overlaps box most, or -1 when none overlaps. */
static int bestOverlap(const float *box, const CFace *faces, int n) {
    int best = -1;
    float most = 0;
    for (int i = 0; i < n; i++) {
        float overlap = iou(box, faces[i].box);
        if (overlap > most) {
            most = overlap;
            best = i;
        }
    }
    return best;
}

static void takeDetection(CFace *face, const CFace *d) {
    memcpy(face->box, d->box, sizeof d->box);
    memcpy(face->pts, d->pts, sizeof d->pts);
    memcpy(face->crop, d->crop, sizeof d->crop);
}

/* Sharpness, head pose and lightness from the crop, judged by the checks that ParamIQA.type selects. */
static void quality(const Engine *e, CFace *f) {
    float grad = 0, sum = 0, sx = 0, sy = 0;
    for (int y = 0; y < CROP; y++)
        for (int x = 0; x < CROP; x++) {
            int v = f->crop[y * CROP + x];
            if (x < CROP - 1 && y < CROP - 1)
                grad += abs(f->crop[y * CROP + x + 1] - v) + abs(f->crop[(y + 1) * CROP + x] - v);
            sum += v;
            sx += v * (x + 0.5f);
            sy += v * (y + 0.5f);
        }
    float light = sum / (CROP * CROP) / 255;
    f->sharpness = grad / ((CROP - 1) * (CROP - 1)) / 510;
    f->pose[0] = sum > 0 ? (sx / sum - CROP / 2.0f) / (CROP / 2.0f) * 90 : 0;
    f->pose[1] = sum > 0 ? (sy / sum - CROP / 2.0f) / (CROP / 2.0f) * 90 : 0;
    f->pose[2] = 0;
    f->goodsharpness = f->sharpness >= 0.05f;
    f->goodheadpose = fabsf(f->pose[0]) <= 30 && fabsf(f->pose[1]) <= 30;
    int good[3] = {f->goodsharpness, f->goodheadpose, light >= 0.2f && light <= 0.9f};
    float score[3] = {fminf(f->sharpness * 10, 1), 1 - fmaxf(fabsf(f->pose[0]), fabsf(f->pose[1])) / 90,
                      1 - 2 * fabsf(light - 0.5f)};
    float total = 0;
    int selected = 0;
    f->goodquality = 1;
    for (int i = 0; i < 3; i++)
        if (e->iqatype & (1 << i)) {
            total += score[i];
            selected++;
            f->goodquality &= good[i];
        }
    f->iqa = selected ? total / selected : 1;
}

/* ---------- CitrusFaceEngine ---------- */

static void readEngine(JNIEnv *env, Engine *e, jobject pe) {
    if (pe == NULL)
        return;
    e->useroi = GETB(pe, "useroi");
    e->roi[0] = GETF(pe, "rx");
    e->roi[1] = GETF(pe, "ry");
    e->roi[2] = GETF(pe, "rw");
    e->roi[3] = GETF(pe, "rh");
}

ENGINE(jbyte, IInit)(JNIEnv *env, jclass c, jstring cfgPath, jstring dataPath) {
    FILE *fp = openFile(env, cfgPath, "r");
    if (fp == NULL)
        return 1;
    fclose(fp);
    inited = 1;
    return 0;
}

ENGINE(jint, IGetFeatLen)(JNIEnv *env, jclass c) {
    return FEAT_LEN;
}

ENGINE(jbyte, IDestroy)(JNIEnv *env, jclass c) {
    inited = 0;
    return 0;
}

ENGINE(jlong, ICreate)(JNIEnv *env, jclass c, jobject paramEngine) {
    if (!inited)
        return 0;
    Engine *e = calloc(1, sizeof(Engine));
    e->maxsz = 1;
    e->maxface = -1;
    e->withpts = 1;
    readEngine(env, e, paramEngine);
    return (jlong) e;
}

ENGINE(jbyte, IDelete)(JNIEnv *env, jclass c, jlong inst) {
    if (!inst)
        return 1;
    free((Engine *) inst);
    return 0;
}

ENGINE(jbyte, IReset)(JNIEnv *env, jclass c, jlong inst, jobject pm) {
    if (!inst)
        return 1;
    readEngine(env, (Engine *) inst, pm);
    ((Engine *) inst)->nextid = 0;
    return 0;
}

ENGINE(void, ISetParam)(JNIEnv *env, jclass c, jlong inst, jobject det, jobject iqa, jobject faceInfo,
                        jobject track) {
    Engine *e = (Engine *) inst;
    if (!e)
        return;
    if (det) {
        e->minsz = GETF(det, "minsz");
        e->maxsz = GETF(det, "maxsz");
        e->maxface = (*env)->GetIntField(env, det, field(env, det, "maxface", "I"));
        e->withpts = GETB(det, "with_pts");
    }
    if (iqa)
        e->iqatype = GETB(iqa, "type");
}

ENGINE(jobject, IDetect)(JNIEnv *env, jclass c, jlong inst, jlong frame) {
    jobject list = newList(env);
    CFace *d = NULL;
    int n = inst && frame ? detect((Engine *) inst, (Frame *) frame, &d) : 0;
    for (int i = 0; i < n; i++)
        addFace(env, list, memcpy(malloc(sizeof(CFace)), &d[i], sizeof(CFace)));
    free(d);
    return list;
}

/* A detection that overlaps a listed face updates it; any other joins the list while there is room. */
ENGINE(jobject, IDetectVideo)(JNIEnv *env, jclass c, jlong inst, jlong frame, jlong faces) {
    jobject list = newList(env);
    FList *l = (FList *) faces;
    CFace *d = NULL;
    if (!inst || !frame || !l)
        return list;
    int n = detect((Engine *) inst, (Frame *) frame, &d);
    unsigned char *hit = calloc(l->cap + 1, 1);
    for (int i = 0; i < n; i++) {
        int j = bestOverlap(d[i].box, l->f, l->n);
        if (j >= 0 && iou(d[i].box, l->f[j].box) >= 0.3f) {
            takeDetection(&l->f[j], &d[i]);
            hit[j] = 1;
        } else if (l->n < l->cap) {
            l->f[l->n] = d[i];
            hit[l->n++] = 1;
        }
    }
    for (int j = 0; j < l->n; j++)
        if (hit[j])
            addFace(env, list, &l->f[j]);
    free(hit);
    free(d);
    return list;
}

/* Each listed face follows the detection that overlaps it most; a face that overlaps none is removed. */
ENGINE(jobject, ITrack)(JNIEnv *env, jclass c, jlong inst, jlong frame, jlong faces) {
    jobject list = newList(env);
    FList *l = (FList *) faces;
    CFace *d = NULL;
    if (!inst || !frame || !l)
        return list;
    int n = detect((Engine *) inst, (Frame *) frame, &d);
    for (int i = 0; i < l->n;) {
        int j = bestOverlap(l->f[i].box, d, n);
        if (j < 0) {
            l->n--;
            memmove(&l->f[i], &l->f[i + 1], sizeof(CFace) * (l->n - i));
            continue;
        }
        takeDetection(&l->f[i], &d[j]);
        addFace(env, list, &l->f[i++]);
    }
    free(d);
    return list;
}

ENGINE(jbyte, IProcess)(JNIEnv *env, jclass c, jlong inst, jlong img, jlong facePtr, jbyte withPts) {
    CFace *face = (CFace *) facePtr;
    if (!inst || !img || !face || cropFace((Frame *) img, face))
        return 1;
    if (withPts == 1)
        setPts(face);
    return 0;
}

ENGINE(jbyte, IFaceQuality)(JNIEnv *env, jclass c, jlong inst, jlong facePtr) {
    if (!inst || !facePtr)
        return 1;
    quality((Engine *) inst, (CFace *) facePtr);
    return 0;
}

ENGINE(jbyte, IUpdateFace)(JNIEnv *env, jclass c, jlong inst, jlong facePtr) {
    CFace *f = (CFace *) facePtr;
    if (!inst || !f)
        return 1;
    quality((Engine *) inst, f);
    f->canextract = f->goodquality && (!f->hasfeat || f->iqa > f->featiqa);
    return 0;
}

/* The crop averaged down to 16x16, less its mean, over its L2 norm; a flat crop gives no feature. */
ENGINE(jbyte, IExtractFeature)(JNIEnv *env, jclass c, jlong inst, jlong facePtr) {
    CFace *f = (CFace *) facePtr;
    if (!inst || !f)
        return 1;
    float v[FEAT_LEN], sum = 0, norm = 0;
    for (int i = 0; i < FEAT_LEN; i++) {
        const unsigned char *p = f->crop + i / 16 * 2 * CROP + i % 16 * 2;
        v[i] = (p[0] + p[1] + p[CROP] + p[CROP + 1]) / 4.0f;
        sum += v[i];
    }
    for (int i = 0; i < FEAT_LEN; i++) {
        v[i] -= sum / FEAT_LEN;
        norm += v[i] * v[i];
    }
    f->canextract = 0;
    f->hasfeat = norm > 0;
    if (!f->hasfeat)
        return 1;
    for (int i = 0; i < FEAT_LEN; i++)
        f->feat[i] = v[i] / sqrtf(norm);
    f->featiqa = f->iqa;
    return 0;
}

/* ---------- Face ---------- */

FN(jlong, citrusfacesdk_Face, ICreate)(JNIEnv *env, jclass c) {
    CFace *f = calloc(1, sizeof(CFace));
    f->trackid = -1;
    return (jlong) f;
}

FN(jchar, citrusfacesdk_Face, IDestroy)(JNIEnv *env, jclass c, jlong inst) {
    free((CFace *) inst);
    return 0;
}

#define GETTER(type, name, value) \
    FN(type, citrusfacesdk_Face, name)(JNIEnv *env, jclass c, jlong inst) { \
        CFace *f = (CFace *) inst; \
        return value; \
    }

GETTER(jfloatArray, IBox, floats(env, f->box, 5))
GETTER(jint, IGetTrackid, f->trackid)
GETTER(jbyte, ICANEXTRACTFEAT, f->canextract)
GETTER(jbyte, IIsGoodQuality, f->goodquality)
GETTER(jbyte, IIsGoodSharpness, f->goodsharpness)
GETTER(jbyte, IIsGoodHeadPose, f->goodheadpose)
GETTER(jfloat, ISharpness, f->sharpness)
GETTER(jfloat, IFACESCORE, f->box[4])
GETTER(jfloatArray, IPose, floats(env, f->pose, 3))
GETTER(jfloat, IGetIQA, f->iqa)
GETTER(jfloatArray, I5PTS, floats(env, f->pts, 10))

FN(jobject, citrusfacesdk_Face, IFeat)(JNIEnv *env, jclass c, jlong inst) {
    CFace *f = (CFace *) inst;
    if (!f->hasfeat)
        return NULL;
    jobject o = (*env)->AllocObject(env, (*env)->FindClass(env, "com/qualerix/citrus/citrusfacesdk/Feat"));
    (*env)->SetObjectField(env, o, field(env, o, "feature", "[F"), floats(env, f->feat, FEAT_LEN));
    return o;
}

FN(jobject, citrusfacesdk_Face, IGetImage)(JNIEnv *env, jclass c, jlong inst) {
    CFace *f = (CFace *) inst;
    jobject o = (*env)->AllocObject(env, (*env)->FindClass(env, "com/qualerix/citrus/citrusfacesdk/Image"));
    jbyteArray data = (*env)->NewByteArray(env, CROP * CROP);
    (*env)->SetByteArrayRegion(env, data, 0, CROP * CROP, (const jbyte *) f->crop);
    (*env)->SetObjectField(env, o, field(env, o, "data", "[B"), data);
    (*env)->SetIntField(env, o, field(env, o, "width", "I"), CROP);
    (*env)->SetIntField(env, o, field(env, o, "height", "I"), CROP);
    (*env)->SetIntField(env, o, field(env, o, "type", "I"), 1);
    return o;
}

/* ---------- Faces ---------- */

FN(jlong, citrusfacesdk_Faces, ICreate)(JNIEnv *env, jclass c, jint maxFaces) {
    FList *l = calloc(1, sizeof(FList));
    l->cap = maxFaces;
    l->f = calloc(maxFaces > 0 ? maxFaces : 1, sizeof(CFace));
    return (jlong) l;
}

FN(jchar, citrusfacesdk_Faces, IDestroy)(JNIEnv *env, jclass c, jlong inst) {
    free(((FList *) inst)->f);
    free((FList *) inst);
    return 0;
}

FN(jlong, citrusfacesdk_Faces, Iface)(JNIEnv *env, jclass c, jlong inst, jint i) {
    FList *l = (FList *) inst;
    return i >= 0 && i < l->n ? (jlong) &l->f[i] : 0;
}

FN(jint, citrusfacesdk_Faces, In)(JNIEnv *env, jclass c, jlong inst) {
    return ((FList *) inst)->n;
}

FN(jint, citrusfacesdk_Faces, IAdd)(JNIEnv *env, jclass c, jlong inst, jlong facePtr) {
    FList *l = (FList *) inst;
    if (l->n >= l->cap)
        return -1;
    l->f[l->n] = *(CFace *) facePtr;
    return ++l->n;
}

FN(void, citrusfacesdk_Faces, ICopyTo)(JNIEnv *env, jclass c, jlong inst, jlong otherPtr) {
    FList *l = (FList *) inst, *o = (FList *) otherPtr;
    o->n = l->n < o->cap ? l->n : o->cap;
    memcpy(o->f, l->f, sizeof(CFace) * o->n);
}

/* Each face overwrites the other list's face of the same track id, or joins it while there is room. */
FN(void, citrusfacesdk_Faces, IMergeTo)(JNIEnv *env, jclass c, jlong inst, jlong otherPtr) {
    FList *l = (FList *) inst, *o = (FList *) otherPtr;
    for (int i = 0; i < l->n; i++) {
        int j = 0;
        while (j < o->n && o->f[j].trackid != l->f[i].trackid)
            j++;
        if (j < o->n)
            o->f[j] = l->f[i];
        else if (o->n < o->cap)
            o->f[o->n++] = l->f[i];
    }
}
