/*
 * Stand-in for the proprietary speech engine library VsrSD (libVsrSD.so), behind the natives of
 * com.prilaren.engine.VsrSD and com.prilaren.engine.WaveFile. A small speaker-dependent
 * isolated-word recogniser:
 *  - audio arrives at 8000 Hz, 16-bit mono, in frames of any length; it is cut into 10 ms blocks
 *    and an utterance is found by block energy (speech, then END_BLOCKS of silence);
 *  - an utterance becomes a sequence of cepstra (mel filterbank of a 256-point DFT, log, DCT,
 *    mean-normalised), compared with each tag by dynamic time warping;
 *  - a tag is kept in <dir>/%08X%08X.vtg (type, slot) holding its cepstra and recorded samples;
 *    the id is taken from the file name only, so a renamed or imported file keeps its bytes.
 * Result codes as the callers read them: -10 needs more audio, -12 nothing spoken, -13 speech too
 * long, -14 too close to another tag, -17 too many tags, -21 no match, -22 no tags, -31 file error.
 */
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_MODELS        100
#define WAVE_FRAME        320          /* samples per GetWaveNextFrame (40 ms) */
#define BLOCK             80           /* 10 ms endpointing block */
#define MAX_BLOCKS        1000         /* capture limit: 10 s */
#define ABS_THR           150.0        /* block RMS that always counts as silence */
#define NOISE_FACTOR      4.0          /* speech is above NOISE_FACTOR x quietest block */
#define END_BLOCKS        50           /* 0.5 s of silence ends an utterance */
#define MIN_SPEECH_BLOCKS 10           /* shorter bursts are ignored as clicks */
#define MAX_SPEECH_BLOCKS 300          /* 3 s of speech is too long */
#define NOSPEECH_BLOCKS   300          /* 3 s without speech means nothing was said */
#define PAD_BLOCKS        3            /* blocks kept around the speech for the features */
#define WAVE_PAD_BLOCKS   15           /* and for the stored samples */
#define WIN               200          /* 25 ms analysis window, 10 ms hop */
#define NFFT              256
#define NBANDS            20
#define NCEP              12
#define MATCH_THR         14.0f        /* DTW distance accepted as a match */
#define SIMILAR_THR       14.0f        /* training closer than this to another tag gives -14 */

typedef struct { int type, slot, nfr, nsamp; float *feat; short *wave; } Model;

typedef struct {
	short buf[MAX_BLOCKS * BLOCK];
	int n, blocks, start, last, voiced, result;
	float minRms;
} Capture;

typedef struct {
	char dir[1024];
	Model models[MAX_MODELS];
	int count, trainType, trainSlot, waveModel, wavePos;
	Capture cap;
} Engine;

static Engine **engines;
static int engineCount;

static Engine *get(int h) { return (h > 0 && h <= engineCount) ? engines[h - 1] : NULL; }

static int find(Engine *e, int type, int slot)
{
	for (int i = 0; i < e->count; i++)
		if (e->models[i].type == type && e->models[i].slot == slot)
			return i;
	return -1;
}

static void modelPath(Engine *e, int type, int slot, char *out)
{
	snprintf(out, 1100, "%s/%08X%08X.vtg", e->dir, type, slot);
}

/* ---- features ---- */

