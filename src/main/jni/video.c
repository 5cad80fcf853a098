/*
 * The native side of NativeVideo: one video at a time, decoded with FFmpeg. One global state under
 * one mutex is shared by the Java calls, the decoding thread and the export thread.
 *
 * Times that the timeline receives are progress fractions of the source duration (0..1); speeds
 * are playback rates (0.5 plays at half speed). Drawing the decoded frame with OpenGL ES is the
 * renderer's part, which is not written here.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_sms_slopro_NativeVideo_##name
#define STREAM_MUSIC 3
#define SILENCE_RATE 44100

/* One stream of a file with a demuxer of its own, so that each user of it seeks on its own. */
struct source {
	AVFormatContext *format;
	AVStream *stream;
	AVCodecContext *decoder;
	AVPacket *packet;
	AVFrame *frame; /* video: the frame at the position; audio: the frame being fed */
	AVFrame *next;  /* video: the frame decoded after it */
	int has_frame, has_next;
	int used;       /* audio: the samples of the frame already fed */
	double cursor;  /* audio: the source time up to which the audio has been fed */
};

/* Resamples audio to last 1/rate of its time: at the rate 0.5 it comes out twice as long. */
struct retimer {
	SwrContext *resampler;
	double rate;
	AVAudioFifo *samples; /* retimed, not yet handed on */
};

/* What an export writes: the file, and the stretches of its source with their rates. */
struct export {
	char *url, *path;
	struct segment {
		double start, end, rate;
	} *segments;
	int segments_count, fps, frames;
	uint32_t *watermark; /* ARGB, as Android's Bitmap gives it */
	int watermark_width, watermark_height;
};

/* An encoder and the stream of the output file that it writes. */
struct output {
	AVCodecContext *encoder;
	AVStream *stream;
};

/* A point on the timeline where the playback rate changes. */
struct change {
	int id;
	double time, rate;
};

static struct {
	pthread_mutex_t lock;
	JavaVM *vm;
	int initialized;
	char *url;
	struct source video, audio; /* video.format is NULL while no video is open */
	double duration, fps, time;
	int screen_width, screen_height;

	double clip_in, clip_out, clip_in_rate;
	struct change *changes;
	int changes_count, next_id;

	pthread_t decoder;
	int decoding, stopping, playing;

	jobject track;
	jmethodID write, play, pause, stop, marker, release;
	int channels;
	long frames_written;
	double silence; /* the part of a silent frame still owed */
	struct retimer retimer;

	uint32_t *watermark;
	int watermark_width, watermark_height;
	struct export *export; /* the last export, until its thread is joined */
	pthread_t exporter;
	int exporting, cancelled, frames_done, frames_total;
} v = { .lock = PTHREAD_MUTEX_INITIALIZER, .clip_out = 1, .clip_in_rate = 1 };

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	v.vm = vm;
	return JNI_VERSION_1_6;
}

/* ---- Sources ---- */

static void close_source(struct source *s)
{
	avcodec_free_context(&s->decoder);
	avformat_close_input(&s->format);
	av_packet_free(&s->packet);
	av_frame_free(&s->frame);
	av_frame_free(&s->next);
	memset(s, 0, sizeof *s);
}

static int open_source(struct source *s, const char *url, enum AVMediaType type)
{
	const AVCodec *codec;
	int index;

	memset(s, 0, sizeof *s);
	if (avformat_open_input(&s->format, url, NULL, NULL) < 0)
		return 0;
	if (avformat_find_stream_info(s->format, NULL) < 0
			|| (index = av_find_best_stream(s->format, type, -1, -1, &codec, 0)) < 0
			|| !(s->decoder = avcodec_alloc_context3(codec))
			|| avcodec_parameters_to_context(s->decoder, s->format->streams[index]->codecpar) < 0
			|| avcodec_open2(s->decoder, codec, NULL) < 0) {
		close_source(s);
		return 0;
	}
	s->stream = s->format->streams[index];
	s->packet = av_packet_alloc();
	s->frame = av_frame_alloc();
	s->next = av_frame_alloc();
	return 1;
}

/* The file's start time, which the times of all its streams count from. */
static double start_of(struct source *s)
{
	return s->format->start_time == AV_NOPTS_VALUE ? 0 : s->format->start_time / (double) AV_TIME_BASE;
}

static double frame_time(struct source *s, AVFrame *frame)
{
	int64_t pts = frame->best_effort_timestamp == AV_NOPTS_VALUE ? 0 : frame->best_effort_timestamp;
	return pts * av_q2d(s->stream->time_base) - start_of(s);
}

