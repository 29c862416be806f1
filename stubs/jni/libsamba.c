/*
 * Stands in for the native half of com.jaltero.samba.LibSamba (no library of it exists): the
 * natives that class declares, written over Debian's libsmbclient.
 *
 * URLs are "smb://user:pass@host/share/dir/" with each part encoded as java.net.URLEncoder does
 * (space as '+'); '+' is turned into "%20" before a URL reaches libsmbclient, and the names of
 * listed entries are encoded the same way. One lock serialises every call (libsmbclient is not
 * thread safe). File handles are slots of a small table; Java never closes one, so a handle's file
 * is closed here when a read reaches the end of the file or fails, and the least recently used
 * one is closed when the table is full.
 */
#include <jni.h>
#include <libsmbclient.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <sys/stat.h>

#define MAX_FILES 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized = 0;
static struct { int fd; off_t size; long last_use; } files[MAX_FILES];
static long use_counter = 0;

static void auth_fn(const char *srv, const char *shr, char *wg, int wglen, char *un, int unlen,
		char *pw, int pwlen)
{
	/* credentials come in the URL */
}

/* The URL for libsmbclient: '+' (a space in URLEncoder form) becomes "%20". Free the result. */
static char *smbc_url(JNIEnv *env, jstring url)
{
	const char *s = (*env)->GetStringUTFChars(env, url, NULL);
	char *out = malloc(strlen(s) * 3 + 1), *o = out;
	for (const char *p = s; *p; p++) {
		if (*p == '+') {
			memcpy(o, "%20", 3);
			o += 3;
		} else {
			*o++ = *p;
		}
	}
	*o = 0;
	(*env)->ReleaseStringUTFChars(env, url, s);
	return out;
}

/* Appends name to out encoded as java.net.URLEncoder does. */
static char *url_encode(char *out, const char *name)
{
	for (const unsigned char *p = (const unsigned char *) name; *p; p++) {
		if ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9')
				|| strchr(".-*_", *p)) {
			*out++ = *p;
		} else if (*p == ' ') {
			*out++ = '+';
		} else {
			out += sprintf(out, "%%%02X", *p);
		}
	}
	*out = 0;
	return out;
}

/* Closes a handle's file; a handle closed at the end of its file (fd -2) reads 0 until reused. */
static void close_slot(int handle, int at_end)
{
	smbc_close(files[handle].fd);
	files[handle].fd = at_end ? -2 : -1;
}