static int features(const short *s, int n, float **out)
{
	static float cosT[NFFT], sinT[NFFT], ham[WIN], fb[NBANDS][NFFT / 2 + 1], dct[NCEP][NBANDS];
	static int ready;
	if (!ready) {
		for (int k = 0; k < NFFT; k++) { cosT[k] = cos(2 * M_PI * k / NFFT); sinT[k] = sin(2 * M_PI * k / NFFT); }
		for (int i = 0; i < WIN; i++) ham[i] = 0.54 - 0.46 * cos(2 * M_PI * i / (WIN - 1));
		double lo = 2595 * log10(1 + 100 / 700.0), hi = 2595 * log10(1 + 3800 / 700.0), edge[NBANDS + 2];
		for (int b = 0; b < NBANDS + 2; b++)
			edge[b] = 700 * (pow(10, (lo + (hi - lo) * b / (NBANDS + 1)) / 2595) - 1) * NFFT / 8000.0;
		for (int b = 0; b < NBANDS; b++)
			for (int k = 0; k <= NFFT / 2; k++) {
				double w = k < edge[b + 1] ? (k - edge[b]) / (edge[b + 1] - edge[b]) : (edge[b + 2] - k) / (edge[b + 2] - edge[b + 1]);
				fb[b][k] = w > 0 ? w : 0;
			}
		for (int c = 0; c < NCEP; c++)
			for (int b = 0; b < NBANDS; b++)
				dct[c][b] = cos(M_PI * (c + 1) * (b + 0.5) / NBANDS);
		ready = 1;
	}
	int nfr = n < WIN ? 0 : (n - WIN) / BLOCK + 1;
	float *f = calloc(nfr > 0 ? nfr * NCEP : 1, sizeof(float));
	for (int t = 0; t < nfr; t++) {
		float x[WIN], pw[NFFT / 2 + 1], band[NBANDS];
		const short *p = s + t * BLOCK;
		for (int i = 0; i < WIN; i++)
			x[i] = (p[i] - 0.97f * (t * BLOCK + i > 0 ? p[i - 1] : 0)) * ham[i];
		for (int k = 0; k <= NFFT / 2; k++) {
			float re = 0, im = 0;
			for (int i = 0, idx = 0; i < WIN; i++, idx = (idx + k) & (NFFT - 1)) { re += x[i] * cosT[idx]; im -= x[i] * sinT[idx]; }
			pw[k] = re * re + im * im;
		}
		for (int b = 0; b < NBANDS; b++) {
			double sum = 0;
			for (int k = 0; k <= NFFT / 2; k++) sum += fb[b][k] * pw[k];
			band[b] = log(sum + 1e6);   /* floor keeps near-silence from dominating */
		}
		for (int c = 0; c < NCEP; c++) {
			double sum = 0;
			for (int b = 0; b < NBANDS; b++) sum += dct[c][b] * band[b];
			f[t * NCEP + c] = sum;
		}
	}
	for (int c = 0; c < NCEP && nfr > 0; c++) {  /* cepstral mean normalisation */
		double mean = 0;
		for (int t = 0; t < nfr; t++) mean += f[t * NCEP + c];
		mean /= nfr;
		for (int t = 0; t < nfr; t++) f[t * NCEP + c] -= mean;
	}
	*out = f;
	return nfr;
}

/* symmetric DTW, normalised by the two lengths; very different lengths never match */
static float dtw(const float *a, int n, const float *b, int m)
{
	if (n == 0 || m == 0 || n > 2 * m + 10 || m > 2 * n + 10)
		return 1e9f;
	float *D = malloc(sizeof(float) * (n + 1) * (m + 1));
	for (int i = 0; i <= n; i++)
		for (int j = 0; j <= m; j++) {
			if (i == 0 || j == 0) { D[i * (m + 1) + j] = (i == 0 && j == 0) ? 0 : 1e30f; continue; }
			float d = 0;
			for (int c = 0; c < NCEP; c++) { float x = a[(i - 1) * NCEP + c] - b[(j - 1) * NCEP + c]; d += x * x; }
			d = sqrtf(d);
			float best = D[(i - 1) * (m + 1) + j - 1] + 2 * d, h = D[(i - 1) * (m + 1) + j] + d, v = D[i * (m + 1) + j - 1] + d;
			if (h < best) best = h;
			if (v < best) best = v;
			D[i * (m + 1) + j] = best;
		}
	float r = D[n * (m + 1) + m] / (n + m);
	free(D);
	return r;
}

/* nearest held tag other than the one at index skip; its distance in *dist */
static int nearest(Engine *e, const float *f, int nfr, int skip, float *dist)
{
	int best = -1;
	*dist = 1e9f;
	for (int i = 0; i < e->count; i++) {
		if (i == skip)
			continue;
		float d = dtw(f, nfr, e->models[i].feat, e->models[i].nfr);
		if (d < *dist) { *dist = d; best = i; }
	}
	return best;
}