/* Decodes the stream's next frame: false at its end. */
static int decode_next(struct source *s, AVFrame *frame)
{
	int ret;

	while ((ret = avcodec_receive_frame(s->decoder, frame)) == AVERROR(EAGAIN)) {
		while ((ret = av_read_frame(s->format, s->packet)) >= 0 && s->packet->stream_index != s->stream->index)
			av_packet_unref(s->packet);
		avcodec_send_packet(s->decoder, ret < 0 ? NULL : s->packet);
		av_packet_unref(s->packet);
	}
	return ret >= 0;
}

static void seek_source(struct source *s, double time)
{
	av_seek_frame(s->format, s->stream->index,
			(int64_t) ((time + start_of(s)) / av_q2d(s->stream->time_base)), AVSEEK_FLAG_BACKWARD);
	avcodec_flush_buffers(s->decoder);
	s->has_frame = s->has_next = s->used = 0;
	s->cursor = time;
}

/*
 * Makes s->frame the last video frame at or before the time, seeking when the time lies before
 * the frame or more than a second after it.
 */
static void video_to(struct source *s, double time)
{
	if (!s->has_frame || time < frame_time(s, s->frame) || time > frame_time(s, s->frame) + 1)
		seek_source(s, time);
	while (s->has_next || (s->has_next = decode_next(s, s->next))) {
		AVFrame *frame = s->next;

		if (s->has_frame && frame_time(s, frame) > time + 1e-4)
			break;
		s->next = s->frame;
		s->frame = frame;
		s->has_frame = 1;
		s->has_next = 0;
	}
}

static void free_retimer(struct retimer *r)
{
	swr_free(&r->resampler);
	av_audio_fifo_free(r->samples);
	r->samples = NULL;
}

/*
 * Feeds the audio from the source's cursor up to the source time through the retimer, which
 * gives samples in the format and layout asked for, at the source's rate once retimed.
 */
static void retime_audio(struct source *s, struct retimer *r, double until, double rate,
		enum AVSampleFormat format, AVChannelLayout *layout)
{
	int sample_rate = s->decoder->sample_rate;

	if (!r->resampler || r->rate != rate) {
		swr_free(&r->resampler);
		swr_alloc_set_opts2(&r->resampler, layout, format, lrint(sample_rate / rate),
				&s->decoder->ch_layout, s->decoder->sample_fmt, sample_rate, 0, NULL);
		swr_init(r->resampler);
		r->rate = rate;
	}
	if (!r->samples)
		r->samples = av_audio_fifo_alloc(format, layout->nb_channels, 1);
	while (s->cursor < until) {
		if (!s->has_frame || s->used == s->frame->nb_samples) {
			if (!(s->has_frame = decode_next(s, s->frame)))
				break;
			s->used = 0;
		}
		AVFrame *frame = s->frame;
		double start = frame_time(s, frame);
		int first = FFMAX(s->used, lrint((s->cursor - start) * sample_rate));
		int last = FFMIN(frame->nb_samples, lrint((until - start) * sample_rate));

		if (first >= frame->nb_samples) {
			s->used = frame->nb_samples;
			continue;
		}
		if (last <= first) {
			s->cursor = until;
			break;
		}
		int planar = av_sample_fmt_is_planar(frame->format), channels = frame->ch_layout.nb_channels;
		const uint8_t *in[64];
		uint8_t **out;
		int room = swr_get_out_samples(r->resampler, last - first);

		for (int i = 0; i != (planar ? FFMIN(channels, 64) : 1); ++i)
			in[i] = frame->extended_data[i] + first * av_get_bytes_per_sample(frame->format) * (planar ? 1 : channels);
		av_samples_alloc_array_and_samples(&out, NULL, layout->nb_channels, room, format, 0);
		int made = swr_convert(r->resampler, out, room, in, last - first);
		if (made > 0)
			av_audio_fifo_write(r->samples, (void **) out, made);
		av_freep(&out[0]);
		av_freep(&out);
		s->used = last;
		s->cursor = start + last / (double) sample_rate;
	}
}

/* ---- Position ---- */

static void seek_to(double time)
{
	v.time = fmax(0, fmin(time, v.duration));
	video_to(&v.video, v.time);
	if (v.audio.format)
		seek_source(&v.audio, v.time);
	free_retimer(&v.retimer);
}

/* ---- Timeline ---- */

static struct change *find_change(int id)
{
	for (int i = 0; i != v.changes_count; ++i)
		if (v.changes[i].id == id)
			return &v.changes[i];
	return NULL;
}

/* The latest change at or before the progress, or NULL before them all. */
static struct change *change_at(double progress)
{
	struct change *latest = NULL;

	for (int i = 0; i != v.changes_count; ++i)
		if (v.changes[i].time <= progress && (!latest || v.changes[i].time >= latest->time))
			latest = &v.changes[i];
	return latest;
}

static double rate_at(double progress)
{
	struct change *change = change_at(progress);
	return change ? change->rate : v.clip_in_rate;
}

