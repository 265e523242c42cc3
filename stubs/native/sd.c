/*
 * Stand-in for the app's native library "sd" (loaded by util/productinfohelp).
 * The real library is not available here. This one holds no secret and decodes nothing:
 * each function the app calls returns a value that the run configures in the environment.
 *   n1p() -> SD_APP_ID        (Parse application id, nameProd)
 *   p()   -> SD_CLIENT_KEY    (Parse client key, passwordProd)
 *   fw1() -> SD_FIRMWARE_KEY  (hex AES key of the firmware files, firmwarePassword)
 * An unset variable gives "".
 */
#include <jni.h>
#include <stdlib.h>

static jstring fromEnv(JNIEnv *env, const char *name)
{
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL Java_tw_com_quaravio_smartdiaper_util_productinfohelp_n1p(JNIEnv *env, jobject self)
{
    return fromEnv(env, "SD_APP_ID");
}

JNIEXPORT jstring JNICALL Java_tw_com_quaravio_smartdiaper_util_productinfohelp_p(JNIEnv *env, jobject self)
{
    return fromEnv(env, "SD_CLIENT_KEY");
}

JNIEXPORT jstring JNICALL Java_tw_com_quaravio_smartdiaper_util_productinfohelp_fw1(JNIEnv *env, jobject self)
{
    return fromEnv(env, "SD_FIRMWARE_KEY");
}
