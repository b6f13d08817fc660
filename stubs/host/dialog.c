/*
 * Stand-in for the statistics program's natives that the delimited-import dialog reaches beyond
 * the host stand-in's own: the command queue and the file dialog of com.fendanex.ui.UITools.
 * Not the host's code: a queued command is only shown (". command"), as the stand-in runs no
 * commands, and the file dialog is a Swing JFileChooser opened through JNI.
 */
#include "host.h"

/* the host queues the command and runs it later: here it is only shown */
JNIEXPORT void JNICALL Java_com_fendanex_ui_UITools_queue(JNIEnv *env, jclass cls, jstring command, jboolean try_)
{
	host_show_line(env, ". ", command, "\n");
}

JNIEXPORT jobjectArray JNICALL Java_com_fendanex_ui_UITools_stFileDialog(JNIEnv *env, jclass cls, jstring title,
		jstring preload, jstring filter, jstring dft, jboolean save, jboolean multi)
{
	jclass fc = (*env)->FindClass(env, "javax/swing/JFileChooser");
	jclass file = (*env)->FindClass(env, "java/io/File");
	jclass string = (*env)->FindClass(env, "java/lang/String");
	if (fc == NULL || file == NULL || string == NULL)
		return NULL;
	jobject chooser = (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "()V"));
	if (chooser == NULL)
		return NULL;
	if (title != NULL)
		(*env)->CallVoidMethod(env, chooser, (*env)->GetMethodID(env, fc, "setDialogTitle", "(Ljava/lang/String;)V"), title);
	jint rc = (*env)->CallIntMethod(env, chooser, (*env)->GetMethodID(env, fc,
			save ? "showSaveDialog" : "showOpenDialog", "(Ljava/awt/Component;)I"), NULL);
	if ((*env)->ExceptionCheck(env) || rc != 0)	/* 0 is APPROVE_OPTION */
		return NULL;
	jobject f = (*env)->CallObjectMethod(env, chooser, (*env)->GetMethodID(env, fc, "getSelectedFile", "()Ljava/io/File;"));
	if (f == NULL)
		return NULL;
	jobject path = (*env)->CallObjectMethod(env, f, (*env)->GetMethodID(env, file, "getAbsolutePath", "()Ljava/lang/String;"));
	jobjectArray result = (*env)->NewObjectArray(env, 1, string, path);
	return result;
}
