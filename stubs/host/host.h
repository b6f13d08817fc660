/*
 * Stand-in for the statistics program's host library (not the real host): the plain in-memory
 * state that the natives in the .c files of stubs/host work on. Every .c file in this folder is compiled into
 * the one library (target/host/libfendanexhost.so); a file that adds natives includes this header
 * and takes host_lock() around any access to the state, since natives are called from several
 * threads.
 */
#ifndef FENDANEX_HOST_H
#define FENDANEX_HOST_H

#include <jni.h>

/* a named value: macros (locals are stored as "_name") and numeric scalars */
typedef struct host_entry {
	char *name;
	int type;			/* Global.TYPE_*: 1 global, 3 r(), ... */
	char *text;			/* macros */
	double value;		/* numeric scalars */
	struct host_entry *next;
} host_entry;

/* a Mata string matrix, row-major */
typedef struct host_matrix {
	char *name;
	long rows, cols;
	char **cells;
	struct host_matrix *next;
} host_matrix;

typedef struct host_state {
	host_entry *macros;
	host_entry *scalars;		/* numeric */
	host_matrix *matrices;
	char *workdir;
	/* break: the poll after break_after polls, and every poll after it, reports a break;
	   so does any poll while break_file exists */
	long polls;
	long break_after;		/* -1: never */
	char *break_file;
	int debug;				/* errorDebug shows its text and returns true */
	int echo;				/* printed output also goes to stdout/stderr */
	char *out;				/* everything shown (output, errors, commands) */
	size_t out_len, out_cap;
	/* proxy settings and user agent */
	int proxy_enabled, proxy_auth;
	char *proxy_host, *proxy_user, *proxy_passwd;
	int proxy_port;
	char *agent;
	int progress;			/* last percent shown by the progress bar, -1 when closed */
	/* the main window's position and size, the dataset's variable count */
	int win_x, win_y, win_cx, win_cy;
	int var_count;
} host_state;

extern host_state host;

void host_lock(void);
void host_unlock(void);

/* strings: host_dup copies (NULL stays NULL); host_utf/host_jstr convert to and from Java */
char *host_dup(const char *s);
char *host_utf(JNIEnv *env, jstring s);		/* malloc'd copy or NULL */
jstring host_jstr(JNIEnv *env, const char *s);	/* NULL gives null */

/* appends to the output log (caller holds the lock); err sends the echo to stderr */
void host_show(const char *text, int err);
/* shows before, the Java string and after as one output line, taking the lock itself */
void host_show_line(JNIEnv *env, const char *before, jstring text, const char *after);

host_entry *host_find(host_entry *list, const char *name, int type);
host_entry *host_put(host_entry **list, const char *name, int type);
host_matrix *host_find_matrix(const char *name);

#endif
