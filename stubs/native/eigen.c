/*
 * Stand-in of the native "eigen" library (a linear-algebra library that the map model links
 * against). The map stand-in needs none of it; this only lets MapDataLib load it.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
