/*
 * CrashReport-lib: the native side of CallMain. Catches fatal signals, builds the native report
 * (signal, code, fault address and the stack frames from the faulting one down) and hands it to
 * CallMain.dump on a thread of its own, attached to the VM at install time, while the crashed
 * thread waits in the handler. The signal then goes on to the handlers that were there before.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <semaphore.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/prctl.h>
#include <ucontext.h>
#include <unwind.h>

#define COUNT 5
static const int signals[COUNT] = {SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL};
static const char *names[COUNT] = {"SIGSEGV", "SIGABRT", "SIGBUS", "SIGFPE", "SIGILL"};
static struct sigaction previous[COUNT];
static int installed = 0;

static JavaVM *vm = NULL;
static jobject callMain = NULL;
static jmethodID dump = NULL;
static sem_t crashed, dumped;
static char threadName[16];
static char linuxCrashInfo[16384];

struct Backtrace {
    uintptr_t faultPc; /* frames above it belong to the handler */
    int found;
    int frame;
    size_t length;
};

static uintptr_t faultingPc(void *context) {
#if defined(__aarch64__)
    return ((ucontext_t *)context)->uc_mcontext.pc;
#elif defined(__x86_64__)
    return ((ucontext_t *)context)->uc_mcontext.gregs[REG_RIP];
#else
    return 0;
#endif
}

static void append(struct Backtrace *bt, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int n = vsnprintf(linuxCrashInfo + bt->length, sizeof(linuxCrashInfo) - bt->length, format, args);
    va_end(args);
    if (n > 0 && bt->length + n < sizeof(linuxCrashInfo)) bt->length += n;
}

static _Unwind_Reason_Code addFrame(struct _Unwind_Context *context, void *arg) {
    struct Backtrace *bt = arg;
    uintptr_t pc = _Unwind_GetIP(context);
    if (!bt->found && pc != bt->faultPc) return _URC_NO_REASON;
    bt->found = 1;
    Dl_info info;
    if (dladdr((void *)pc, &info) && info.dli_fname) {
        append(bt, "#%02d pc %p %s (%s)\n", bt->frame++, (void *)pc, info.dli_fname, info.dli_sname ? info.dli_sname : "?");
    } else {
        append(bt, "#%02d pc %p\n", bt->frame++, (void *)pc);
    }
    return bt->frame < 64 ? _URC_NO_REASON : _URC_END_OF_STACK;
}

static void restore(void) {
    if (!installed) return;
    installed = 0;
    for (int i = 0; i < COUNT; i++) sigaction(signals[i], &previous[i], NULL);
}

static void onSignal(int sig, siginfo_t *si, void *context) {
    int i = 0;
    while (signals[i] != sig) i++;
    prctl(PR_GET_NAME, threadName);
    struct Backtrace bt = {faultingPc(context), 0, 0, 0};
    append(&bt, "Linux Signal %s(%d) code %d fault addr %p\nNative StackTrace\n", names[i], sig, si->si_code, si->si_addr);
    _Unwind_Backtrace(addFrame, &bt);
    if (!bt.found) { /* no faulting frame known: all frames */
        bt.found = 1;
        _Unwind_Backtrace(addFrame, &bt);
    }
    sem_post(&crashed);
    while (sem_wait(&dumped) != 0) {}
    /* dump ends in Uninstall; returning lets the previous handlers take the signal again */
    restore();
}

static void *dumpLoop(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "CrashReport", NULL};
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &args);
    for (;;) {
        while (sem_wait(&crashed) != 0) {}
        jstring name = (*env)->NewStringUTF(env, threadName);
        jstring info = (*env)->NewStringUTF(env, linuxCrashInfo);
        (*env)->CallVoidMethod(env, callMain, dump, name, info);
        (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, info);
        sem_post(&dumped);
    }
    return unused;
}

JNIEXPORT jint JNICALL Java_com_zallarix_crashreport_CallMain_setCatchSignalJNI(JNIEnv *env, jobject thiz) {
    if (installed) return 0;
    if (callMain != NULL) (*env)->DeleteGlobalRef(env, callMain);
    callMain = (*env)->NewGlobalRef(env, thiz);
    dump = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "dump", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (vm == NULL) {
        pthread_t thread;
        (*env)->GetJavaVM(env, &vm);
        sem_init(&crashed, 0, 0);
        sem_init(&dumped, 0, 0);
        if (pthread_create(&thread, NULL, dumpLoop, NULL) != 0) {
            vm = NULL;
            return -1;
        }
    }
    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = onSignal;
    action.sa_flags = SA_SIGINFO;
    for (int i = 0; i < COUNT; i++) sigaction(signals[i], &action, &previous[i]);
    installed = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zallarix_crashreport_CallMain_clearCatchSignalJNI(JNIEnv *env, jobject thiz) {
    restore();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zallarix_crashreport_CallMain_crashJNI(JNIEnv *env, jobject thiz, jint testCode) {
    volatile int *volatile nowhere = NULL;
    *nowhere = testCode; /* raises SIGSEGV */
    return testCode;
}
