/*
 * GLES10Util.createMovieNDK: makes the mp4 from the numbered JPEGs (and the mp3) by running
 * ffmpeg, the program, without a shell.
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <sys/stat.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL
Java_jp_ralnetro_android_snapdance_sns_GLES10Util_createMovieNDK(JNIEnv *env, jobject thiz,
        jstring imagePattern, jstring soundPath, jstring moviePath, jint width, jint height,
        jint seconds, jint fps, jint count, jboolean audioOn)
{
    const char *image = (*env)->GetStringUTFChars(env, imagePattern, NULL);
    const char *sound = (*env)->GetStringUTFChars(env, soundPath, NULL);
    const char *movie = (*env)->GetStringUTFChars(env, moviePath, NULL);
    char rate[16], frames[16], size[32], duration[16];
    char *argv[40];
    int argc = 0;
    int status = -1;
    pid_t pid;
    struct stat st;

    snprintf(rate, sizeof(rate), "%d", fps);
    snprintf(frames, sizeof(frames), "%d", count);
    snprintf(size, sizeof(size), "%dx%d", width, height);
    snprintf(duration, sizeof(duration), "%d", seconds);

    argv[argc++] = "ffmpeg";
    argv[argc++] = "-nostdin";
    argv[argc++] = "-loglevel";
    argv[argc++] = "error";
    argv[argc++] = "-y";
    /* the numbered frames, from 1 */
    argv[argc++] = "-framerate";
    argv[argc++] = rate;
    argv[argc++] = "-start_number";
    argv[argc++] = "1";
    argv[argc++] = "-i";
    argv[argc++] = (char *)image;
    if (audioOn) {
        argv[argc++] = "-i";
        argv[argc++] = (char *)sound;
    }
    argv[argc++] = "-frames:v";
    argv[argc++] = frames;
    argv[argc++] = "-s";
    argv[argc++] = size;
    argv[argc++] = "-c:v";
    argv[argc++] = "libx264";
    argv[argc++] = "-pix_fmt";
    argv[argc++] = "yuv420p";
    argv[argc++] = "-r";
    argv[argc++] = rate;
    if (audioOn) {
        argv[argc++] = "-c:a";
        argv[argc++] = "aac";
    }
    /* no longer than the given seconds */
    argv[argc++] = "-t";
    argv[argc++] = duration;
    argv[argc++] = (char *)movie;
    argv[argc] = NULL;

    if (posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ) == 0) {
        if (waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
            status = WEXITSTATUS(status);
        } else {
            status = -1;
        }
    }
    if (status == 0 && (stat(movie, &st) != 0 || st.st_size == 0)) {
        status = -1;
    }

    (*env)->ReleaseStringUTFChars(env, imagePattern, image);
    (*env)->ReleaseStringUTFChars(env, soundPath, sound);
    (*env)->ReleaseStringUTFChars(env, moviePath, movie);
    return status;
}