/* ---- endpointing: -10 until the utterance ends ---- */

static void capReset(Capture *c)
{
	c->n = c->blocks = c->voiced = 0;
	c->start = c->last = -1;
	c->result = -10;
	c->minRms = 1e9f;
}

static int capAdd(Capture *c, JNIEnv *env, jshortArray frame)
{
	if (c->result != -10)
		return c->result;
	int len = (*env)->GetArrayLength(env, frame), room = MAX_BLOCKS * BLOCK - c->n;
	(*env)->GetShortArrayRegion(env, frame, 0, len < room ? len : room, c->buf + c->n);
	c->n += len < room ? len : room;
	while ((c->blocks + 1) * BLOCK <= c->n) {
		int b = c->blocks++;
		double sum = 0;
		for (int i = 0; i < BLOCK; i++) { double v = c->buf[b * BLOCK + i]; sum += v * v; }
		float rms = sqrt(sum / BLOCK);
		if (rms < c->minRms) c->minRms = rms;
		if (rms > ABS_THR && rms > NOISE_FACTOR * c->minRms) {
			if (c->start < 0) c->start = b;
			c->last = b;
			c->voiced++;
		} else if (c->start >= 0 && b - c->last >= END_BLOCKS) {
			if (c->voiced >= MIN_SPEECH_BLOCKS)
				return c->result = 0;
			c->start = c->last = -1;  /* a click: keep listening */
			c->voiced = 0;
		}
		if (c->start >= 0 && b - c->start >= MAX_SPEECH_BLOCKS)
			return c->result = -13;
		if (c->start < 0 && b >= NOSPEECH_BLOCKS)
			return c->result = -12;
	}
	if (c->blocks >= MAX_BLOCKS)
		return c->result = c->start < 0 ? -12 : -13;
	return -10;
}

/* the utterance, with pad blocks on each side */
static const short *segment(Capture *c, int pad, int *len)
{
	int s = c->start - pad, e = c->last + 1 + pad;
	if (s < 0) s = 0;
	if (e > c->blocks) e = c->blocks;
	*len = (e - s) * BLOCK;
	return c->buf + s * BLOCK;
}

/* ---- model files: "VTG1", nfr, ncep, nsamp (int32), nfr*ncep floats, nsamp int16 ---- */

static int loadModel(Engine *e, int type, int slot)
{
	char path[1100];
	int hdr[3], ok = 0;
	Model m = { type, slot, 0, 0, NULL, NULL };
	char magic[4];
	modelPath(e, type, slot, path);
	FILE *fp = fopen(path, "rb");
	if (!fp)
		return -31;
	if (fread(magic, 1, 4, fp) == 4 && !memcmp(magic, "VTG1", 4) && fread(hdr, sizeof(int), 3, fp) == 3
			&& hdr[0] > 0 && hdr[0] < 100000 && hdr[1] == NCEP && hdr[2] >= 0 && hdr[2] < 10000000) {
		m.nfr = hdr[0];
		m.nsamp = hdr[2];
		m.feat = malloc(sizeof(float) * m.nfr * NCEP);
		m.wave = malloc(sizeof(short) * (m.nsamp + 1));
		ok = fread(m.feat, sizeof(float), m.nfr * NCEP, fp) == (size_t) m.nfr * NCEP
			&& fread(m.wave, sizeof(short), m.nsamp, fp) == (size_t) m.nsamp;
	}
	fclose(fp);
	if (!ok) {
		free(m.feat);
		free(m.wave);
		return -31;
	}
	int i = find(e, type, slot);
	if (i < 0) {
		if (e->count >= MAX_MODELS) { free(m.feat); free(m.wave); return -17; }
		i = e->count++;
	} else {
		free(e->models[i].feat);
		free(e->models[i].wave);
	}
	e->models[i] = m;
	return 0;
}

