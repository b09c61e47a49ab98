/*
 * Stand-in of the native map model and of the renderer state behind GL2JNILib. A map is read from
 * the file "map.txt" in the folder given to loadMap, in this stand-in's own plain format, one item
 * a line ('#' starts a comment):
 *   floor <num> <name>
 *   dest <id> <floor num> <x> <y> <width> <height> <label>
 * where x, y, width and height place the destination's box in a 1000 x 1000 map space.
 * The handle returned by loadMap is the address of the loaded map; 0 means no map.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define MAX_ITEMS 256

typedef struct { int num; char name[128]; } Floor;
typedef struct { int id, floor, x, y, w, h; char label[128]; } Dest;
typedef struct {
    Floor floors[MAX_ITEMS]; int nfloors;
    Dest dests[MAX_ITEMS]; int ndests;
    int currentFloor, currentDest, attached, sprites;
} Map;

static void trim(char *s) {
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ')) s[--n] = 0;
}

JNIEXPORT jlong JNICALL Java_com_symetix_mapmodel_MapDataLib_loadMap(JNIEnv *env, jclass cls, jstring mapPath) {
    const char *dir = (*env)->GetStringUTFChars(env, mapPath, NULL);
    char path[4096], line[512];
    snprintf(path, sizeof path, "%s%smap.txt", dir, dir[0] && dir[strlen(dir) - 1] == '/' ? "" : "/");
    (*env)->ReleaseStringUTFChars(env, mapPath, dir);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    Map *m = calloc(1, sizeof(Map));
    while (fgets(line, sizeof line, f)) {
        int n = 0;
        trim(line);
        if (m->nfloors < MAX_ITEMS && sscanf(line, "floor %d %n", &m->floors[m->nfloors].num, &n) == 1 && n > 0) {
            strncpy(m->floors[m->nfloors].name, line + n, 127);
            m->nfloors++;
        } else if (m->ndests < MAX_ITEMS) {
            Dest *d = &m->dests[m->ndests];
            if (sscanf(line, "dest %d %d %d %d %d %d %n", &d->id, &d->floor, &d->x, &d->y, &d->w, &d->h, &n) == 6 && n > 0) {
                strncpy(d->label, line + n, 127);
                m->ndests++;
            }
        }
    }
    fclose(f);
    if (m->nfloors == 0) { free(m); return 0; }
    m->currentFloor = m->floors[0].num;
    m->currentDest = -1;
    return (jlong) (intptr_t) m;
}

JNIEXPORT jobjectArray JNICALL Java_com_symetix_mapmodel_MapDataLib_getFloors(JNIEnv *env, jclass cls, jlong ptr) {
    Map *m = (Map *) (intptr_t) ptr;
    jclass fc = (*env)->FindClass(env, "com/symetix/mapmodel/FloarInfo");
    jmethodID ctor = (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;I)V");
    int n = m ? m->nfloors : 0;
    jobjectArray arr = (*env)->NewObjectArray(env, n, fc, NULL);
    for (int i = 0; i < n; i++) {
        jstring name = (*env)->NewStringUTF(env, m->floors[i].name);
        (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewObject(env, fc, ctor, name, m->floors[i].num));
    }
    return arr;
}

JNIEXPORT void JNICALL Java_com_symetix_mapmodel_MapDataLib_cleanMap(JNIEnv *env, jclass cls, jlong ptr) {
    free((Map *) (intptr_t) ptr);
}

JNIEXPORT void JNICALL Java_com_symetix_neomapplib_controls_GL2JNILib_attachMapData(JNIEnv *env, jclass cls, jlong ptr, jint arg) {
    if (ptr) ((Map *) (intptr_t) ptr)->attached = 1;
}

JNIEXPORT void JNICALL Java_com_symetix_neomapplib_controls_GL2JNILib_detachMapData(JNIEnv *env, jclass cls, jlong ptr) {
    if (ptr) ((Map *) (intptr_t) ptr)->attached = 0;
}

JNIEXPORT void JNICALL Java_com_symetix_neomapplib_controls_GL2JNILib_switchFloor(JNIEnv *env, jclass cls, jlong ptr, jint floor) {
    Map *m = (Map *) (intptr_t) ptr;
    if (!m) return;
    for (int i = 0; i < m->nfloors; i++)
        if (m->floors[i].num == floor) m->currentFloor = floor;
}

JNIEXPORT jint JNICALL Java_com_symetix_neomapplib_controls_GL2JNILib_getFloorByDestId(JNIEnv *env, jclass cls, jlong ptr, jint destId) {
    Map *m = (Map *) (intptr_t) ptr;
    for (int i = 0; m && i < m->ndests; i++)
        if (m->dests[i].id == destId) return m->dests[i].floor;
    return -1;
}

JNIEXPORT void JNICALL Java_com_symetix_neomapplib_controls_GL2JNILib_goToDest(JNIEnv *env, jclass cls, jlong ptr, jint destId) {
    Map *m = (Map *) (intptr_t) ptr;
    for (int i = 0; m && i < m->ndests; i++)
        if (m->dests[i].id == destId) m->currentDest = destId;
}

JNIEXPORT jint JNICALL Java_com_symetix_neomapplib_controls_GL2JNILib_getCurrentFloorNum(JNIEnv *env, jclass cls, jlong ptr) {
    Map *m = (Map *) (intptr_t) ptr;
    return m ? m->currentFloor : -1;
}

JNIEXPORT jintArray JNICALL Java_com_symetix_neomapplib_controls_GL2JNILib_getFloorDests(JNIEnv *env, jclass cls, jlong ptr) {
    Map *m = (Map *) (intptr_t) ptr;
    jint buf[MAX_ITEMS * 5];
    int n = 0;
    for (int i = 0; m && m->attached && i < m->ndests; i++) {
        Dest *d = &m->dests[i];
        if (d->floor != m->currentFloor) continue;
        buf[n++] = d->id; buf[n++] = d->x; buf[n++] = d->y; buf[n++] = d->w; buf[n++] = d->h;
    }
    jintArray arr = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, arr, 0, n, buf);
    return arr;
}

/* Bubble sprites that the renderer would draw over a destination; the stand-in draws none. */
JNIEXPORT void JNICALL Java_com_symetix_neomapplib_sprites_MapBubble_addSprite(JNIEnv *env, jclass cls, jint layer, jstring extUrl,
        jstring path, jint texHandle, jint width, jint height, jint boxW, jint boxH, jint offsetX, jint offsetY) {
}
