/*
 * Stand-in for the game's native engine library: it exports the six native methods of
 * com.milevo.SKPLANET.HSPInterface, through which the platform hands the engine its results.
 * Each call prints one line with its name and arguments, and hands the same line to
 * standin.EngineRecorder so that tests can read what the engine received.
 */
#include <jni.h>
#include <stdio.h>

static void emit(JNIEnv *env, const char *line)
{
    printf("%s\n", line);
    fflush(stdout);
    jclass recorder = (*env)->FindClass(env, "standin/EngineRecorder");
    if (recorder == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID record = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;)V");
    if (record != NULL) {
        jstring text = (*env)->NewStringUTF(env, line);
        (*env)->CallStaticVoidMethod(env, recorder, record, text);
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, recorder);
}

/* A Java string as UTF-8 in buf, "(null)" for null. */
static const char *text(JNIEnv *env, jstring value, char *buf, size_t size)
{
    if (value == NULL) {
        snprintf(buf, size, "(null)");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return buf;
}

JNIEXPORT void JNICALL Java_com_milevo_SKPLANET_HSPInterface_nativeLoginComplete(
        JNIEnv *env, jclass cls, jboolean res, jint errcode)
{
    char line[128];
    snprintf(line, sizeof line, "nativeLoginComplete res=%s errcode=%d", res ? "true" : "false", (int) errcode);
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_milevo_SKPLANET_HSPInterface_nativeResponseFriendsList(
        JNIEnv *env, jclass cls, jstring json)
{
    char value[16384], line[16500];
    snprintf(line, sizeof line, "nativeResponseFriendsList json=%s", text(env, json, value, sizeof value));
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_milevo_SKPLANET_HSPInterface_nativeResponseRanking(
        JNIEnv *env, jclass cls, jint code, jstring json)
{
    char value[16384], line[16500];
    snprintf(line, sizeof line, "nativeResponseRanking code=%d json=%s", (int) code, text(env, json, value, sizeof value));
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_milevo_SKPLANET_HSPInterface_nativeResponsePurchaseProduct(
        JNIEnv *env, jclass cls, jint code, jstring productId)
{
    char value[512], line[600];
    snprintf(line, sizeof line, "nativeResponsePurchaseProduct code=%d productId=%s", (int) code,
            text(env, productId, value, sizeof value));
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_milevo_SKPLANET_HSPInterface_nativeDeliveryComplete(
        JNIEnv *env, jclass cls, jstring itemId, jstring sentMemberNo, jstring transactionId,
        jstring itemSequence, jstring receipt)
{
    char a[512], b[512], c[512], d[512], e[2048], line[4200];
    snprintf(line, sizeof line, "nativeDeliveryComplete itemId=%s sentMemberNo=%s transactionId=%s itemSequence=%s receipt=%s",
            text(env, itemId, a, sizeof a), text(env, sentMemberNo, b, sizeof b), text(env, transactionId, c, sizeof c),
            text(env, itemSequence, d, sizeof d), text(env, receipt, e, sizeof e));
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_milevo_SKPLANET_HSPInterface_nativeResponseProductPriceInfo(
        JNIEnv *env, jclass cls, jint code, jstring productId, jstring productName, jstring currency,
        jint price, jint otherPrice)
{
    char a[512], b[512], c[64], line[1200];
    snprintf(line, sizeof line, "nativeResponseProductPriceInfo code=%d productId=%s productName=%s currency=%s price=%d otherPrice=%d",
            (int) code, text(env, productId, a, sizeof a), text(env, productName, b, sizeof b),
            text(env, currency, c, sizeof c), (int) price, (int) otherPrice);
    emit(env, line);
}