static void destroy_timeline(void)
{
	free(v.changes);
	v.changes = NULL;
	v.changes_count = 0;
	v.clip_in = 0;
	v.clip_out = 1;
	v.clip_in_rate = 1;
}

/* ---- Playback ---- */

static double now(void)
{
	struct timespec clock;

	clock_gettime(CLOCK_MONOTONIC, &clock);
	return clock.tv_sec + clock.tv_nsec / 1e9;
}

/* Calls a void method of the track, clearing what it throws. */
static void call_track(JNIEnv *env, jmethodID method)
{
	(*env)->CallVoidMethod(env, v.track, method);
	(*env)->ExceptionClear(env);
}

/*
 * Writes to the track the audio from the time to the position, retimed by the rate, or silence
 * as long as that span took where the video has no audio.
 */
static void write_audio(JNIEnv *env, double from, double rate)
{
	int frames;

	if (v.audio.format) {
		AVChannelLayout layout;

		av_channel_layout_default(&layout, v.channels);
		retime_audio(&v.audio, &v.retimer, v.time, rate, AV_SAMPLE_FMT_S16, &layout);
		frames = av_audio_fifo_size(v.retimer.samples);
	} else {
		v.silence += (v.time - from) / rate * SILENCE_RATE;
		frames = v.silence;
		v.silence -= frames;
	}
	if (frames > 0) {
		jbyteArray bytes = (*env)->NewByteArray(env, frames * v.channels * 2);

		if (v.audio.format) {
			jbyte *samples = (*env)->GetByteArrayElements(env, bytes, NULL);
			av_audio_fifo_read(v.retimer.samples, (void **) &samples, frames);
			(*env)->ReleaseByteArrayElements(env, bytes, samples, 0);
		}
		(*env)->CallIntMethod(env, v.track, v.write, bytes, 0, frames * v.channels * 2);
		(*env)->ExceptionClear(env);
		(*env)->DeleteLocalRef(env, bytes);
		v.frames_written += frames;
	}
}

/*
 * Plays for the wall time: moves the position by that time at the timeline's rate there, up to
 * the clip out, decodes the frame there and writes the audio of the span. Entering another
 * section or reaching the clip out sets the track's marker where its audio ends, and at the clip
 * out the track stops.
 */
static void play_span(JNIEnv *env, double wall)
{
	double from = v.time, end = v.clip_out * v.duration, rate = rate_at(from / v.duration);

	v.time = fmin(from + wall * rate, end);
	video_to(&v.video, v.time);
	int at_end = v.time >= end;
	if (v.track) {
		write_audio(env, from, rate);
		if (at_end || change_at(from / v.duration) != change_at(v.time / v.duration)) {
			(*env)->CallIntMethod(env, v.track, v.marker, (jint) v.frames_written);
			(*env)->ExceptionClear(env);
		}
		if (at_end)
			call_track(env, v.stop);
	}
	if (at_end) {
		v.playing = 0;
		v.frames_written = 0;
	}
}

/* ---- Threads and teardown ---- */

static void *decode_main(void *unused)
{
	JNIEnv *env;
	double last = now();

	(*v.vm)->AttachCurrentThread(v.vm, (void **) &env, NULL);
	pthread_mutex_lock(&v.lock);
	while (!v.stopping) {
		double time = now();

		if (v.playing)
			play_span(env, time - last);
		last = time;
		pthread_mutex_unlock(&v.lock);
		usleep(10000);
		pthread_mutex_lock(&v.lock);
	}
	pthread_mutex_unlock(&v.lock);
	(*v.vm)->DetachCurrentThread(v.vm);
	return NULL;
}

static void stop_decoding(void)
{
	pthread_mutex_lock(&v.lock);
	int decoding = v.decoding;
	v.stopping = 1;
	pthread_mutex_unlock(&v.lock);
	if (decoding)
		pthread_join(v.decoder, NULL);
	v.decoding = 0;
}

static void destroy_audio(JNIEnv *env)
{
	if (v.track) {
		call_track(env, v.release);
		(*env)->DeleteGlobalRef(env, v.track);
		v.track = NULL;
	}
	free_retimer(&v.retimer);
}

static void close_video(void)
{
	free(v.url);
	v.url = NULL;
	close_source(&v.video);
	close_source(&v.audio);
	free_retimer(&v.retimer);
	v.playing = 0;
	v.duration = v.time = v.fps = 0;
}

static void join_export(void);

/* ---- Lifecycle ---- */

JNI(jboolean, initialize)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	v.initialized = 1;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, isDestroyed)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	jboolean destroyed = !v.initialized;
	pthread_mutex_unlock(&v.lock);
	return destroyed;
}

