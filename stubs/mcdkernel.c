/*
 * Stand-in for the native MCD kernel.
 *
 * The real kernel drives vehicle interfaces and ECUs and cannot be had here. This library
 * implements the JNI natives of asam.d.imp.MCDSystemImp, MCDVersionImp and MCDProjectImp with
 * plain records of its own, so that the Java side runs: it keeps projects, properties, interfaces
 * and states as the caller sets them, and talks to no vehicle. A handle is a pointer to one of its
 * records; every native takes a 0 handle and answers 0, false or null.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>

#define TEXT_SIZE 256
#define SYS(name) JNICALL Java_asam_d_imp_MCDSystemImp_asamMCDSystemImp##name

enum kind { PROJECT, VALUE, PROPERTY, HANDLER, DROPPED, LIST };

/* A project, a value, a property (ref: its value handle), an event handler (ref: its global
 * reference) or a list of names. */
typedef struct Record {
    struct Record *next;
    enum kind kind;
    jlong ref;
    char text[TEXT_SIZE];
} Record;

typedef struct {
    int major, minor, revision;
} Version;

typedef struct {
    Record *records;          /* every record this system handed out, freed with it */
    Record *active;           /* the active project, or NULL */
    Record configuration;     /* the config or home path the system was made with */
    Record descriptions;      /* the names of the projects */
    Record interfaces;        /* the names of the detected interfaces */
    Record propertyNames;
    long interfaceCount;
    int prepared, locked, accepted, vciPrepared;
} System;

static const Version kernelVersion = { 1, 0, 0 };
static const Version asamVersion = { 3, 0, 0 };
static Record enumValue = { NULL, VALUE, 0, "eSTANDIN" };
static Record pduApiNames = { NULL, LIST, 0, "STANDIN_PDU_API" };

static System *sys(jlong ptr) { return (System *)(intptr_t)ptr; }
static jlong handle(const void *p) { return (jlong)(intptr_t)p; }

static void copyString(JNIEnv *env, jstring s, char *out) {
    out[0] = '\0';
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, TEXT_SIZE, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static Record *findByName(System *s, enum kind kind, const char *name) {
    for (Record *r = s->records; r; r = r->next)
        if (r->kind == kind && strcmp(r->text, name) == 0)
            return r;
    return NULL;
}

static Record *findByHandle(System *s, enum kind kind, jlong h) {
    for (Record *r = s->records; r; r = r->next)
        if (r->kind == kind && handle(r) == h)
            return r;
    return NULL;
}

static Record *add(System *s, enum kind kind, const char *name) {
    Record *r = calloc(1, sizeof(Record));
    r->kind = kind;
    snprintf(r->text, TEXT_SIZE, "%s", name);
    r->next = s->records;
    s->records = r;
    return r;
}

/* The record of that kind and name, made when there is none. */
static Record *named(JNIEnv *env, System *s, enum kind kind, jstring name) {
    char text[TEXT_SIZE];
    copyString(env, name, text);
    Record *r = findByName(s, kind, text);
    return r ? r : add(s, kind, text);
}

/* Writes the names of all records of a kind, comma-separated, into out. */
static jlong list(System *s, enum kind kind, Record *out) {
    out->kind = LIST;
    out->text[0] = '\0';
    for (Record *r = s->records; r; r = r->next)
        if (r->kind == kind) {
            size_t n = strlen(out->text);
            snprintf(out->text + n, TEXT_SIZE - n, "%s%s", n ? "," : "", r->text);
        }
    return handle(out);
}

static jlong activate(JNIEnv *env, System *s, jstring name) {
    if (!s || !name || (*env)->GetStringUTFLength(env, name) == 0)
        return 0;
    s->active = named(env, s, PROJECT, name);
    return handle(s->active);
}

JNIEXPORT jlong SYS(New)(JNIEnv *env, jclass cls, jstring configFile) {
    System *s = calloc(1, sizeof(System));
    copyString(env, configFile, s->configuration.text);
    return handle(s);
}

JNIEXPORT void SYS(Finalize)(JNIEnv *env, jclass cls, jlong ptr) {
    System *s = sys(ptr);
    if (!s)
        return;
    while (s->records) {
        Record *r = s->records;
        s->records = r->next;
        if (r->kind == HANDLER)
            (*env)->DeleteGlobalRef(env, (jobject)(intptr_t)r->ref);
        free(r);
    }
    free(s);
}

JNIEXPORT jlong SYS(SelectProjectByName)(JNIEnv *env, jclass cls, jlong ptr, jstring projectName) {
    return activate(env, sys(ptr), projectName);
}

/* A project description and its project are one record here. */
JNIEXPORT jlong SYS(SelectProject)(JNIEnv *env, jclass cls, jlong ptr, jlong description) {
    System *s = sys(ptr);
    Record *r = s ? findByHandle(s, PROJECT, description) : NULL;
    if (r)
        s->active = r;
    return handle(r);
}

JNIEXPORT jlong SYS(EnableSimModeNSF)(JNIEnv *env, jclass cls, jlong ptr, jstring simParameter) {
    return activate(env, sys(ptr), simParameter);
}

JNIEXPORT jlong SYS(GetActiveProject)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(sys(ptr)->active) : 0;
}

