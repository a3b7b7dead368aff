/*
 * libcldnavidownloader: the download engine of NaviDownloader (JNI).
 *
 * Asks the download server for the product that fits the screen and SDK version, then
 * downloads its package into a folder of its own under the storage card, going on from
 * the bytes already there (HTTP Range). The server is CLD_DOWNLOAD_SERVER (host:port),
 * localhost:8080 when unset; the wire format is written at the top of
 * stubs/downloadserver/DownloadServer.java. Results are NaviDownloader's ERR_ codes,
 * and the download thread posts its MSG_ numbers through packAndSendMessage.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define ERR_NONE                   0
#define ERR_FILE_OPEN              0x0004
#define ERR_FILE_WRITE             0x0006
#define ERR_GET_STORAGE_CARD_PATH  0x000A
#define ERR_GET_DISK_FREE_SPACE    0x000B
#define ERR_LACK_OF_DISK_SPACE     0x000C
#define ERR_THREAD_CREATE          0x000E
#define ERR_THREAD_EXIST           0x0010
#define ERR_SERVER_REQUEST         206
#define ERR_GET_PRODUCT_TYPE       207
#define ERR_HTTP_CONNECT           1002
#define ERR_HTTP_REQUEST_SEND      1004
#define ERR_HTTP_GET_RESPONSE      1005
#define ERR_HTTP_RESPONSE_TIMEOUT  1007
#define ERR_HTTP_RECEIVE_INTERRUPT 1008
#define STOPPED                    (-1)

#define MSG_DOWNLOAD_STATUS_DOWNLOADING 5
#define MSG_DOWNLOAD_STATUS_FINISH      6
#define MSG_ERR_HTTP_CONNECT            11
#define MSG_ERR_HTTP_RESPONSE_TIMEOUT   12
#define MSG_ERR_SERVER_REQUEST          13

#define TIMEOUT_MS 10000
#define HEAD_MAX   4096
#define CHUNK      65536

static JavaVM *g_vm;
static jobject g_activity;
static jmethodID m_send, m_thread_id, m_width, m_height, m_sdk, m_storage, m_space, m_log;

static char g_storage[512];      /* the storage card, from getExternalStoragePath */
static char g_data[256];         /* the data folder under it, from setPath */
static char g_url[512];          /* the package on the server */
static char g_name[256];         /* the package's file name */
static char g_version[2048];     /* the server's version text */
static long long g_size;         /* the package's size */

static pthread_t g_thread;
static int g_started;
static volatile int g_running, g_stop;
static volatile long long g_session_bytes;
static struct timeval g_session_start;

static void logout(JNIEnv *env, const char *format, ...)
{
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallIntMethod(env, g_activity, m_log, text);
    (*env)->DeleteLocalRef(env, text);
}

static void post(JNIEnv *env, int msg, int data)
{
    jint receiver = (*env)->CallIntMethod(env, g_activity, m_thread_id);
    (*env)->CallIntMethod(env, g_activity, m_send, msg, data, receiver);
}

/* The package's own folder, ending in '/': <storage>/<data folder><name without .zip>/ */
static void package_dir(char *out, size_t size)
{
    size_t base = strlen(g_name);
    if (base > 4 && strcmp(g_name + base - 4, ".zip") == 0)
        base -= 4;
    snprintf(out, size, "%s/%s%.*s/", g_storage, g_data, (int)base, g_name);
}

static void package_file(char *out, size_t size)
{
    char dir[1024];
    package_dir(dir, sizeof dir);
    snprintf(out, size, "%s%s", dir, g_name);
}

static long long on_storage(void)
{
    char file[1300];
    struct stat st;
    package_file(file, sizeof file);
    return stat(file, &st) == 0 ? (long long)st.st_size : 0;
}

static int percent(long long done)
{
    return g_size > 0 ? (int)(done * 100 / g_size) : 0;
}

