// Stand-in for the ALAC encoder of the app's native media library (com.valreVel.media.ALACEncoder's
// native methods), which can't be had here: a JNI shim that hands the encoding of each RAOP packet's
// PCM to Debian's libavcodec (package libavcodec-dev). build/native.groovy builds it into
// target/native/libalacjni.so; the NativeLibraryLoader stand-in loads it.
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>

typedef struct {
    int sampleRate, channelCount, framesPerPacket;
    AVFrame *frame;
    AVPacket *packet;
} Encoder;

static jfieldID handleField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeHandle", "J");
}

static Encoder *encoder(JNIEnv *env, jobject self) {
    return (Encoder *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
}

JNIEXPORT void JNICALL Java_com_valreVel_media_ALACEncoder_nativeCreate(JNIEnv *env, jobject self) {
    Encoder *e = calloc(1, sizeof(Encoder));
    e->frame = av_frame_alloc();
    e->packet = av_packet_alloc();
    (*env)->SetLongField(env, self, handleField(env, self), (jlong) (intptr_t) e);
}

JNIEXPORT void JNICALL Java_com_valreVel_media_ALACEncoder_nativeDispose(JNIEnv *env, jobject self) {
    Encoder *e = encoder(env, self);
    if (e == NULL) return;
    av_frame_free(&e->frame);
    av_packet_free(&e->packet);
    free(e);
    (*env)->SetLongField(env, self, handleField(env, self), 0);
}

JNIEXPORT void JNICALL Java_com_valreVel_media_ALACEncoder_nativeInitialize(JNIEnv *env, jobject self,
        jint sampleRate, jint channelCount, jint bitDepth, jint framesPerPacket) {
    Encoder *e = encoder(env, self);
    e->sampleRate = sampleRate;
    e->channelCount = channelCount;
    e->framesPerPacket = framesPerPacket;
}

// Encodes one packet of interleaved 16-bit PCM into dest from the given offset and returns the
// length of the ALAC frame, or -1. libavcodec's encoder takes 4096 frames at a time and only a last
// frame shorter, so each packet is encoded by an encoder of its own.
JNIEXPORT jint JNICALL Java_com_valreVel_media_ALACEncoder_nativeEncode(JNIEnv *env, jobject self,
        jbyteArray source, jbyteArray dest, jint offset) {
    Encoder *e = encoder(env, self);
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_ALAC);
    AVCodecContext *context = avcodec_alloc_context3(codec);
    int length = -1;
    context->sample_rate = e->sampleRate;
    context->sample_fmt = AV_SAMPLE_FMT_S16P;
    av_channel_layout_default(&context->ch_layout, e->channelCount);
    if (avcodec_open2(context, codec, NULL) == 0) {
        AVFrame *frame = e->frame;
        av_frame_unref(frame);
        frame->nb_samples = e->framesPerPacket;
        frame->format = AV_SAMPLE_FMT_S16P;
        av_channel_layout_copy(&frame->ch_layout, &context->ch_layout);
        if (av_frame_get_buffer(frame, 0) == 0) {
            jbyte *pcm = (*env)->GetByteArrayElements(env, source, NULL);
            const int16_t *samples = (const int16_t *) pcm;
            for (int c = 0; c < e->channelCount; c++)
                for (int i = 0; i < e->framesPerPacket; i++)
                    ((int16_t *) frame->data[c])[i] = samples[i * e->channelCount + c];
            (*env)->ReleaseByteArrayElements(env, source, pcm, JNI_ABORT);
            if (avcodec_send_frame(context, frame) == 0 && avcodec_send_frame(context, NULL) == 0
                    && avcodec_receive_packet(context, e->packet) == 0) {
                if (e->packet->size <= (*env)->GetArrayLength(env, dest) - offset) {
                    length = e->packet->size;
                    (*env)->SetByteArrayRegion(env, dest, offset, length, (const jbyte *) e->packet->data);
                }
                av_packet_unref(e->packet);
            }
        }
    }
    avcodec_free_context(&context);
    return length;
}