JNIEXPORT jlong SYS(DeselectProject)(JNIEnv *env, jclass cls, jlong ptr) {
    if (sys(ptr)) {
        sys(ptr)->active = NULL;
        sys(ptr)->prepared = 0;
    }
    return 0;
}

JNIEXPORT jlong SYS(GetDbProjectDescriptions)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? list(sys(ptr), PROJECT, &sys(ptr)->descriptions) : 0;
}

JNIEXPORT jlong SYS(GetDbProjectConfiguration)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(&sys(ptr)->configuration) : 0;
}

JNIEXPORT jlong SYS(GetVersion)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(&kernelVersion) : 0;
}

JNIEXPORT jlong SYS(GetASAMMCDVersion)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(&asamVersion) : 0;
}

/* 0 with no project, 1 with a project selected, 2 once the interface is prepared. */
JNIEXPORT jint SYS(GetState)(JNIEnv *env, jclass cls, jlong ptr) {
    System *s = sys(ptr);
    return (!s || !s->active) ? 0 : s->prepared ? 2 : 1;
}

JNIEXPORT jlong SYS(PrepareInterface)(JNIEnv *env, jclass cls, jlong ptr) {
    if (sys(ptr))
        sys(ptr)->prepared = 1;
    return 0;
}

JNIEXPORT jlong SYS(UnprepareInterface)(JNIEnv *env, jclass cls, jlong ptr) {
    if (sys(ptr))
        sys(ptr)->prepared = 0;
    return 0;
}

JNIEXPORT jlong SYS(LockServer)(JNIEnv *env, jclass cls, jlong ptr) {
    if (sys(ptr))
        sys(ptr)->locked = 1;
    return 0;
}

JNIEXPORT jlong SYS(UnlockServer)(JNIEnv *env, jclass cls, jlong ptr) {
    if (sys(ptr))
        sys(ptr)->locked = 0;
    return 0;
}

JNIEXPORT jint SYS(GetLockState)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? sys(ptr)->locked : 0;
}

/* The interfaces named in the parameter, comma-separated, are the connected ones. */
JNIEXPORT void SYS(DetectInterfaces)(JNIEnv *env, jclass cls, jlong ptr, jstring parameter) {
    System *s = sys(ptr);
    if (!s)
        return;
    s->interfaces.kind = LIST;
    copyString(env, parameter, s->interfaces.text);
    s->interfaceCount = 0;
    for (char *p = s->interfaces.text; *p; p++)
        if (*p != ',' && (p == s->interfaces.text || p[-1] == ','))
            s->interfaceCount++;
}

JNIEXPORT jlong SYS(GetInterfaceNumber)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? sys(ptr)->interfaceCount : 0;
}

JNIEXPORT jlong SYS(GetConnectedInterfaces)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(&sys(ptr)->interfaces) : 0;
}

JNIEXPORT jlong SYS(GetCurrentInterfaces)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(&sys(ptr)->interfaces) : 0;
}

JNIEXPORT void SYS(PrepareVciAccessLayer)(JNIEnv *env, jclass cls, jlong ptr) {
    if (sys(ptr))
        sys(ptr)->vciPrepared = 1;
}

JNIEXPORT void SYS(UnprepareVciAccessLayer)(JNIEnv *env, jclass cls, jlong ptr) {
    if (sys(ptr))
        sys(ptr)->vciPrepared = 0;
}

JNIEXPORT void SYS(SetProperty)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jlong valuePtr) {
    if (sys(ptr))
        named(env, sys(ptr), PROPERTY, name)->ref = valuePtr;
}

/* The property of that name, or NULL. */
static Record *property(JNIEnv *env, jlong ptr, jstring name) {
    char text[TEXT_SIZE];
    copyString(env, name, text);
    return sys(ptr) ? findByName(sys(ptr), PROPERTY, text) : NULL;
}

JNIEXPORT jlong SYS(GetProperty)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    Record *r = property(env, ptr, name);
    return r ? r->ref : 0;
}

JNIEXPORT void SYS(ResetProperty)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    Record *r = property(env, ptr, name);
    if (r)
        r->kind = DROPPED;
}