JNI(jboolean, shutdown)(JNIEnv *env, jclass clazz)
{
	stop_decoding();
	join_export();
	pthread_mutex_lock(&v.lock);
	destroy_audio(env);
	close_video();
	destroy_timeline();
	v.initialized = 0;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, openVideo)(JNIEnv *env, jclass clazz, jstring url)
{
	const char *path = (*env)->GetStringUTFChars(env, url, NULL);

	pthread_mutex_lock(&v.lock);
	close_video();
	int opened = v.initialized && open_source(&v.video, path, AVMEDIA_TYPE_VIDEO);
	if (opened) {
		AVStream *stream = v.video.stream;

		v.url = strdup(path);
		open_source(&v.audio, path, AVMEDIA_TYPE_AUDIO); /* audio.format stays NULL without audio */
		v.fps = av_q2d(av_guess_frame_rate(v.video.format, stream, NULL));
		v.duration = stream->duration != AV_NOPTS_VALUE ? stream->duration * av_q2d(stream->time_base)
				: v.video.format->duration / (double) AV_TIME_BASE;
		seek_to(0);
	}
	pthread_mutex_unlock(&v.lock);
	(*env)->ReleaseStringUTFChars(env, url, path);
	return opened;
}

JNI(jboolean, closeVideo)(JNIEnv *env, jclass clazz)
{
	join_export();
	pthread_mutex_lock(&v.lock);
	close_video();
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, startDecoding)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	if (!v.decoding) {
		v.stopping = 0;
		v.decoding = pthread_create(&v.decoder, NULL, decode_main, NULL) == 0;
	}
	jboolean decoding = v.decoding;
	pthread_mutex_unlock(&v.lock);
	return decoding;
}

JNI(jboolean, stopDecoding)(JNIEnv *env, jclass clazz)
{
	stop_decoding();
	return JNI_TRUE;
}

/* With no renderer here, the video is ready to draw whenever one is open. */
JNI(jboolean, initVideo)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	jboolean open = v.video.format != NULL;
	pthread_mutex_unlock(&v.lock);
	return open;
}

JNI(jboolean, destroyVideo)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	if (v.video.frame)
		av_frame_unref(v.video.frame);
	v.video.has_frame = 0;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, setScreenSize)(JNIEnv *env, jclass clazz, jint width, jint height)
{
	pthread_mutex_lock(&v.lock);
	v.screen_width = width;
	v.screen_height = height;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

/* ---- Metadata and position ---- */

JNI(jfloat, getDurationSeconds)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	float duration = v.duration;
	pthread_mutex_unlock(&v.lock);
	return duration;
}

JNI(jint, getFrameRate)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	int fps = lrint(v.fps);
	pthread_mutex_unlock(&v.lock);
	return fps;
}

JNI(jint, getDurationFrames)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	int frames = lrint(v.duration * v.fps);
	pthread_mutex_unlock(&v.lock);
	return frames;
}

JNI(jintArray, getResolution)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	jint resolution[2] = { 0, 0 };
	if (v.video.decoder) {
		resolution[0] = v.video.decoder->height;
		resolution[1] = v.video.decoder->width;
	}
	pthread_mutex_unlock(&v.lock);
	jintArray array = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, array, 0, 2, resolution);
	return array;
}

JNI(jfloat, getCurrentTimeSeconds)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	float time = v.time;
	pthread_mutex_unlock(&v.lock);
	return time;
}

JNI(jfloat, getProgress)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	float progress = v.duration > 0 ? v.time / v.duration : 0;
	pthread_mutex_unlock(&v.lock);
	return progress;
}

/* Seeks to the time in seconds, or to that share of the duration when it is a progress. */
static jboolean seek_locked(double time, int is_progress)
{
	pthread_mutex_lock(&v.lock);
	jboolean open = v.video.format != NULL;
	if (open)
		seek_to(is_progress ? time * v.duration : time);
	pthread_mutex_unlock(&v.lock);
	return open;
}

JNI(jboolean, setProgress)(JNIEnv *env, jclass clazz, jfloat progress)
{
	return seek_locked(progress, 1);
}

JNI(jboolean, setCurrentTimeSeconds)(JNIEnv *env, jclass clazz, jfloat time)
{
	return seek_locked(time, 0);
}

/* The number of the decoded frame at the position, which the renderer would draw. */
JNI(jint, getVideoFrame)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	int frame = v.video.has_frame ? lrint(frame_time(&v.video, v.video.frame) * v.fps) : -1;
	pthread_mutex_unlock(&v.lock);
	return frame;
}

/* ---- Timeline ---- */

