/*
 * Stand-in for the barcode scanner's native library (a device driver), not the real one:
 * registerBarcodeCallback starts a thread that hands each line read from the starter's standard
 * input to the handler as one barcode, as a scanner types a code and Enter.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libBarcodeHandlerJNI.so BarcodeHandlerJNI.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static JavaVM *vm;
static jobject handler;

static void *readBarcodes(void *unused) {
    JNIEnv *env;
    char line[1024];
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    jmethodID onBarcode = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "onBarcode", "(Ljava/lang/String;)V");
    while (fgets(line, sizeof line, stdin) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] == '\0') {
            continue;
        }
        jstring barcode = (*env)->NewStringUTF(env, line);
        (*env)->CallVoidMethod(env, handler, onBarcode, barcode);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, barcode);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_de_daltalix_starter_actions_BarcodeHandlerJNI_registerBarcodeCallback(
        JNIEnv *env, jobject self, jobject callback) {
    pthread_t thread;
    (*env)->GetJavaVM(env, &vm);
    handler = (*env)->NewGlobalRef(env, callback);
    pthread_create(&thread, NULL, readBarcodes, NULL);
    pthread_detach(thread);
}
