/*
 * Stand-in of the native "texturetext" library, which keeps the glyph textures that the map
 * renderer draws labels with. It keeps a count of the textures added to each holder; a holder id
 * of 0 asks for a new holder.
 */
#include <jni.h>

#define MAX_HOLDERS 64

static jint textures[MAX_HOLDERS];
static jlong holders = 0;

JNIEXPORT jlong JNICALL Java_com_symetix_texturetext_TextureTextLib_addToTTextHolder(
        JNIEnv *env, jclass cls, jlong holderID, jstring fontName, jint fontSize, jstring texturePath,
        jfloat fontHeight, jint charSize, jint charHeight, jint textureSize, jintArray chars, jobjectArray charRegions) {
    if (holderID <= 0 || holderID > holders) {
        if (holders >= MAX_HOLDERS) return 0;
        holderID = ++holders;
    }
    textures[holderID - 1]++;
    return holderID;
}