JNI(jboolean, initTimeline)(JNIEnv *env, jclass clazz, jdouble clip_in, jdouble clip_out, jdouble rate)
{
	pthread_mutex_lock(&v.lock);
	destroy_timeline();
	v.clip_in = clip_in;
	v.clip_out = clip_out;
	v.clip_in_rate = rate;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, destroyTimeline)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	destroy_timeline();
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, setClipInSpeed)(JNIEnv *env, jclass clazz, jdouble rate)
{
	pthread_mutex_lock(&v.lock);
	v.clip_in_rate = rate;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, setClipInTime)(JNIEnv *env, jclass clazz, jdouble time)
{
	pthread_mutex_lock(&v.lock);
	v.clip_in = time;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, setClipOutTime)(JNIEnv *env, jclass clazz, jdouble time)
{
	pthread_mutex_lock(&v.lock);
	v.clip_out = time;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jint, addSpeedChange)(JNIEnv *env, jclass clazz, jdouble time, jdouble rate)
{
	pthread_mutex_lock(&v.lock);
	struct change *changes = realloc(v.changes, (v.changes_count + 1) * sizeof *changes);
	int id = -1;
	if (changes) {
		v.changes = changes;
		id = ++v.next_id;
		changes[v.changes_count++] = (struct change) { id, time, rate };
	}
	pthread_mutex_unlock(&v.lock);
	return id;
}

JNI(jboolean, setSpeedChangeTime)(JNIEnv *env, jclass clazz, jint id, jdouble time)
{
	pthread_mutex_lock(&v.lock);
	struct change *change = find_change(id);
	if (change)
		change->time = time;
	pthread_mutex_unlock(&v.lock);
	return change != NULL;
}

JNI(jboolean, setSpeedChangeSpeed)(JNIEnv *env, jclass clazz, jint id, jdouble rate)
{
	pthread_mutex_lock(&v.lock);
	struct change *change = find_change(id);
	if (change)
		change->rate = rate;
	pthread_mutex_unlock(&v.lock);
	return change != NULL;
}

JNI(jboolean, removeSpeedChange)(JNIEnv *env, jclass clazz, jint id)
{
	pthread_mutex_lock(&v.lock);
	struct change *change = find_change(id);
	if (change)
		*change = v.changes[--v.changes_count];
	pthread_mutex_unlock(&v.lock);
	return change != NULL;
}

/* ---- Audio ---- */

JNI(jboolean, initAudio)(JNIEnv *env, jclass clazz, jobject listener)
{
	pthread_mutex_lock(&v.lock);
	destroy_audio(env);
	jmethodID prepare = (*env)->GetStaticMethodID(env, clazz, "prepareAudioTrack", "(III)Landroid/media/AudioTrack;");
	jobject track = (*env)->CallStaticObjectMethod(env, clazz, prepare, STREAM_MUSIC,
			v.audio.format ? v.audio.decoder->sample_rate : SILENCE_RATE,
			v.audio.format ? v.audio.decoder->ch_layout.nb_channels : 1);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	} else {
		jclass type = (*env)->GetObjectClass(env, track);

		v.track = (*env)->NewGlobalRef(env, track);
		v.write = (*env)->GetMethodID(env, type, "write", "([BII)I");
		v.play = (*env)->GetMethodID(env, type, "play", "()V");
		v.pause = (*env)->GetMethodID(env, type, "pause", "()V");
		v.stop = (*env)->GetMethodID(env, type, "stop", "()V");
		v.marker = (*env)->GetMethodID(env, type, "setNotificationMarkerPosition", "(I)I");
		v.release = (*env)->GetMethodID(env, type, "release", "()V");
		v.channels = (*env)->CallIntMethod(env, track, (*env)->GetMethodID(env, type, "getChannelCount", "()I"));
		v.frames_written = 0;
		(*env)->CallVoidMethod(env, track, (*env)->GetMethodID(env, type, "setPlaybackPositionUpdateListener",
				"(Landroid/media/AudioTrack$OnPlaybackPositionUpdateListener;)V"), listener);
		if (v.playing)
			call_track(env, v.play);
	}
	jboolean made = v.track != NULL;
	pthread_mutex_unlock(&v.lock);
	return made;
}

JNI(jboolean, destroyAudio)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	destroy_audio(env);
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

/* Plays or pauses; playing starts from the clip in when the position is outside the clip. */
JNI(jboolean, setPlayingStreamingMediaPlayer)(JNIEnv *env, jclass clazz, jboolean play)
{
	pthread_mutex_lock(&v.lock);
	if (v.video.format) {
		if (play && !v.playing && (v.time < v.clip_in * v.duration || v.time >= v.clip_out * v.duration))
			seek_to(v.clip_in * v.duration);
		v.playing = play;
		if (v.track)
			call_track(env, play ? v.play : v.pause);
	}
	jboolean open = v.video.format != NULL;
	pthread_mutex_unlock(&v.lock);
	return open;
}

