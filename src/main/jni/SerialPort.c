/*
 * libSerialPort: native open and close of com.evlania.serialport.SerialPort.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t getBaudrate(jint baudrate)
{
    switch (baudrate) {
    case 50: return B50;
    case 75: return B75;
    case 110: return B110;
    case 134: return B134;
    case 150: return B150;
    case 200: return B200;
    case 300: return B300;
    case 600: return B600;
    case 1200: return B1200;
    case 1800: return B1800;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 500000: return B500000;
    case 576000: return B576000;
    case 921600: return B921600;
    case 1000000: return B1000000;
    case 1152000: return B1152000;
    case 1500000: return B1500000;
    case 2000000: return B2000000;
    case 2500000: return B2500000;
    case 3000000: return B3000000;
    case 3500000: return B3500000;
    case 4000000: return B4000000;
    default: return B0;
    }
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on the JVM. */
static jfieldID getDescriptorField(JNIEnv *env, jclass cFileDescriptor)
{
    jfieldID field = (*env)->GetFieldID(env, cFileDescriptor, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, cFileDescriptor, "fd", "I");
    }
    return field;
}

JNIEXPORT jobject JNICALL
Java_com_evlania_serialport_SerialPort_open(JNIEnv *env, jobject thiz, jstring path, jint baudrate)
{
    speed_t speed = getBaudrate(baudrate);
    if (speed == B0)
        return NULL;

    const char *pathUtf = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(pathUtf, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, pathUtf);
    if (fd == -1)
        return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass cFileDescriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID descriptor = getDescriptorField(env, cFileDescriptor);
    jmethodID init = (*env)->GetMethodID(env, cFileDescriptor, "<init>", "()V");
    jobject fileDescriptor = (*env)->NewObject(env, cFileDescriptor, init);
    (*env)->SetIntField(env, fileDescriptor, descriptor, (jint) fd);
    return fileDescriptor;
}

JNIEXPORT void JNICALL
Java_com_evlania_serialport_SerialPort_close(JNIEnv *env, jobject thiz)
{
    jclass cSerialPort = (*env)->GetObjectClass(env, thiz);
    jfieldID mFdID = (*env)->GetFieldID(env, cSerialPort, "mFd", "Ljava/io/FileDescriptor;");
    jobject mFd = (*env)->GetObjectField(env, thiz, mFdID);
    if (mFd == NULL)
        return;

    jfieldID descriptor = getDescriptorField(env, (*env)->GetObjectClass(env, mFd));
    jint fd = (*env)->GetIntField(env, mFd, descriptor);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, mFd, descriptor, -1);
    }
}
