/*
 * Stand-in for libmbe.so, the game's native engine and renderer, which is not rebuilt here.
 * Every native method of MBE, MBEGLSurfaceView and MBERenderer only prints its name and
 * arguments, through Java's System.out so that the line lands where the app's own output does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Prints a Java string argument, or null. */
static void sayText(JNIEnv *env, const char *name, jstring text, const char *fmt, int a)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    char pattern[128];
    snprintf(pattern, sizeof pattern, "[mbe] %s(%%s%s)", name, fmt);
    say(env, pattern, chars ? chars : "null", a);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBE_nativeHandleKeyboard(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativeHandleKeyboard()"); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBEGLSurfaceView_nativeTouchEvent(JNIEnv *env, jclass cls, jint action, jint x, jint y)
{ say(env, "[mbe] nativeTouchEvent(%d, %d, %d)", action, x, y); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeInit(JNIEnv *env, jobject self, jstring apk, jstring files,
        jint originX, jint originY, jint width, jint height, jint mode, jint colourMode)
{
    const char *apkChars = apk ? (*env)->GetStringUTFChars(env, apk, NULL) : NULL;
    const char *filesChars = files ? (*env)->GetStringUTFChars(env, files, NULL) : NULL;
    say(env, "[mbe] nativeInit(%s, %s, %d, %d, %d, %d, %d, %d)", apkChars ? apkChars : "null",
        filesChars ? filesChars : "null", originX, originY, width, height, mode, colourMode);
    if (apkChars)
        (*env)->ReleaseStringUTFChars(env, apk, apkChars);
    if (filesChars)
        (*env)->ReleaseStringUTFChars(env, files, filesChars);
}

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeRender(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativeRender()"); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeSetDisplayedText(JNIEnv *env, jobject self, jstring text, jint boxType)
{ sayText(env, "nativeSetDisplayedText", text, ", %d", boxType); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeValidateEntry(JNIEnv *env, jobject self, jstring text, jint boxType)
{ sayText(env, "nativeValidateEntry", text, ", %d", boxType); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeDone(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativeDone()"); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativePause(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativePause()"); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeResume(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativeResume()"); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeBack(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativeBack()"); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeRemoveSplash(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativeRemoveSplash()"); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeResize(JNIEnv *env, jobject self, jint w, jint h)
{ say(env, "[mbe] nativeResize(%d, %d)", w, h); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeKeyboardKeyDown(JNIEnv *env, jobject self, jint key)
{ say(env, "[mbe] nativeKeyboardKeyDown(%d)", key); }

JNIEXPORT void JNICALL Java_com_syravan_mbedemo_MBERenderer_nativeUpdateAnimation(JNIEnv *env, jobject self)
{ say(env, "[mbe] nativeUpdateAnimation()"); }