/* The rate at the position, which the Java listener hands on after a marker; -1 with no video. */
JNI(jfloat, onPlaybackPositionReached)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	float rate = v.video.format ? rate_at(v.time / v.duration) : -1;
	pthread_mutex_unlock(&v.lock);
	return rate;
}

/* ---- Export ---- */

static double output_length(struct segment *segment)
{
	return (segment->end - segment->start) / segment->rate;
}

/* The source time that is shown at the time of the exported video. */
static double source_time(struct export *e, double time)
{
	struct segment *segment = e->segments;

	while (segment != e->segments + e->segments_count - 1 && time >= output_length(segment)) {
		time -= output_length(segment);
		++segment;
	}
	return segment->start + fmin(time, output_length(segment)) * segment->rate;
}

/* Feeds the audio up to the source time, each stretch of it retimed by its own rate. */
static void export_audio_to(struct export *e, struct source *audio, struct retimer *retimer,
		AVChannelLayout *layout, double until)
{
	struct segment *segment = e->segments;

	while (audio->cursor < until) {
		double cursor = audio->cursor;

		while (segment != e->segments + e->segments_count - 1 && cursor >= segment->end)
			++segment;
		retime_audio(audio, retimer, fmin(until, segment->end), segment->rate, AV_SAMPLE_FMT_FLTP, layout);
		if (audio->cursor <= cursor)
			break;
	}
}

/* Alpha-blends the watermark over the bottom right of the RGBA frame. */
static void blend_watermark(struct export *e, AVFrame *rgba)
{
	for (int y = FFMAX(0, e->watermark_height - rgba->height); y < e->watermark_height; ++y) {
		for (int x = FFMAX(0, e->watermark_width - rgba->width); x < e->watermark_width; ++x) {
			uint32_t argb = e->watermark[y * e->watermark_width + x];
			int alpha = argb >> 24;
			uint8_t *pixel = rgba->data[0] + (rgba->height - e->watermark_height + y) * rgba->linesize[0]
					+ (rgba->width - e->watermark_width + x) * 4;

			for (int i = 0; i != 3; ++i)
				pixel[i] = (pixel[i] * (255 - alpha) + ((argb >> (16 - 8 * i)) & 255) * alpha) / 255;
		}
	}
}

static void add_output(AVFormatContext *file, struct output *o, const AVCodec *codec)
{
	o->encoder = avcodec_alloc_context3(codec);
	o->stream = avformat_new_stream(file, NULL);
	if (file->oformat->flags & AVFMT_GLOBALHEADER)
		o->encoder->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
}

static int open_output(struct output *o)
{
	o->stream->time_base = o->encoder->time_base;
	return avcodec_open2(o->encoder, NULL, NULL) >= 0
			&& avcodec_parameters_from_context(o->stream->codecpar, o->encoder) >= 0;
}

/* Sends the frame, or NULL at the end, to the encoder and writes the packets that it gives. */
static int encode(AVFormatContext *file, struct output *o, AVFrame *frame)
{
	AVPacket *packet = av_packet_alloc();
	int ret = avcodec_send_frame(o->encoder, frame);

	while (ret >= 0 && (ret = avcodec_receive_packet(o->encoder, packet)) >= 0) {
		if (!packet->duration && o->encoder->codec_type == AVMEDIA_TYPE_VIDEO)
			packet->duration = 1; /* a frame, so that the last one counts in the file's length */
		av_packet_rescale_ts(packet, o->encoder->time_base, o->stream->time_base);
		packet->stream_index = o->stream->index;
		ret = av_interleaved_write_frame(file, packet);
	}
	av_packet_free(&packet);
	return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF;
}

/* Encodes the retimed audio a frame at a time; at the end, the rest too. */
static int encode_audio(AVFormatContext *file, struct output *sound, AVAudioFifo *samples, AVFrame *frame, int end)
{
	int ok = 1;

	while (ok && (av_audio_fifo_size(samples) >= sound->encoder->frame_size || (end && av_audio_fifo_size(samples) > 0))) {
		frame->nb_samples = FFMIN(av_audio_fifo_size(samples), sound->encoder->frame_size);
		ok = av_frame_make_writable(frame) >= 0
				&& av_audio_fifo_read(samples, (void **) frame->data, frame->nb_samples) >= 0
				&& encode(file, sound, frame);
		frame->pts += frame->nb_samples;
	}
	return ok;
}

/*
 * Writes the export's MP4: each output frame shows the source frame at the time that the
 * timeline maps it to, so that frames repeat in slow sections and are skipped in fast ones. The
 * audio is retimed as in playback. False when it failed or was cancelled.
 */