/* Waits until the socket has data; STOPPED once a pause asks the download to stop. */
static int wait_readable(int fd)
{
    int waited = 0;
    while (!g_stop) {
        struct pollfd p = { fd, POLLIN, 0 };
        int ready = poll(&p, 1, 100);
        if (ready > 0)
            return ERR_NONE;
        if (ready < 0 && errno != EINTR)
            return ERR_HTTP_RECEIVE_INTERRUPT;
        if ((waited += 100) >= TIMEOUT_MS)
            return ERR_HTTP_RESPONSE_TIMEOUT;
    }
    return STOPPED;
}

/*
 * Sends GET path to the server, from byte `from` on when it is positive, and reads the head
 * of the answer: the socket, the status and the first bytes of the body (`have` of them in buf).
 */
static int http_get(const char *path, long long from, int *sock, int *status, char *buf, int *have)
{
    const char *server = getenv("CLD_DOWNLOAD_SERVER");
    char host[256], request[1024];
    snprintf(host, sizeof host, "%s", server && *server ? server : "localhost:8080");
    char *port = strrchr(host, ':');
    if (!port)
        return ERR_HTTP_CONNECT;
    *port++ = 0;

    struct addrinfo hints = { 0 }, *found, *a;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &found) != 0)
        return ERR_HTTP_CONNECT;
    int fd = -1;
    struct timeval timeout = { TIMEOUT_MS / 1000, 0 };
    for (a = found; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0)
            continue;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        if (connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(found);
    if (fd < 0)
        return ERR_HTTP_CONNECT;

    int length = snprintf(request, sizeof request, "GET %s HTTP/1.0\r\nHost: %s:%s\r\n", path, host, port);
    if (from > 0)
        length += snprintf(request + length, sizeof request - length, "Range: bytes=%lld-\r\n", from);
    length += snprintf(request + length, sizeof request - length, "\r\n");
    if (send(fd, request, length, MSG_NOSIGNAL) != length) {
        close(fd);
        return ERR_HTTP_REQUEST_SEND;
    }

    int result = ERR_NONE;
    char *end = NULL;
    *have = 0;
    while (!end && result == ERR_NONE) {
        if ((result = wait_readable(fd)) != ERR_NONE)
            break;
        int got = recv(fd, buf + *have, HEAD_MAX - 1 - *have, 0);
        if (got <= 0)
            result = ERR_HTTP_GET_RESPONSE;
        else {
            *have += got;
            buf[*have] = 0;
            end = strstr(buf, "\r\n\r\n");
            if (!end && *have == HEAD_MAX - 1)
                result = ERR_HTTP_GET_RESPONSE;
        }
    }
    if (result == ERR_NONE && sscanf(buf, "HTTP/%*s %d", status) != 1)
        result = ERR_HTTP_GET_RESPONSE;
    if (result != ERR_NONE) {
        close(fd);
        return result;
    }
    end += 4;
    *have -= end - buf;
    memmove(buf, end, *have);
    *sock = fd;
    return ERR_NONE;
}

static void make_dirs(char *path)
{
    for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
        *slash = 0;
        mkdir(path, 0755);
        *slash = '/';
    }
}

/* Downloads the rest of the package; ERR_NONE once it is whole on storage. */
static int download(JNIEnv *env)
{
    char dir[1024], file[1300], buf[CHUNK];
    package_dir(dir, sizeof dir);
    package_file(file, sizeof file);
    make_dirs(dir);

    long long done = on_storage();
    int sock, status, have;
    int result = http_get(g_url, done, &sock, &status, buf, &have);
    if (result != ERR_NONE)
        return result;
    logout(env, "GET %s from %lld: %d", g_url, done, status);
    int out = -1;
    if (status == 200)
        done = 0; /* the whole package, from its start */
    if (status == 200 || status == 206) {
        out = open(file, O_WRONLY | O_CREAT | (status == 206 ? O_APPEND : O_TRUNC), 0644);
        if (out < 0)
            result = ERR_FILE_OPEN;
    } else
        result = ERR_SERVER_REQUEST;

    int posted = -1;
    while (result == ERR_NONE) {
        if (have > 0 && write(out, buf, have) != have) {
            result = ERR_FILE_WRITE;
            break;
        }
        done += have;
        g_session_bytes += have;
        if (percent(done) != posted)
            post(env, MSG_DOWNLOAD_STATUS_DOWNLOADING, posted = percent(done));
        if (done >= g_size || (result = wait_readable(sock)) != ERR_NONE)
            break;
        if ((have = recv(sock, buf, sizeof buf, 0)) <= 0)
            result = ERR_HTTP_RECEIVE_INTERRUPT;
    }
    if (out >= 0)
        close(out);
    close(sock);
    return result;
}

