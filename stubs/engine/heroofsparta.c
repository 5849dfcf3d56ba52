/*
 * Stand-in for the game's native engine, libheroofsparta. The real engine (game logic and GL
 * rendering) is not rebuilt here: every native method that the Java side declares prints one line
 * with its name and arguments, so that a run shows what the engine received, and does nothing
 * else. The lines go to standard output, or are appended to the file named by ENGINE_LOG when it
 * is set and not empty.
 * nativeCanInterrupt answers 1; nativeGetTotalSounds and nativeGetTotalMusics answer the 95
 * sounds N.ogg and 16 musics m_N.ogg that the installer lists.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(cls, name) Java_com_solsatra_android_GAND_GloftSPAW_HeroOfSparta_##cls##_##name

static void say(const char *fmt, ...)
{
	const char *path = getenv("ENGINE_LOG");
	FILE *out = path && *path ? fopen(path, "a") : stdout;
	va_list ap;
	if (!out)
		return;
	va_start(ap, fmt);
	vfprintf(out, fmt, ap);
	va_end(ap);
	fputc('\n', out);
	if (out == stdout)
		fflush(out);
	else
		fclose(out);
}

/* HeroOfSparta */
JNIEXPORT void JNICALL FN(HeroOfSparta, nativeInit)(JNIEnv *env, jclass c, jint isDemo) { say("HeroOfSparta.nativeInit %d", isDemo); }
JNIEXPORT jint JNICALL FN(HeroOfSparta, nativeCanInterrupt)(JNIEnv *env, jclass c) { say("HeroOfSparta.nativeCanInterrupt"); return 1; }
JNIEXPORT void JNICALL FN(HeroOfSparta, nativeOnTouch)(JNIEnv *env, jclass c, jint id, jint action, jint x, jint y) { say("HeroOfSparta.nativeOnTouch %d %d %d %d", id, action, x, y); }
JNIEXPORT void JNICALL FN(HeroOfSparta, nativeSetOnKeyDown)(JNIEnv *env, jclass c, jint keyCode) { say("HeroOfSparta.nativeSetOnKeyDown %d", keyCode); }
JNIEXPORT void JNICALL FN(HeroOfSparta, nativeSetOnKeyUp)(JNIEnv *env, jclass c, jint keyCode) { say("HeroOfSparta.nativeSetOnKeyUp %d", keyCode); }

/* GameRenderer */
JNIEXPORT void JNICALL FN(GameRenderer, nativeGetJNIEnv)(JNIEnv *env, jobject o) { say("GameRenderer.nativeGetJNIEnv"); }
JNIEXPORT void JNICALL FN(GameRenderer, nativeInit)(JNIEnv *env, jclass c, jint flag, jint width, jint height) { say("GameRenderer.nativeInit %d %d %d", flag, width, height); }
JNIEXPORT void JNICALL FN(GameRenderer, nativeResize)(JNIEnv *env, jclass c, jint width, jint height) { say("GameRenderer.nativeResize %d %d", width, height); }
JNIEXPORT void JNICALL FN(GameRenderer, nativeRender)(JNIEnv *env, jclass c) { say("GameRenderer.nativeRender"); }
JNIEXPORT void JNICALL FN(GameRenderer, nativeDone)(JNIEnv *env, jclass c) { say("GameRenderer.nativeDone"); }

/* GameGLSurfaceView */
JNIEXPORT void JNICALL FN(GameGLSurfaceView, nativeResume)(JNIEnv *env, jobject o) { say("GameGLSurfaceView.nativeResume"); }
JNIEXPORT void JNICALL FN(GameGLSurfaceView, nativePause)(JNIEnv *env, jobject o) { say("GameGLSurfaceView.nativePause"); }

/* GLMediaPlayer */
JNIEXPORT void JNICALL FN(GLMediaPlayer, nativeInit)(JNIEnv *env, jclass c, jint level) { say("GLMediaPlayer.nativeInit %d", level); }
JNIEXPORT jint JNICALL FN(GLMediaPlayer, nativeGetTotalSounds)(JNIEnv *env, jclass c) { say("GLMediaPlayer.nativeGetTotalSounds"); return 95; }
JNIEXPORT jint JNICALL FN(GLMediaPlayer, nativeGetTotalMusics)(JNIEnv *env, jclass c) { say("GLMediaPlayer.nativeGetTotalMusics"); return 16; }
JNIEXPORT void JNICALL FN(GLMediaPlayer, nativeSetStopOnSound)(JNIEnv *env, jclass c, jint set) { say("GLMediaPlayer.nativeSetStopOnSound %d", set); }
JNIEXPORT void JNICALL FN(GLMediaPlayer, nativeSetStopOnMusic)(JNIEnv *env, jclass c, jint set) { say("GLMediaPlayer.nativeSetStopOnMusic %d", set); }

/* GLResLoader */
JNIEXPORT void JNICALL FN(GLResLoader, nativeInit)(JNIEnv *env, jclass c, jint init) { say("GLResLoader.nativeInit %d", init); }
