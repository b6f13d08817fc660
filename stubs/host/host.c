/*
 * Stand-in for the statistics program's host library (not the real host): the in-memory state of
 * host.h and the natives of com.fendanex.host.Host, through which the runner sets that state up
 * (locals, matrices, working directory, break, proxy) and reads back what the host would show.
 */
#include "host.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

host_state host = { .break_after = -1, .echo = 1, .progress = -1,
	.win_x = 0, .win_y = 0, .win_cx = 1024, .win_cy = 768 };

static pthread_mutex_t host_mutex = PTHREAD_MUTEX_INITIALIZER;

void host_lock(void) { pthread_mutex_lock(&host_mutex); }
void host_unlock(void) { pthread_mutex_unlock(&host_mutex); }

char *host_dup(const char *s)
{
	return s ? strdup(s) : NULL;
}

char *host_utf(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

jstring host_jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

void host_show(const char *text, int err)
{
	size_t n = strlen(text);
	if (host.out_len + n + 1 > host.out_cap) {
		host.out_cap = (host.out_len + n + 1) * 2;
		host.out = realloc(host.out, host.out_cap);
	}
	memcpy(host.out + host.out_len, text, n + 1);
	host.out_len += n;
	if (host.echo) {
		FILE *f = err ? stderr : stdout;
		fputs(text, f);
		fflush(f);
	}
}

void host_show_line(JNIEnv *env, const char *before, jstring text, const char *after)
{
	char *t = host_utf(env, text);
	host_lock();
	host_show(before, 0);
	host_show(t ? t : "", 0);
	host_show(after, 0);
	host_unlock();
	free(t);
}

host_entry *host_find(host_entry *list, const char *name, int type)
{
	for (; list; list = list->next)
		if (list->type == type && strcmp(list->name, name) == 0)
			return list;
	return NULL;
}

host_entry *host_put(host_entry **list, const char *name, int type)
{
	host_entry *e = host_find(*list, name, type);
	if (e)
		return e;
	e = calloc(1, sizeof *e);
	e->name = strdup(name);
	e->type = type;
	while (*list)
		list = &(*list)->next;
	*list = e;
	return e;
}

host_matrix *host_find_matrix(const char *name)
{
	host_matrix *m;
	for (m = host.matrices; m; m = m->next)
		if (strcmp(m->name, name) == 0)
			return m;
	return NULL;
}

static void free_entries(host_entry *e)
{
	while (e) {
		host_entry *next = e->next;
		free(e->name);
		free(e->text);
		free(e);
		e = next;
	}
}

static void set_text(char **field, JNIEnv *env, jstring s)
{
	free(*field);
	*field = host_utf(env, s);
}

/* ---- com.fendanex.host.Host: the runner's side ---- */

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_reset(JNIEnv *env, jclass cls)
{
	host_lock();
	free_entries(host.macros);
	free_entries(host.scalars);
	host.macros = host.scalars = NULL;
	while (host.matrices) {
		host_matrix *m = host.matrices;
		host.matrices = m->next;
		for (long i = 0; i < m->rows * m->cols; i++)
			free(m->cells[i]);
		free(m->cells);
		free(m->name);
		free(m);
	}
	char cwd[4096];
	free(host.workdir);
	host.workdir = host_dup(getcwd(cwd, sizeof cwd));
	host.polls = 0;
	host.break_after = -1;
	free(host.break_file);
	host.break_file = NULL;
	host.debug = 0;
	host.out_len = 0;
	if (host.out)
		host.out[0] = 0;
	host.proxy_enabled = host.proxy_auth = 0;
	host.proxy_port = 0;
	free(host.proxy_host);
	free(host.proxy_user);
	free(host.proxy_passwd);
	host.proxy_host = host.proxy_user = host.proxy_passwd = NULL;
	free(host.agent);
	host.agent = NULL;
	host.progress = -1;
	host.var_count = 0;
	host_unlock();
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setMacro(JNIEnv *env, jclass cls, jstring name, jstring value, jint type)
{
	char *n = host_utf(env, name);
	host_lock();
	set_text(&host_put(&host.macros, n, type)->text, env, value);
	host_unlock();
	free(n);
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setMatrix(JNIEnv *env, jclass cls, jstring name, jlong rows, jlong cols, jobjectArray cells)
{
	host_matrix *m = calloc(1, sizeof *m);
	m->name = host_utf(env, name);
	m->rows = rows;
	m->cols = cols;
	m->cells = calloc(rows * cols + 1, sizeof(char *));
	for (long i = 0; i < rows * cols; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, cells, (jsize) i);
		m->cells[i] = s ? host_utf(env, s) : strdup("");
		(*env)->DeleteLocalRef(env, s);
	}
	host_lock();
	m->next = host.matrices;
	host.matrices = m;
	host_unlock();
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setWorkingDir(JNIEnv *env, jclass cls, jstring dir)
{
	host_lock();
	set_text(&host.workdir, env, dir);
	host_unlock();
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setBreak(JNIEnv *env, jclass cls, jlong after, jstring file)
{
	host_lock();
	host.polls = 0;
	host.break_after = after;
	set_text(&host.break_file, env, file);
	host_unlock();
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setShow(JNIEnv *env, jclass cls, jboolean echo, jboolean debug)
{
	host_lock();
	host.echo = echo;
	host.debug = debug;
	host_unlock();
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setProxy(JNIEnv *env, jclass cls, jstring hostname, jint port, jstring user, jstring passwd)
{
	host_lock();
	host.proxy_enabled = hostname != NULL;
	host.proxy_auth = user != NULL;
	host.proxy_port = port;
	set_text(&host.proxy_host, env, hostname);
	set_text(&host.proxy_user, env, user);
	set_text(&host.proxy_passwd, env, passwd);
	host_unlock();
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setAgent(JNIEnv *env, jclass cls, jstring agent)
{
	host_lock();
	set_text(&host.agent, env, agent);
	host_unlock();
}

JNIEXPORT void JNICALL Java_com_fendanex_host_Host_setVarCount(JNIEnv *env, jclass cls, jint n)
{
	host_lock();
	host.var_count = n;
	host_unlock();
}

JNIEXPORT jstring JNICALL Java_com_fendanex_host_Host_output(JNIEnv *env, jclass cls)
{
	host_lock();
	jstring s = host_jstr(env, host.out ? host.out : "");
	host_unlock();
	return s;
}

/* "name=value" for each scalar and macro of the given type, in the order they were set */
JNIEXPORT jobjectArray JNICALL Java_com_fendanex_host_Host_results(JNIEnv *env, jclass cls, jint type)
{
	host_entry *lists[2];
	char buf[8192];
	int n = 0;
	host_lock();
	lists[0] = host.scalars;
	lists[1] = host.macros;
	for (int l = 0; l < 2; l++)
		for (host_entry *e = lists[l]; e; e = e->next)
			n += e->type == type;
	jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	n = 0;
	for (int l = 0; l < 2; l++)
		for (host_entry *e = lists[l]; e; e = e->next) {
			if (e->type != type)
				continue;
			if (l == 0)
				snprintf(buf, sizeof buf, "%s=%.15g", e->name, e->value);
			else
				snprintf(buf, sizeof buf, "%s=\"%s\"", e->name, e->text ? e->text : "");
			jstring s = host_jstr(env, buf);
			(*env)->SetObjectArrayElement(env, arr, n++, s);
			(*env)->DeleteLocalRef(env, s);
		}
	host_unlock();
	return arr;
}