static int saveModel(Engine *e, Model *m)
{
	char path[1100];
	int hdr[3] = { m->nfr, NCEP, m->nsamp };
	modelPath(e, m->type, m->slot, path);
	FILE *fp = fopen(path, "wb");
	if (!fp)
		return -31;
	int ok = fwrite("VTG1", 1, 4, fp) == 4 && fwrite(hdr, sizeof(int), 3, fp) == 3
		&& fwrite(m->feat, sizeof(float), m->nfr * NCEP, fp) == (size_t) m->nfr * NCEP
		&& fwrite(m->wave, sizeof(short), m->nsamp, fp) == (size_t) m->nsamp;
	return (fclose(fp) == 0 && ok) ? 0 : -31;
}

static void removeModel(Engine *e, int i)
{
	free(e->models[i].feat);
	free(e->models[i].wave);
	e->models[i] = e->models[--e->count];
	if (e->waveModel == i) e->waveModel = -1;
	else if (e->waveModel == e->count) e->waveModel = i;
}

static void getId(JNIEnv *env, jintArray a, int *type, int *slot)
{
	jint id[2];
	(*env)->GetIntArrayRegion(env, a, 0, 2, id);
	*type = id[0];
	*slot = id[1];
}

/* ---- VsrSD natives ---- */

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetMaxModelNum(JNIEnv *env, jclass cls)
{
	return MAX_MODELS;
}