static void *download_thread(void *unused)
{
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    int result = download(env);
    if (result == ERR_NONE)
        post(env, MSG_DOWNLOAD_STATUS_FINISH, 100);
    else if (result != STOPPED) {
        logout(env, "download failed: %d", result);
        post(env, result == ERR_HTTP_RESPONSE_TIMEOUT ? MSG_ERR_HTTP_RESPONSE_TIMEOUT
                : result == ERR_HTTP_CONNECT || result == ERR_HTTP_RECEIVE_INTERRUPT ? MSG_ERR_HTTP_CONNECT
                : MSG_ERR_SERVER_REQUEST, 0);
    }
    g_running = 0;
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_download(void)
{
    if (g_started) {
        g_stop = 1;
        pthread_join(g_thread, NULL);
        g_started = 0;
    }
    g_stop = 0;
}

static jstring status_text(JNIEnv *env, int with_speed)
{
    char text[256];
    int length = snprintf(text, sizeof text, "已下载：%lldKB/%lldKB", on_storage() / 1024, g_size / 1024);
    if (with_speed && g_running) {
        struct timeval now;
        gettimeofday(&now, NULL);
        long long ms = (now.tv_sec - g_session_start.tv_sec) * 1000LL + (now.tv_usec - g_session_start.tv_usec) / 1000;
        snprintf(text + length, sizeof text - length, "  速度：%lldKB/s", g_session_bytes * 1000 / 1024 / (ms > 0 ? ms : 1));
    }
    return (*env)->NewStringUTF(env, text);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_cld_android_downloader_NaviDownloader_##name

NATIVE(jint, initFiledAndMethod)(JNIEnv *env, jobject thiz)
{
    stop_download();
    (*env)->GetJavaVM(env, &g_vm);
    if (g_activity)
        (*env)->DeleteGlobalRef(env, g_activity);
    g_activity = (*env)->NewGlobalRef(env, thiz);
    jclass c = (*env)->GetObjectClass(env, thiz);
    m_send = (*env)->GetMethodID(env, c, "packAndSendMessage", "(III)I");
    m_thread_id = (*env)->GetMethodID(env, c, "getMainThreadId", "()I");
    m_width = (*env)->GetMethodID(env, c, "getScreenWidth", "()I");
    m_height = (*env)->GetMethodID(env, c, "getScreenHeight", "()I");
    m_sdk = (*env)->GetMethodID(env, c, "getSDKVersion", "()I");
    m_storage = (*env)->GetMethodID(env, c, "getExternalStoragePath", "([BI)I");
    m_space = (*env)->GetMethodID(env, c, "getExternalStorageAvailableSpace", "(Ljava/lang/String;[B)I");
    m_log = (*env)->GetMethodID(env, c, "logOut", "(Ljava/lang/String;)I");
    g_url[0] = g_name[0] = g_version[0] = 0;
    g_size = 0;
    return ERR_NONE;
}

NATIVE(jint, initDownloadEnvirument)(JNIEnv *env, jobject thiz)
{
    jbyteArray path = (*env)->NewByteArray(env, sizeof g_storage - 1);
    jint length = (*env)->CallIntMethod(env, thiz, m_storage, path, (jint)(sizeof g_storage - 1));
    if (length < 0)
        return ERR_GET_STORAGE_CARD_PATH;
    (*env)->GetByteArrayRegion(env, path, 0, length, (jbyte *)g_storage);
    g_storage[length] = 0;

    char request[128], answer[HEAD_MAX + 4096];
    snprintf(request, sizeof request, "/product?width=%d&height=%d&sdk=%d",
             (*env)->CallIntMethod(env, thiz, m_width), (*env)->CallIntMethod(env, thiz, m_height),
             (*env)->CallIntMethod(env, thiz, m_sdk));
    logout(env, "GET %s", request);
    int sock, status, have;
    int result = http_get(request, 0, &sock, &status, answer, &have);
    if (result != ERR_NONE)
        return result;
    while (result == ERR_NONE && have < (int)sizeof answer - 1) {
        if ((result = wait_readable(sock)) != ERR_NONE)
            break;
        int got = recv(sock, answer + have, sizeof answer - 1 - have, 0);
        if (got < 0)
            result = ERR_HTTP_RECEIVE_INTERRUPT;
        else if (got == 0)
            break;
        have += got;
    }
    close(sock);
    if (result != ERR_NONE)
        return result;
    if (status == 404)
        return ERR_GET_PRODUCT_TYPE;
    answer[have] = 0;
    char *size = strchr(answer, '\n'), *version = size ? strchr(size + 1, '\n') : NULL;
    if (status != 200 || !version)
        return ERR_SERVER_REQUEST;
    *size++ = 0;
    *version++ = 0;
    snprintf(g_url, sizeof g_url, "%s", answer);
    snprintf(g_name, sizeof g_name, "%s", strrchr(g_url, '/') ? strrchr(g_url, '/') + 1 : g_url);
    snprintf(g_version, sizeof g_version, "%s", version);
    g_size = atoll(size);
    logout(env, "product %s, %lld bytes", g_url, g_size);
    return g_size > 0 && g_name[0] ? ERR_NONE : ERR_SERVER_REQUEST;
}

NATIVE(void, setPath)(JNIEnv *env, jobject thiz, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(g_data, sizeof g_data, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

NATIVE(jint, startDownload)(JNIEnv *env, jobject thiz)
{
    if (g_started && g_running)
        return ERR_THREAD_EXIST;
    stop_download();

    jbyteArray bytes = (*env)->NewByteArray(env, 8);
    jstring storage = (*env)->NewStringUTF(env, g_storage);
    jbyte space[8];
    if ((*env)->CallIntMethod(env, thiz, m_space, storage, bytes) != 0)
        return ERR_GET_DISK_FREE_SPACE;
    (*env)->GetByteArrayRegion(env, bytes, 0, 8, space);
    unsigned long long available = 0;
    for (int i = 7; i >= 0; i--)
        available = available << 8 | (unsigned char)space[i];
    if ((long long)available < g_size - on_storage())
        return ERR_LACK_OF_DISK_SPACE;

    g_session_bytes = 0;
    gettimeofday(&g_session_start, NULL);
    g_running = 1;
    if (pthread_create(&g_thread, NULL, download_thread, NULL) != 0) {
        g_running = 0;
        return ERR_THREAD_CREATE;
    }
    g_started = 1;
    return ERR_NONE;
}

NATIVE(jint, pauseDownload)(JNIEnv *env, jobject thiz)
{
    stop_download();
    return ERR_NONE;
}

NATIVE(jint, cancleDownlaod)(JNIEnv *env, jobject thiz)
{
    char dir[1024], file[1300];
    stop_download();
    package_dir(dir, sizeof dir);
    package_file(file, sizeof file);
    unlink(file);
    rmdir(dir);
    return ERR_NONE;
}

NATIVE(jint, getdownloadprogress)(JNIEnv *env, jobject thiz)
{
    return percent(on_storage());
}

NATIVE(jstring, getDownloadStatus)(JNIEnv *env, jobject thiz)
{
    return status_text(env, 1);
}

NATIVE(jstring, getInitProcessStatus)(JNIEnv *env, jobject thiz)
{
    return status_text(env, 0);
}

NATIVE(jstring, getProVersion)(JNIEnv *env, jobject thiz)
{
    char text[sizeof g_version + 64];
    snprintf(text, sizeof text, "%s\n数据包大小：%.2fMB", g_version, g_size / 1048576.0);
    return (*env)->NewStringUTF(env, text);
}

NATIVE(jstring, getDownloadPath)(JNIEnv *env, jobject thiz)
{
    char dir[1024];
    package_dir(dir, sizeof dir);
    return (*env)->NewStringUTF(env, dir);
}

NATIVE(jstring, getProName)(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, g_name);
}

NATIVE(jlong, getDownloadSize)(JNIEnv *env, jobject thiz)
{
    return g_size - on_storage();
}
