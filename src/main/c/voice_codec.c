/*
 * JNI for VoiceEncoder and VoiceCodec: AMR-NB (MR475, storage format with the header byte) over
 * libopencore-amrnb. A frame is 160 samples, 20 ms at 8000 Hz.
 */
#include <stdint.h>
#include <jni.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include "com_taldelor_api_media_VoiceEncoder.h"
#include "com_taldelor_api_media_VoiceCodec.h"

/* payload length for each frame type in bits 3..6 of the header byte */
static const int sizes[16] = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

JNIEXPORT jlong JNICALL Java_com_taldelor_api_media_VoiceEncoder_nativeOpen(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) Encoder_Interface_init(0);
}

/* Encodes in[inOffset..+160) to out[outOffset..]; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_taldelor_api_media_VoiceEncoder_nativeEncode(JNIEnv *env, jclass cls,
		jlong state, jshortArray in, jint inOffset, jbyteArray out, jint outOffset)
{
	short speech[160];
	unsigned char frame[32];
	(*env)->GetShortArrayRegion(env, in, inOffset, 160, speech);
	if ((*env)->ExceptionCheck(env))
		return 0;
	int n = Encoder_Interface_Encode((void *) (intptr_t) state, MR475, speech, frame, 0);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, out, outOffset, n, (jbyte *) frame);
	return n;
}

JNIEXPORT void JNICALL Java_com_taldelor_api_media_VoiceEncoder_nativeClose(JNIEnv *env, jclass cls, jlong state)
{
	if (state)
		Encoder_Interface_exit((void *) (intptr_t) state);
}

JNIEXPORT jlong JNICALL Java_com_taldelor_api_media_VoiceCodec_nativeInit(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) Decoder_Interface_init();
}

/* Decodes count frames that follow one another in frames into 160 samples each. */
JNIEXPORT void JNICALL Java_com_taldelor_api_media_VoiceCodec_nativeDecode(JNIEnv *env, jclass cls,
		jlong state, jbyteArray frames, jshortArray samples, jint count)
{
	jsize len = (*env)->GetArrayLength(env, frames);
	jbyte *data = (*env)->GetByteArrayElements(env, frames, NULL);
	short out[160];
	int pos = 0;
	for (int i = 0; i < count && pos < len && pos + 1 + sizes[(data[pos] >> 3) & 15] <= len; i++) {
		Decoder_Interface_Decode((void *) (intptr_t) state, (unsigned char *) data + pos, out, 0);
		(*env)->SetShortArrayRegion(env, samples, i * 160, 160, out);
		if ((*env)->ExceptionCheck(env))
			break;
		pos += 1 + sizes[(data[pos] >> 3) & 15];
	}
	(*env)->ReleaseByteArrayElements(env, frames, data, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_taldelor_api_media_VoiceCodec_nativeRelease(JNIEnv *env, jclass cls, jlong state)
{
	if (state)
		Decoder_Interface_exit((void *) (intptr_t) state);
}