static int write_export(struct export *e)
{
	struct source video, audio;
	struct output picture = { 0 }, sound = { 0 };
	struct retimer retimer = { 0 };
	struct SwsContext *to_rgba = NULL, *to_yuv = NULL;
	AVFormatContext *file = NULL;
	AVFrame *rgba = av_frame_alloc(), *yuv = av_frame_alloc(), *samples = av_frame_alloc();
	AVChannelLayout layout = { 0 };
	const AVCodec *h264 = avcodec_find_encoder_by_name("libx264");
	int ok = open_source(&video, e->url, AVMEDIA_TYPE_VIDEO)
			&& avformat_alloc_output_context2(&file, NULL, "mp4", e->path) >= 0;
	int has_audio = ok && open_source(&audio, e->url, AVMEDIA_TYPE_AUDIO);

	if (ok) {
		AVCodecContext *encoder;

		add_output(file, &picture, h264 ? h264 : avcodec_find_encoder(AV_CODEC_ID_MPEG4));
		encoder = picture.encoder;
		encoder->width = rgba->width = yuv->width = video.decoder->width;
		encoder->height = rgba->height = yuv->height = video.decoder->height;
		encoder->pix_fmt = yuv->format = AV_PIX_FMT_YUV420P;
		rgba->format = AV_PIX_FMT_RGBA;
		encoder->time_base = (AVRational) { 1, e->fps };
		encoder->framerate = (AVRational) { e->fps, 1 };
		encoder->gop_size = e->fps;
		ok = open_output(&picture) && av_frame_get_buffer(rgba, 0) >= 0 && av_frame_get_buffer(yuv, 0) >= 0;
	}
	if (ok && has_audio) {
		add_output(file, &sound, avcodec_find_encoder(AV_CODEC_ID_AAC));
		av_channel_layout_default(&layout, audio.decoder->ch_layout.nb_channels);
		av_channel_layout_copy(&sound.encoder->ch_layout, &layout);
		av_channel_layout_copy(&samples->ch_layout, &layout);
		sound.encoder->sample_rate = samples->sample_rate = audio.decoder->sample_rate;
		sound.encoder->sample_fmt = samples->format = AV_SAMPLE_FMT_FLTP;
		sound.encoder->bit_rate = 128000;
		sound.encoder->time_base = (AVRational) { 1, audio.decoder->sample_rate };
		ok = open_output(&sound);
		samples->nb_samples = sound.encoder->frame_size;
		samples->pts = 0;
		ok = ok && av_frame_get_buffer(samples, 0) >= 0;
		seek_source(&audio, e->segments[0].start);
	}
	ok = ok && avio_open(&file->pb, e->path, AVIO_FLAG_WRITE) >= 0 && avformat_write_header(file, NULL) >= 0;

	int cancelled = 0;
	for (int frame = 0; ok && frame < e->frames && !cancelled; ++frame) {
		video_to(&video, source_time(e, frame / (double) e->fps));
		to_rgba = sws_getCachedContext(to_rgba, rgba->width, rgba->height, video.frame->format,
				rgba->width, rgba->height, AV_PIX_FMT_RGBA, SWS_BICUBIC, NULL, NULL, NULL);
		to_yuv = sws_getCachedContext(to_yuv, rgba->width, rgba->height, AV_PIX_FMT_RGBA,
				rgba->width, rgba->height, AV_PIX_FMT_YUV420P, SWS_BICUBIC, NULL, NULL, NULL);
		ok = av_frame_make_writable(yuv) >= 0;
		sws_scale(to_rgba, (const uint8_t * const *) video.frame->data, video.frame->linesize, 0, rgba->height,
				rgba->data, rgba->linesize);
		if (e->watermark)
			blend_watermark(e, rgba);
		sws_scale(to_yuv, (const uint8_t * const *) rgba->data, rgba->linesize, 0, rgba->height,
				yuv->data, yuv->linesize);
		yuv->pts = frame;
		ok = ok && encode(file, &picture, yuv);
		if (has_audio) {
			export_audio_to(e, &audio, &retimer, &layout, source_time(e, (frame + 1) / (double) e->fps));
			ok = ok && encode_audio(file, &sound, retimer.samples, samples, frame + 1 == e->frames);
		}
		pthread_mutex_lock(&v.lock);
		v.frames_done = frame + 1;
		cancelled = v.cancelled;
		pthread_mutex_unlock(&v.lock);
	}
	ok = ok && !cancelled && encode(file, &picture, NULL) && (!has_audio || encode(file, &sound, NULL))
			&& av_write_trailer(file) >= 0;

	if (file)
		avio_closep(&file->pb);
	avformat_free_context(file);
	avcodec_free_context(&picture.encoder);
	avcodec_free_context(&sound.encoder);
	sws_freeContext(to_rgba);
	sws_freeContext(to_yuv);
	av_frame_free(&rgba);
	av_frame_free(&yuv);
	av_frame_free(&samples);
	av_channel_layout_uninit(&layout);
	free_retimer(&retimer);
	close_source(&video);
	if (has_audio)
		close_source(&audio);
	return ok;
}