JNIEXPORT jlong SYS(GetPropertyNames)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? list(sys(ptr), PROPERTY, &sys(ptr)->propertyNames) : 0;
}

JNIEXPORT jlong SYS(GetSystemParameter)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    return sys(ptr) ? handle(named(env, sys(ptr), VALUE, name)) : 0;
}

JNIEXPORT jlong SYS(UnsupportedComParametersAccepted)(JNIEnv *env, jclass cls, jlong ptr, jboolean accepted) {
    if (sys(ptr))
        sys(ptr)->accepted = accepted;
    return 0;
}

JNIEXPORT jboolean SYS(IsUnsupportedComParametersAccepted)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) && sys(ptr)->accepted;
}

/* Keeps a global reference to the handler; its record is the handle. */
JNIEXPORT jlong SYS(SetEventHandler)(JNIEnv *env, jclass cls, jlong ptr, jobject handler) {
    if (!sys(ptr))
        return 0;
    Record *r = add(sys(ptr), HANDLER, "");
    r->ref = handle((*env)->NewGlobalRef(env, handler));
    return handle(r);
}

JNIEXPORT jlong SYS(ReleaseEventHandler)(JNIEnv *env, jclass cls, jlong ptr, jlong h) {
    Record *r = sys(ptr) ? findByHandle(sys(ptr), HANDLER, h) : NULL;
    if (r) {
        (*env)->DeleteGlobalRef(env, (jobject)(intptr_t)r->ref);
        r->kind = DROPPED;
    }
    return 0;
}

/* MCDEventHandler has no member to call. */
JNIEXPORT void SYS(TriggerVCLEvent)(JNIEnv *env, jclass cls, jlong ptr) {
}

/* Forgets the active project, the properties and the interfaces. */
JNIEXPORT void SYS(RemoveInstance)(JNIEnv *env, jclass cls, jlong ptr) {
    System *s = sys(ptr);
    if (!s)
        return;
    s->active = NULL;
    s->prepared = 0;
    for (Record *r = s->records; r; r = r->next)
        if (r->kind == PROPERTY)
            r->kind = DROPPED;
    s->interfaces.text[0] = '\0';
    s->interfaceCount = 0;
}

JNIEXPORT jstring SYS(GetShortName)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? (*env)->NewStringUTF(env, "MCD_KERNEL_STANDIN") : NULL;
}

JNIEXPORT jstring SYS(GetLongName)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? (*env)->NewStringUTF(env, "Stand-in for the native MCD kernel") : NULL;
}

JNIEXPORT jstring SYS(GetDescription)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? (*env)->NewStringUTF(env, "Keeps the system's state; drives no vehicle interface.") : NULL;
}

JNIEXPORT jint SYS(GetObjectType)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? 1 : 0;
}

JNIEXPORT jint SYS(GetServerType)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? 1 : 0;
}

JNIEXPORT jlong SYS(GetEnumValue)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(&enumValue) : 0;
}

JNIEXPORT jlong SYS(GetPduApiNamesNSF)(JNIEnv *env, jclass cls, jlong ptr) {
    return sys(ptr) ? handle(&pduApiNames) : 0;
}

JNIEXPORT jbyteArray SYS(GetSeedForMacNSF)(JNIEnv *env, jclass cls) {
    jbyte seed[16];
    if (getrandom(seed, sizeof seed, 0) != sizeof seed)
        return NULL;
    jbyteArray result = (*env)->NewByteArray(env, sizeof seed);
    (*env)->SetByteArrayRegion(env, result, 0, sizeof seed, seed);
    return result;
}

/* The authorization check stays in force: the stand-in accepts no MAC. */
JNIEXPORT jlong SYS(SendMacNSF)(JNIEnv *env, jclass cls, jbyteArray mac) {
    return 0;
}

JNIEXPORT jboolean SYS(IsAuthorized)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_asam_d_imp_MCDVersionImp_asamMCDVersionImpGetMajor(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr ? ((const Version *)(intptr_t)ptr)->major : 0;
}

JNIEXPORT jint JNICALL Java_asam_d_imp_MCDVersionImp_asamMCDVersionImpGetMinor(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr ? ((const Version *)(intptr_t)ptr)->minor : 0;
}

JNIEXPORT jint JNICALL Java_asam_d_imp_MCDVersionImp_asamMCDVersionImpGetRevision(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr ? ((const Version *)(intptr_t)ptr)->revision : 0;
}

JNIEXPORT jstring JNICALL Java_asam_d_imp_MCDProjectImp_asamMCDProjectImpGetShortName(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr ? (*env)->NewStringUTF(env, ((Record *)(intptr_t)ptr)->text) : NULL;
}
