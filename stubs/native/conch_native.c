/* Stand-in for the native libraries (cocos2d, extension, leadingame, a downloaded libconch.so): the engine and
   the game's native code are not rebuilt. Built into each of them; exports the natives of PlatformFunc. */
#include <jni.h>

#define VOID_NATIVE(name, ...) JNIEXPORT void JNICALL Java_com_brivotor_conch_PlatformFunc_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__) {}

VOID_NATIVE(setPlatformClassName, jstring className)
VOID_NATIVE(onActivityResume)
VOID_NATIVE(onActivityPause)
VOID_NATIVE(onPlatformLoginSuccess, jstring userId, jstring token)
VOID_NATIVE(onPlatformViewClose, jint view)
VOID_NATIVE(onPlatformLoginFailed)
VOID_NATIVE(onPlatformLoginOut)

/* key 3 asks for the delay of the "come back" reminder, in seconds */
JNIEXPORT jstring JNICALL Java_com_brivotor_conch_PlatformFunc_transformExtDataJ2C(JNIEnv *env, jclass cls, jint key, jstring extData) {
	return (*env)->NewStringUTF(env, key == 3 ? "{\"result\":3600}" : "");
}
