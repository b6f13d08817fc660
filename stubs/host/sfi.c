/*
 * Stand-in for the statistics program's host library (not the real host): the natives of
 * com.fendanex.sfi that the plug-ins reach (SFIToolkit, GlobalBase, Mata, Data), done on the
 * in-memory state of host.h. Output and errors go to the log and, echoed, to stdout and stderr.
 */
#include "host.h"

#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void show(JNIEnv *env, jstring text, int err)
{
	char *t = host_utf(env, text);
	host_lock();
	host_show(t ? t : "null", err);
	host_unlock();
	free(t);
}

/* ---- SFIToolkit ---- */

JNIEXPORT void JNICALL Java_com_fendanex_sfi_SFIToolkit_display(JNIEnv *env, jclass cls, jstring text)
{
	show(env, text, 0);
}

JNIEXPORT void JNICALL Java_com_fendanex_sfi_SFIToolkit_error(JNIEnv *env, jclass cls, jstring text)
{
	show(env, text, 1);
}

JNIEXPORT jboolean JNICALL Java_com_fendanex_sfi_SFIToolkit_errorDebug(JNIEnv *env, jclass cls, jstring text)
{
	host_lock();
	int debug = host.debug;
	host_unlock();
	if (debug)
		show(env, text, 1);
	return debug ? JNI_TRUE : JNI_FALSE;
}

static jint poll(void)
{
	jint rc = 0;
	host_lock();
	host.polls++;
	if (host.break_after >= 0 && host.polls > host.break_after)
		rc = 1;
	if (host.break_file && access(host.break_file, F_OK) == 0)
		rc = 1;
	host_unlock();
	return rc;
}

JNIEXPORT jint JNICALL Java_com_fendanex_sfi_SFIToolkit_pollnow(JNIEnv *env, jclass cls)
{
	return poll();
}

JNIEXPORT jint JNICALL Java_com_fendanex_sfi_SFIToolkit_pollstd(JNIEnv *env, jclass cls)
{
	return poll();
}

JNIEXPORT jstring JNICALL Java_com_fendanex_sfi_SFIToolkit_getWorkingDir(JNIEnv *env, jclass cls)
{
	host_lock();
	jstring s = host_jstr(env, host.workdir);
	host_unlock();
	return s;
}

/* ---- GlobalBase: macros and scalars ---- */

JNIEXPORT jstring JNICALL Java_com_fendanex_sfi_GlobalBase_getMacro(JNIEnv *env, jclass cls, jstring name, jint type)
{
	char *n = host_utf(env, name);
	host_lock();
	host_entry *e = host_find(host.macros, n, type);
	jstring s = host_jstr(env, e ? e->text : NULL);
	host_unlock();
	free(n);
	return s;
}

JNIEXPORT jint JNICALL Java_com_fendanex_sfi_GlobalBase_setScalar(JNIEnv *env, jclass cls, jstring name, jdouble value, jint type, jstring vtype)
{
	char *n = host_utf(env, name);
	host_lock();
	host_put(&host.scalars, n, type)->value = value;
	host_unlock();
	free(n);
	return 0;
}

/* ---- Mata: string matrices, 0-based indices ---- */

JNIEXPORT jlong JNICALL Java_com_fendanex_sfi_Mata_getMataRowTotal(JNIEnv *env, jclass cls, jstring name)
{
	char *n = host_utf(env, name);
	host_lock();
	host_matrix *m = host_find_matrix(n);
	jlong rows = m ? m->rows : 0;
	host_unlock();
	free(n);
	return rows;
}

JNIEXPORT jlong JNICALL Java_com_fendanex_sfi_Mata_getMataColTotal(JNIEnv *env, jclass cls, jstring name)
{
	char *n = host_utf(env, name);
	host_lock();
	host_matrix *m = host_find_matrix(n);
	jlong cols = m ? m->cols : 0;
	host_unlock();
	free(n);
	return cols;
}

JNIEXPORT jstring JNICALL Java_com_fendanex_sfi_Mata_getMataStringAt(JNIEnv *env, jclass cls, jstring name, jlong r, jlong c)
{
	char *n = host_utf(env, name);
	host_lock();
	host_matrix *m = host_find_matrix(n);
	const char *cell = NULL;
	if (m && r >= 0 && r < m->rows && c >= 0 && c < m->cols)
		cell = m->cells[r * m->cols + c];
	jstring s = host_jstr(env, cell);
	host_unlock();
	free(n);
	return s;
}

/* ---- Data: the stand-in holds no dataset, only its variable count ---- */

JNIEXPORT jint JNICALL Java_com_fendanex_sfi_Data_getVarCount(JNIEnv *env, jclass cls)
{
	host_lock();
	jint n = host.var_count;
	host_unlock();
	return n;
}