static void *export_main(void *job)
{
	struct export *e = job;

	if (!write_export(e))
		unlink(e->path);
	pthread_mutex_lock(&v.lock);
	v.exporting = 0;
	pthread_mutex_unlock(&v.lock);
	return NULL;
}

static void join_export(void)
{
	if (v.export) {
		pthread_join(v.exporter, NULL);
		free(v.export->url);
		free(v.export->path);
		free(v.export->segments);
		free(v.export->watermark);
		free(v.export);
		v.export = NULL;
	}
}

static int compare_times(const void *a, const void *b)
{
	return (*(const double *) a > *(const double *) b) - (*(const double *) a < *(const double *) b);
}

/*
 * Starts the export thread on a copy of the timeline, cut at the clip in, at each change within
 * the clip and at the clip out, and of the watermark.
 */
JNI(jboolean, exportVideo)(JNIEnv *env, jclass clazz, jstring path)
{
	pthread_mutex_lock(&v.lock);
	int busy = v.exporting || !v.video.format;
	pthread_mutex_unlock(&v.lock);
	if (busy)
		return JNI_FALSE;
	join_export();

	struct export *e = calloc(1, sizeof *e);
	const char *filepath = (*env)->GetStringUTFChars(env, path, NULL);
	e->path = strdup(filepath);
	(*env)->ReleaseStringUTFChars(env, path, filepath);

	pthread_mutex_lock(&v.lock);
	double *times = malloc((v.changes_count + 2) * sizeof *times), length = 0;
	int count = 0;
	times[count++] = v.clip_in;
	for (int i = 0; i != v.changes_count; ++i)
		if (v.changes[i].time > v.clip_in && v.changes[i].time < v.clip_out)
			times[count++] = v.changes[i].time;
	times[count++] = v.clip_out;
	qsort(times, count, sizeof *times, compare_times);
	e->segments = malloc((count - 1) * sizeof *e->segments);
	for (int i = 0; i + 1 != count; ++i) {
		e->segments[i] = (struct segment) { times[i] * v.duration, times[i + 1] * v.duration, rate_at(times[i]) };
		length += output_length(&e->segments[i]);
	}
	free(times);
	e->segments_count = count - 1;
	e->url = strdup(v.url);
	e->fps = lrint(v.fps);
	if (v.watermark) {
		size_t size = v.watermark_width * v.watermark_height * sizeof *v.watermark;
		e->watermark = memcpy(malloc(size), v.watermark, size);
		e->watermark_width = v.watermark_width;
		e->watermark_height = v.watermark_height;
	}
	v.frames_total = e->frames = lrint(length * e->fps);
	v.frames_done = v.cancelled = 0;
	v.exporting = pthread_create(&v.exporter, NULL, export_main, e) == 0;
	v.export = e;
	jboolean started = v.exporting;
	pthread_mutex_unlock(&v.lock);
	return started;
}

/* The share of the output frames written; 1 once the export thread has ended. */
JNI(jfloat, getExportProgress)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	float progress = v.exporting ? v.frames_done / (float) v.frames_total : 1;
	pthread_mutex_unlock(&v.lock);
	return progress;
}

JNI(jboolean, isExportFinished)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	jboolean finished = !v.exporting;
	pthread_mutex_unlock(&v.lock);
	return finished;
}

/* Stops the export; its thread deletes the partial file before it ends. */
JNI(jboolean, cancelExport)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	v.cancelled = 1;
	pthread_mutex_unlock(&v.lock);
	join_export();
	return JNI_TRUE;
}

/* Keeps the Bitmap's pixels, read through its Java methods, for the exports that follow. */
JNI(jboolean, setWatermarkImage)(JNIEnv *env, jclass clazz, jobject image)
{
	jclass type = (*env)->GetObjectClass(env, image);
	int width = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, type, "getWidth", "()I"));
	int height = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, type, "getHeight", "()I"));
	jintArray pixels = (*env)->NewIntArray(env, width * height);

	(*env)->CallVoidMethod(env, image, (*env)->GetMethodID(env, type, "getPixels", "([IIIIIII)V"),
			pixels, 0, width, 0, 0, width, height);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&v.lock);
	free(v.watermark);
	v.watermark = malloc(width * height * sizeof *v.watermark);
	(*env)->GetIntArrayRegion(env, pixels, 0, width * height, (jint *) v.watermark);
	v.watermark_width = width;
	v.watermark_height = height;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}

JNI(jboolean, removeWatermark)(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&v.lock);
	free(v.watermark);
	v.watermark = NULL;
	pthread_mutex_unlock(&v.lock);
	return JNI_TRUE;
}
