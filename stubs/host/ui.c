/*
 * Stand-in for the statistics program's host library (not the real host): the natives that
 * com.fendanex.StUrlExtender and com.fendanex.ui.UITools declare, done on the state of host.h.
 * The progress bar is drawn on stderr; a viewer window is only named in the log.
 */
#include "host.h"

#include <stdio.h>

/* ---- StUrlExtender: progress bar, proxy settings, user agent ---- */

JNIEXPORT void JNICALL Java_com_fendanex_StUrlExtender_status_1show_1percent(JNIEnv *env, jclass cls, jdouble current, jdouble max)
{
	host_lock();
	if (max > 0) {
		int pct = (int) (100.0 * current / max);
		if (pct != host.progress && host.echo)
			fprintf(stderr, "\rprogress: %3d%%", pct);
		host.progress = pct;
	}
	else if (current == 0) {
		if (host.progress >= 0 && host.echo)
			fputs("\n", stderr);
		host.progress = -1;
	}
	fflush(stderr);
	host_unlock();
}

JNIEXPORT jboolean JNICALL Java_com_fendanex_StUrlExtender_getProxyEnabled(JNIEnv *env, jclass cls)
{
	return host.proxy_enabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_fendanex_StUrlExtender_getProxyAuthEnabled(JNIEnv *env, jclass cls)
{
	return host.proxy_auth ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_fendanex_StUrlExtender_getProxyPort(JNIEnv *env, jclass cls)
{
	return host.proxy_port;
}

static jstring text(JNIEnv *env, char **field, const char *dflt)
{
	host_lock();
	jstring s = host_jstr(env, *field ? *field : dflt);
	host_unlock();
	return s;
}

JNIEXPORT jstring JNICALL Java_com_fendanex_StUrlExtender_getProxyHost(JNIEnv *env, jclass cls)
{
	return text(env, &host.proxy_host, "");
}

JNIEXPORT jstring JNICALL Java_com_fendanex_StUrlExtender_getProxyUser(JNIEnv *env, jclass cls)
{
	return text(env, &host.proxy_user, "");
}

JNIEXPORT jstring JNICALL Java_com_fendanex_StUrlExtender_getProxyPasswd(JNIEnv *env, jclass cls)
{
	return text(env, &host.proxy_passwd, "");
}

/* the host hands the agent on as a header line */
JNIEXPORT jstring JNICALL Java_com_fendanex_StUrlExtender_getAgent(JNIEnv *env, jclass cls)
{
	char buf[1024];
	host_lock();
	snprintf(buf, sizeof buf, "User-Agent: %s\r\n", host.agent ? host.agent : "host-stand-in");
	host_unlock();
	return host_jstr(env, buf);
}

/* ---- UITools: the main window's place and size, the viewer ---- */

JNIEXPORT jint JNICALL Java_com_fendanex_ui_UITools__1getWindowX(JNIEnv *env, jclass cls)
{
	return host.win_x;
}

JNIEXPORT jint JNICALL Java_com_fendanex_ui_UITools__1getWindowY(JNIEnv *env, jclass cls)
{
	return host.win_y;
}

JNIEXPORT jint JNICALL Java_com_fendanex_ui_UITools__1getWindowCX(JNIEnv *env, jclass cls)
{
	return host.win_cx;
}

JNIEXPORT jint JNICALL Java_com_fendanex_ui_UITools__1getWindowCY(JNIEnv *env, jclass cls)
{
	return host.win_cy;
}

JNIEXPORT void JNICALL Java_com_fendanex_ui_UITools_view(JNIEnv *env, jclass cls, jstring where)
{
	host_show_line(env, "(viewer opens ", where, ")\n");
}
