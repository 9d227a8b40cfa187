/*
 * Stand-in for the player's native library libmelrizo, which is not part of this tree. Each of App's
 * native key getters hands back the Java system property "melrizo.<getter name>" that the run sets
 * (the local stand-in server's address, test keys), or "" when the run sets none. It holds no keys.
 * Built by scripts/android-resources.sh with gcc into target/native/libmelrizo.so.
 */
#include <jni.h>

static jstring setting(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    char key[96] = "melrizo.";
    int i = 8;
    for (const char *c = name; *c && i < 95; c++) key[i++] = *c;
    key[i] = 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
}

#define GETTER(name) \
    JNIEXPORT jstring JNICALL Java_com_melrizo_player_App_##name(JNIEnv *env, jobject app) { \
        return setting(env, #name); \
    }

GETTER(secretKeyX96Prod)
GETTER(secretKeyX96)
GETTER(accessKeyIdApiV5)
GETTER(secretAccessKeyApiV5)
GETTER(accessKeyIdWeb)
GETTER(secretAccessKeyWeb)
GETTER(accessKeyIdPoP)
GETTER(secretAccessKeyPoP)
GETTER(accessKeyId)
GETTER(secretAccessKey)
GETTER(accessKeyIdMdm)
GETTER(secretAccessKeyMdm)
GETTER(provisioningIv)
GETTER(provisioningKey)
GETTER(aesIv)
GETTER(aesSalt)
GETTER(appUrlKeyApiV5)
GETTER(aericastUrlKeyApiV5)
GETTER(testCrash)
GETTER(aesPassword)