JNIEXPORT jint JNICALL Java_com_jaltero_samba_LibSamba_nativeInit(JNIEnv *env, jobject self)
{
	int rc = 0;
	pthread_mutex_lock(&lock);
	if (!initialized) {
		rc = smbc_init(auth_fn, 0);
		if (rc == 0) {
			for (int i = 0; i < MAX_FILES; i++) {
				files[i].fd = -1;
			}
			initialized = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_jaltero_samba_LibSamba_getContentList(JNIEnv *env, jobject self,
		jstring url, jobject containers, jobject items)
{
	const char *parent = (*env)->GetStringUTFChars(env, url, NULL);
	char *smburl = smbc_url(env, url);
	jclass media_class = (*env)->FindClass(env, "com/jaltero/network/MediaObject");
	jmethodID media_new = (*env)->GetMethodID(env, media_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;Z)V");
	jmethodID set_url = (*env)->GetMethodID(env, media_class, "setUrl", "(Ljava/lang/String;)V");
	jmethodID set_length = (*env)->GetMethodID(env, media_class, "setLength", "(J)V");
	jmethodID list_add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/ArrayList"), "add",
			"(Ljava/lang/Object;)Z");
	int count = 0;

	pthread_mutex_lock(&lock);
	int dh = smbc_opendir(smburl);
	if (dh < 0) {
		count = -1;
	}
	struct smbc_dirent *entry;
	while (dh >= 0 && (entry = smbc_readdir(dh)) != NULL) {
		int container = entry->smbc_type == SMBC_WORKGROUP || entry->smbc_type == SMBC_SERVER
				|| entry->smbc_type == SMBC_FILE_SHARE || entry->smbc_type == SMBC_DIR;
		if (!strcmp(entry->name, ".") || !strcmp(entry->name, "..")
				|| (!container && entry->smbc_type != SMBC_FILE)) {
			continue;
		}
		/* child URL = parent URL + "/" if missing + encoded name (+ "/" for a container) */
		size_t len = strlen(parent);
		char *child = malloc(len + strlen(entry->name) * 3 + 3);
		strcpy(child, parent);
		if (len > 0 && parent[len - 1] != '/') {
			strcat(child, "/");
		}
		char *end = url_encode(child + strlen(child), entry->name);
		if (container) {
			strcpy(end, "/");
		}
		jstring jchild = (*env)->NewStringUTF(env, child);
		jstring title = (*env)->NewStringUTF(env, entry->name);
		jobject media = (*env)->NewObject(env, media_class, media_new, jchild, title, (jboolean) container);
		(*env)->CallVoidMethod(env, media, set_url, jchild);
		if (!container) {
			struct stat st;
			char *smbchild = smbc_url(env, jchild);
			if (smbc_stat(smbchild, &st) == 0) {
				(*env)->CallVoidMethod(env, media, set_length, (jlong) st.st_size);
			}
			free(smbchild);
		}
		(*env)->CallBooleanMethod(env, container ? containers : items, list_add, media);
		(*env)->DeleteLocalRef(env, media);
		(*env)->DeleteLocalRef(env, jchild);
		(*env)->DeleteLocalRef(env, title);
		free(child);
		count++;
	}
	if (dh >= 0) {
		smbc_closedir(dh);
	}
	pthread_mutex_unlock(&lock);
	free(smburl);
	(*env)->ReleaseStringUTFChars(env, url, parent);
	return count;
}

JNIEXPORT jint JNICALL Java_com_jaltero_samba_LibSamba_openDir(JNIEnv *env, jobject self, jstring url)
{
	char *smburl = smbc_url(env, url);
	pthread_mutex_lock(&lock);
	int dh = smbc_opendir(smburl);
	if (dh >= 0) {
		smbc_closedir(dh);
	}
	pthread_mutex_unlock(&lock);
	free(smburl);
	return dh < 0 ? -1 : 0;
}

JNIEXPORT jlong JNICALL Java_com_jaltero_samba_LibSamba_getFileSize(JNIEnv *env, jobject self, jstring url)
{
	struct stat st;
	char *smburl = smbc_url(env, url);
	pthread_mutex_lock(&lock);
	int rc = smbc_stat(smburl, &st);
	pthread_mutex_unlock(&lock);
	free(smburl);
	return rc < 0 ? -1 : (jlong) st.st_size;
}

JNIEXPORT jint JNICALL Java_com_jaltero_samba_LibSamba_openFile(JNIEnv *env, jobject self, jstring url)
{
	struct stat st;
	int handle = 0;
	char *smburl = smbc_url(env, url);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_FILES; i++) {
		if (files[i].fd < 0) {
			handle = i;
			break;
		}
		if (files[i].last_use < files[handle].last_use) {
			handle = i;
		}
	}
	if (files[handle].fd >= 0) {
		close_slot(handle, 0);
	}
	int fd = smbc_open(smburl, O_RDONLY, 0);
	if (fd < 0 || smbc_fstat(fd, &st) < 0) {
		if (fd >= 0) {
			smbc_close(fd);
		}
		handle = -1;
	} else {
		files[handle].fd = fd;
		files[handle].size = st.st_size;
		files[handle].last_use = ++use_counter;
	}
	pthread_mutex_unlock(&lock);
	free(smburl);
	return handle;
}

JNIEXPORT jlong JNICALL Java_com_jaltero_samba_LibSamba_seek(JNIEnv *env, jobject self, jint handle, jlong offset)
{
	off_t pos = -1;
	pthread_mutex_lock(&lock);
	if (handle >= 0 && handle < MAX_FILES && files[handle].fd >= 0) {
		pos = smbc_lseek(files[handle].fd, (off_t) offset, SEEK_SET);
		files[handle].last_use = ++use_counter;
	}
	pthread_mutex_unlock(&lock);
	return pos < 0 ? -1 : (jlong) pos;
}

JNIEXPORT jint JNICALL Java_com_jaltero_samba_LibSamba_read(JNIEnv *env, jobject self, jint handle, jbyteArray buf,
		jint bufSize)
{
	ssize_t n = -1;
	char *data = malloc(bufSize > 0 ? bufSize : 1);
	pthread_mutex_lock(&lock);
	if (handle >= 0 && handle < MAX_FILES && files[handle].fd == -2) {
		n = 0;
	} else if (handle >= 0 && handle < MAX_FILES && files[handle].fd >= 0) {
		n = smbc_read(files[handle].fd, data, bufSize);
		files[handle].last_use = ++use_counter;
		if (n <= 0 || smbc_lseek(files[handle].fd, 0, SEEK_CUR) >= files[handle].size) {
			close_slot(handle, n >= 0);
		}
	}
	pthread_mutex_unlock(&lock);
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, (const jbyte *) data);
	}
	free(data);
	return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_jaltero_samba_LibSamba_deleteFile(JNIEnv *env, jobject self, jstring path)
{
	char *smburl = smbc_url(env, path);
	pthread_mutex_lock(&lock);
	int rc = smbc_unlink(smburl);
	pthread_mutex_unlock(&lock);
	free(smburl);
	return rc < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_jaltero_samba_LibSamba_deleteDir(JNIEnv *env, jobject self, jstring path)
{
	char *smburl = smbc_url(env, path);
	pthread_mutex_lock(&lock);
	int rc = smbc_rmdir(smburl);
	pthread_mutex_unlock(&lock);
	free(smburl);
	return rc < 0 ? -1 : 0;
}