/* callers ask only for 6: nonzero for every handle, 0 included, as the licence check stays in force */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetProperty(JNIEnv *env, jclass cls, jint h, jint id)
{
	return id == 6 ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_Init(JNIEnv *env, jclass cls, jobject ctx, jintArray handle, jstring dir)
{
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	DIR *dp = opendir(d);
	if (!dp) {
		(*env)->ReleaseStringUTFChars(env, dir, d);
		return -31;
	}
	Engine *e = calloc(1, sizeof(Engine));
	snprintf(e->dir, sizeof(e->dir), "%s", d);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	e->waveModel = -1;
	capReset(&e->cap);
	struct dirent *de;
	while ((de = readdir(dp)) != NULL) {
		unsigned type, slot;
		char rest[8];
		if (strlen(de->d_name) == 20 && !strcasecmp(de->d_name + 16, ".vtg")
				&& sscanf(de->d_name, "%8x%8x%7s", &type, &slot, rest) == 3)
			loadModel(e, type, slot);
	}
	closedir(dp);
	engines = realloc(engines, sizeof(Engine *) * (engineCount + 1));
	engines[engineCount++] = e;
	jint h = engineCount;
	(*env)->SetIntArrayRegion(env, handle, 0, 1, &h);
	return e->count;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_Release(JNIEnv *env, jclass cls, jint h)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	while (e->count > 0)
		removeModel(e, 0);
	free(e);
	engines[h - 1] = NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_AddModelFromFile(JNIEnv *env, jclass cls, jint h, jintArray id)
{
	Engine *e = get(h);
	int type, slot;
	if (!e)
		return -1;
	getId(env, id, &type, &slot);
	return loadModel(e, type, slot);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_ChangeVoiceTagID(JNIEnv *env, jclass cls, jint h, jintArray src, jintArray dst)
{
	Engine *e = get(h);
	int st, ss, dt, ds;
	char from[1100], to[1100];
	if (!e)
		return -1;
	getId(env, src, &st, &ss);
	getId(env, dst, &dt, &ds);
	int i = find(e, st, ss), j = find(e, dt, ds);
	if (i < 0)
		return -1;
	if (i == j)
		return 0;
	modelPath(e, st, ss, from);
	modelPath(e, dt, ds, to);
	if (rename(from, to) != 0)
		return -31;
	if (j >= 0) {
		removeModel(e, j);
		i = find(e, st, ss);
	}
	e->models[i].type = dt;
	e->models[i].slot = ds;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_DelModel(JNIEnv *env, jclass cls, jint h, jintArray id)
{
	Engine *e = get(h);
	int type, slot;
	char path[1100];
	if (!e)
		return -1;
	getId(env, id, &type, &slot);
	modelPath(e, type, slot, path);
	remove(path);
	int i = find(e, type, slot);
	if (i < 0)
		return -1;
	removeModel(e, i);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetWaveFrameSize(JNIEnv *env, jclass cls)
{
	return WAVE_FRAME;
}

/* number of WAVE_FRAME frames in the tag's recording, negative when the tag is not held */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetWaveInit(JNIEnv *env, jclass cls, jint h, jintArray id)
{
	Engine *e = get(h);
	int type, slot;
	if (!e)
		return -1;
	getId(env, id, &type, &slot);
	e->waveModel = find(e, type, slot);
	e->wavePos = 0;
	if (e->waveModel < 0)
		return -1;
	return (e->models[e->waveModel].nsamp + WAVE_FRAME - 1) / WAVE_FRAME;
}

/* fills the next frame (zero-padded at the end); returns its index, -1 past the end */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetWaveNextFrame(JNIEnv *env, jclass cls, jint h, jshortArray buf)
{
	Engine *e = get(h);
	if (!e || e->waveModel < 0)
		return -1;
	Model *m = &e->models[e->waveModel];
	if (e->wavePos >= m->nsamp)
		return -1;
	short frame[WAVE_FRAME] = { 0 };
	int n = m->nsamp - e->wavePos, len = (*env)->GetArrayLength(env, buf);
	if (n > WAVE_FRAME) n = WAVE_FRAME;
	memcpy(frame, m->wave + e->wavePos, n * sizeof(short));
	(*env)->SetShortArrayRegion(env, buf, 0, len < WAVE_FRAME ? len : WAVE_FRAME, frame);
	e->wavePos += WAVE_FRAME;
	return e->wavePos / WAVE_FRAME - 1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetWaveRelease(JNIEnv *env, jclass cls, jint h)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	e->waveModel = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_RecognitionInit(JNIEnv *env, jclass cls, jint h, jint testMode)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	capReset(&e->cap);
	return e->count == 0 ? -22 : 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_RecognitionAddSample(JNIEnv *env, jclass cls, jint h, jshortArray frame, jintArray result)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	if (e->cap.result != -10)
		return e->cap.result;
	int r = capAdd(&e->cap, env, frame), len;
	if (r != 0)
		return r;
	float *f, dist;
	const short *s = segment(&e->cap, PAD_BLOCKS, &len);
	int nfr = features(s, len, &f), best = nearest(e, f, nfr, -1, &dist);
	free(f);
	if (best < 0 || dist > MATCH_THR)
		return e->cap.result = -21;
	jint id[2] = { e->models[best].type, e->models[best].slot };
	(*env)->SetIntArrayRegion(env, result, 0, 2, id);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_RecognitionRelease(JNIEnv *env, jclass cls, jint h)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	capReset(&e->cap);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_TrainInit(JNIEnv *env, jclass cls, jint h, jint testMode, jintArray id)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	getId(env, id, &e->trainType, &e->trainSlot);
	if (e->count >= MAX_MODELS && find(e, e->trainType, e->trainSlot) < 0)
		return -17;
	capReset(&e->cap);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_TrainAddSample(JNIEnv *env, jclass cls, jint h, jshortArray frame)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	if (e->cap.result != -10)
		return e->cap.result;
	int r = capAdd(&e->cap, env, frame), len;
	if (r != 0)
		return r;
	float dist;
	Model m = { e->trainType, e->trainSlot, 0, 0, NULL, NULL };
	const short *s = segment(&e->cap, PAD_BLOCKS, &len);
	m.nfr = features(s, len, &m.feat);
	if (nearest(e, m.feat, m.nfr, find(e, m.type, m.slot), &dist) >= 0 && dist < SIMILAR_THR) {
		free(m.feat);
		return e->cap.result = -14;
	}
	s = segment(&e->cap, WAVE_PAD_BLOCKS, &m.nsamp);
	m.wave = malloc(sizeof(short) * (m.nsamp + 1));
	memcpy(m.wave, s, sizeof(short) * m.nsamp);
	r = saveModel(e, &m);
	if (r == 0) {
		int i = find(e, m.type, m.slot);
		if (i < 0) {
			i = e->count++;
		} else {
			free(e->models[i].feat);
			free(e->models[i].wave);
		}
		e->models[i] = m;
	} else {
		free(m.feat);
		free(m.wave);
	}
	return e->cap.result = r;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_TrainRelease(JNIEnv *env, jclass cls, jint h)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	capReset(&e->cap);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetTrainedTags(JNIEnv *env, jclass cls, jint h, jintArray buf)
{
	Engine *e = get(h);
	if (!e)
		return -1;
	int n = e->count, room = (*env)->GetArrayLength(env, buf) / 2;
	if (n > room) n = room;
	for (int i = 0; i < n; i++) {
		jint id[2] = { e->models[i].type, e->models[i].slot };
		(*env)->SetIntArrayRegion(env, buf, 2 * i, 2, id);
	}
	return n;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_GetTrainedTagsCount(JNIEnv *env, jclass cls, jint h)
{
	Engine *e = get(h);
	return e ? e->count : -1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VsrSD_IsTagTrained(JNIEnv *env, jclass cls, jint h, jintArray id)
{
	Engine *e = get(h);
	int type, slot;
	if (!e)
		return -1;
	getId(env, id, &type, &slot);
	return find(e, type, slot) >= 0 ? 0 : -1;
}

/* ---- WaveFile natives: mono/stereo PCM WAV, sizes fixed up on Close ---- */

static FILE *waves[64];

static void putLE(unsigned char *p, unsigned v, int n)
{
	for (int i = 0; i < n; i++) p[i] = v >> (8 * i);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_WaveFile_Create(JNIEnv *env, jclass cls, jstring path, jint channels, jint bits, jint rate)
{
	int h = 0;
	while (h < 64 && waves[h]) h++;
	if (h == 64)
		return 0;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *fp = fopen(p, "wb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!fp)
		return 0;
	unsigned char hd[44];
	memcpy(hd, "RIFF\0\0\0\0WAVEfmt ", 16);
	putLE(hd + 16, 16, 4);
	putLE(hd + 20, 1, 2);
	putLE(hd + 22, channels, 2);
	putLE(hd + 24, rate, 4);
	putLE(hd + 28, rate * channels * bits / 8, 4);
	putLE(hd + 32, channels * bits / 8, 2);
	putLE(hd + 34, bits, 2);
	memcpy(hd + 36, "data\0\0\0\0", 8);
	fwrite(hd, 1, 44, fp);
	waves[h] = fp;
	return h + 1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_WaveFile_Write(JNIEnv *env, jclass cls, jint h, jshortArray buf)
{
	if (h <= 0 || h > 64 || !waves[h - 1])
		return -1;
	int len = (*env)->GetArrayLength(env, buf);
	jshort *s = (*env)->GetShortArrayElements(env, buf, NULL);
	unsigned char *b = malloc(len * 2 + 1);
	for (int i = 0; i < len; i++) putLE(b + 2 * i, (unsigned short) s[i], 2);
	(*env)->ReleaseShortArrayElements(env, buf, s, JNI_ABORT);
	int n = fwrite(b, 2, len, waves[h - 1]);
	free(b);
	return n;
}

JNIEXPORT void JNICALL Java_com_prilaren_engine_WaveFile_Close(JNIEnv *env, jclass cls, jint h)
{
	if (h <= 0 || h > 64 || !waves[h - 1])
		return;
	FILE *fp = waves[h - 1];
	unsigned char v[4];
	long size = ftell(fp);
	putLE(v, size - 8, 4);
	fseek(fp, 4, SEEK_SET);
	fwrite(v, 1, 4, fp);
	putLE(v, size - 44, 4);
	fseek(fp, 40, SEEK_SET);
	fwrite(v, 1, 4, fp);
	fclose(fp);
	waves[h - 1] = NULL;
}
