/*
 * STAND-IN for the native library moca14, the simulation engine that MoKSimulator, GeneratorMoca
 * and the MoK12 code helpers call, which cannot be had here. It is a plain replacement written
 * from the Java callers, not the real engine: it implements the native methods that MoKSimulator
 * declares and no more. The build compiles it into target/libmoca14.so.
 *
 * Nets are read from a text file in this stand-in's own plain format (see example.net), one item
 * a line, '#' starting a comment:
 *   net NAME                        starts the net NAME; the items below belong to it
 *   place NUMBER MARKING            a place, found by its number, and its initial marking
 *   var NAME VALUE                  a variable
 *   tab NAME VALUE...               a table of values
 *   tr NAME DELAY INPUTS -> OUTPUTS a transition; DELAY is a number (0 is instantaneous) or
 *                                   exp:RATE (exponential); INPUTS and OUTPUTS are place numbers
 */
#define _GNU_SOURCE /* strtod_l */
#include <jni.h>
#include <ctype.h>
#include <locale.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MOCA_EXC "com/draririo/moca/MocaException"
#define LOOP_EXC "com/draririo/moca/MocaLoopException"

/* ---------------------------------------------------------------- messages */

static int lang = 1; /* 0: French, 1: English */

#define MSG(fr, en) (lang == 0 ? (fr) : (en))

static void throwMsg(JNIEnv *env, const char *cls, const char *fmt, ...)
    __attribute__((format(printf, 3, 4)));

static void throwMsg(JNIEnv *env, const char *cls, const char *fmt, ...) {
    char msg[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(msg, sizeof msg, fmt, args);
    va_end(args);
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

/* ---------------------------------------------------------------- random generators */

enum { RND_HISTORICAL, RND_INT31, RND_INT48 };
static int rndType = RND_INT48;
/* Not 0, which int31 maps to 0 for ever; the seed the random package starts from. */
static uint64_t rndState = 1234568;

static uint64_t rndStep(uint64_t x) {
    switch (rndType) {
    case RND_HISTORICAL:
        return (1103515245ULL * x + 12345ULL) & 0x7FFFFFFFULL;
    case RND_INT31:
        return (16807ULL * (x % 0x7FFFFFFFULL)) % 0x7FFFFFFFULL;
    default:
        return (0x5DEECE66DULL * x + 0xBULL) & 0xFFFFFFFFFFFFULL;
    }
}

/* Draws once from the current state, scaled to [0, 1). */
static double rndDraw(void) {
    rndState = rndStep(rndState);
    switch (rndType) {
    case RND_HISTORICAL:
        return rndState / 2147483648.0;
    case RND_INT31:
        return rndState / 2147483647.0;
    default:
        return rndState / 281474976710656.0;
    }
}

/* ---------------------------------------------------------------- numbers, locale-free */

/* Reads digits [. digits] [e [+-] digits] at s[*pos]; returns 0 when no digit is there. The text
 * read is converted whole in the C locale, to the nearest double. */
static int scanNumber(const char *s, int *pos, double *out) {
    static locale_t cLocale;
    int p = *pos, digits = 0;
    while (isdigit((unsigned char) s[p])) {
        p++;
        digits++;
    }
    if (s[p] == '.') {
        p++;
        while (isdigit((unsigned char) s[p])) {
            p++;
            digits++;
        }
    }
    if (digits == 0)
        return 0;
    if (s[p] == 'e' || s[p] == 'E') {
        int q = p + 1;
        if (s[q] == '+' || s[q] == '-')
            q++;
        if (isdigit((unsigned char) s[q])) {
            while (isdigit((unsigned char) s[q]))
                q++;
            p = q;
        }
    }
    if (cLocale == (locale_t) 0)
        cLocale = newlocale(LC_ALL_MASK, "C", (locale_t) 0);
    char *text = strndup(s + *pos, p - *pos);
    *out = strtod_l(text, NULL, cLocale);
    free(text);
    *pos = p;
    return 1;
}

/* A whole word as a signed number. */
static int parseNumber(const char *s, double *out) {
    int pos = (s[0] == '-' || s[0] == '+') ? 1 : 0;
    if (!scanNumber(s, &pos, out) || s[pos] != '\0')
        return 0;
    if (s[0] == '-')
        *out = -*out;
    return 1;
}

/* ---------------------------------------------------------------- shell options */

static char curPath[4096] = "";
static char shellVerbose[64] = "", shellLocker[256] = "", shellTmpPath[4096] = "",
            shellDelay[64] = "";

JNIEXPORT jstring JNICALL Java_com_draririo_moca_MoKSimulator_doLoadLibrary(JNIEnv *env,
                                                                          jclass cls) {
    return (*env)->NewStringUTF(
        env, "moca14 stand-in (stubs/moca14): a plain replacement of the simulation library");
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_doDefineLangage(JNIEnv *env,
                                                                         jclass cls,
                                                                         jint langage) {
    lang = langage == 0 ? 0 : 1;
}

static void keep(char *dest, size_t size, const char *value) {
    snprintf(dest, size, "%s", value);
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_doSetShellOptions(JNIEnv *env,
                                                                           jclass cls,
                                                                           jstring params) {
    const char *opt = (*env)->GetStringUTFChars(env, params, NULL);
    const char *eq = strchr(opt, '=');
    const char *value = eq ? eq + 1 : "";
    size_t len = eq ? (size_t) (eq - opt + 1) : 0;
    if (len == 7 && strncmp(opt, "Random=", len) == 0) {
        if (strcmp(value, "historical") == 0)
            rndType = RND_HISTORICAL;
        else if (strcmp(value, "int31") == 0)
            rndType = RND_INT31;
        else if (strcmp(value, "int48") == 0)
            rndType = RND_INT48;
        else
            throwMsg(env, MOCA_EXC, MSG("Générateur inconnu : %s", "Unknown generator: %s"), value);
    } else if (len == 8 && strncmp(opt, "CurPath=", len) == 0)
        keep(curPath, sizeof curPath, value);
    else if (len == 8 && strncmp(opt, "Verbose=", len) == 0)
        keep(shellVerbose, sizeof shellVerbose, value);
    else if (len == 7 && strncmp(opt, "Locker=", len) == 0)
        keep(shellLocker, sizeof shellLocker, value);
    else if (len == 8 && strncmp(opt, "TmpPath=", len) == 0)
        keep(shellTmpPath, sizeof shellTmpPath, value);
    else if (len == 6 && strncmp(opt, "Delay=", len) == 0)
        keep(shellDelay, sizeof shellDelay, value);
    else
        throwMsg(env, MOCA_EXC, MSG("Option inconnue : %s", "Unknown option: %s"), opt);
    (*env)->ReleaseStringUTFChars(env, params, opt);
}

JNIEXPORT jlong JNICALL Java_com_draririo_moca_MoKSimulator_getNextSeed(JNIEnv *env, jclass cls,
                                                                      jlong seed, jlong step) {
    uint64_t x = (uint64_t) seed;
    for (jlong i = 0; i < step; i++)
        x = rndStep(x);
    rndState = x;
    return (jlong) x;
}

JNIEXPORT jdouble JNICALL Java_com_draririo_moca_MoKSimulator_getNextProbability(JNIEnv *env,
                                                                               jclass cls) {
    return rndDraw();
}

/* ---------------------------------------------------------------- nets */

typedef struct {
    char *name;
    double value;
} Var;

typedef struct {
    char *name;
    int size;
    double *values;
} Tab;

typedef struct {
    char *name;
    int isExp;
    double delay; /* the delay, or the rate of an exponential one */
    int nin, nout;
    int *in, *out; /* place numbers while reading, then place indexes */
    int line;
} Trans;

/* What a firing changes, saved before each firing for goBackward. */
typedef struct {
    int *mark;
    char *sched;
    double *date;
    double time, loopDate;
    int cycle, loopCount;
    uint64_t rnd;
} State;

typedef struct {
    int nplace, nvar, ntab, ntr;
    int *placeNum, *init;
    Var *vars;
    Tab *tabs;
    Trans *trs;
    State cur;
    State *hist;
    int nhist, caphist;
    int hasSeed, maxLoop;
    uint64_t seed;
} Net;

static Net **nets = NULL;
static int nnets = 0;

static void *grow(void *array, int count, size_t size) {
    return realloc(array, (size_t) (count + 1) * size);
}

static void stateAlloc(Net *n, State *s) {
    s->mark = calloc(n->nplace + 1, sizeof(int));
    s->sched = calloc(n->ntr + 1, 1);
    s->date = calloc(n->ntr + 1, sizeof(double));
}

static void stateCopy(Net *n, State *to, const State *from) {
    memcpy(to->mark, from->mark, n->nplace * sizeof(int));
    memcpy(to->sched, from->sched, n->ntr);
    memcpy(to->date, from->date, n->ntr * sizeof(double));
    to->time = from->time;
    to->loopDate = from->loopDate;
    to->cycle = from->cycle;
    to->loopCount = from->loopCount;
    to->rnd = from->rnd;
}

static void stateFree(State *s) {
    free(s->mark);
    free(s->sched);
    free(s->date);
}

static void clearHistory(Net *n) {
    for (int i = 0; i < n->nhist; i++)
        stateFree(&n->hist[i]);
    n->nhist = 0;
}

static void netFree(Net *n) {
    int i;
    if (n == NULL)
        return;
    clearHistory(n);
    free(n->hist);
    stateFree(&n->cur);
    for (i = 0; i < n->nvar; i++)
        free(n->vars[i].name);
    for (i = 0; i < n->ntab; i++) {
        free(n->tabs[i].name);
        free(n->tabs[i].values);
    }
    for (i = 0; i < n->ntr; i++) {
        free(n->trs[i].name);
        free(n->trs[i].in);
        free(n->trs[i].out);
    }
    free(n->vars);
    free(n->tabs);
    free(n->trs);
    free(n->placeNum);
    free(n->init);
    free(n);
}

/* The simulator's id, or -1 when it names no net slot. */
static int netId(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    int id = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "_Id", "I"));
    return (id >= 0 && id < nnets) ? id : -1;
}

static Net *getNet(JNIEnv *env, jobject self) {
    int id = netId(env, self);
    return id >= 0 ? nets[id] : NULL;
}

/* For the methods that declare MocaException. */
static Net *needNet(JNIEnv *env, jobject self) {
    Net *n = getNet(env, self);
    if (n == NULL)
        throwMsg(env, MOCA_EXC, "%s", MSG("Réseau libéré", "Net released"));
    return n;
}

static int placeIndex(Net *n, int number) {
    for (int i = 0; i < n->nplace; i++)
        if (n->placeNum[i] == number)
            return i;
    return -1;
}

static int isValid(Net *n, int t) {
    Trans *tr = &n->trs[t];
    int i, ok = 1;
    for (i = 0; i < tr->nin; i++)
        if (--n->cur.mark[tr->in[i]] < 0)
            ok = 0;
    for (i = 0; i < tr->nin; i++)
        n->cur.mark[tr->in[i]]++;
    return ok;
}

/* Transitions no longer valid leave the schedule, newly valid ones join it, and the fired one is
 * scheduled again if still valid. */
static void updateSchedule(Net *n, int fired) {
    for (int t = 0; t < n->ntr; t++) {
        if (!isValid(n, t))
            n->cur.sched[t] = 0;
        else if (!n->cur.sched[t] || t == fired) {
            Trans *tr = &n->trs[t];
            n->cur.sched[t] = 1;
            n->cur.date[t] = n->cur.time + (tr->isExp ? -log(1 - rndDraw()) / tr->delay : tr->delay);
        }
    }
}

static void initialState(Net *n) {
    clearHistory(n);
    memcpy(n->cur.mark, n->init, n->nplace * sizeof(int));
    memset(n->cur.sched, 0, n->ntr);
    n->cur.time = 0;
    n->cur.cycle = 0;
    n->cur.loopCount = 0;
    if (n->hasSeed)
        rndState = n->seed;
    updateSchedule(n, -1);
}

/* Scheduled transitions in date order, the lowest index first on a tie; returns their count. */
static int scheduleOrder(Net *n, int *order) {
    int count = 0;
    for (int t = 0; t < n->ntr; t++) {
        if (!n->cur.sched[t])
            continue;
        int i = count++;
        while (i > 0 && n->cur.date[order[i - 1]] > n->cur.date[t]) {
            order[i] = order[i - 1];
            i--;
        }
        order[i] = t;
    }
    return count;
}

static int earliest(Net *n) {
    int best = -1;
    for (int t = 0; t < n->ntr; t++)
        if (n->cur.sched[t] && (best < 0 || n->cur.date[t] < n->cur.date[best]))
            best = t;
    return best;
}

/* Fires the earliest scheduled transition; returns it, or -1 with an exception thrown. */
static int fireNext(JNIEnv *env, Net *n) {
    int t = earliest(n), i;
    if (t < 0) {
        throwMsg(env, MOCA_EXC, "%s",
                 MSG("Aucune transition planifiée", "No transition in the scheduler"));
        return -1;
    }
    double date = n->cur.date[t];
    int count = (n->cur.loopCount > 0 && date == n->cur.loopDate) ? n->cur.loopCount + 1 : 1;
    if (count > n->maxLoop) {
        throwMsg(env, LOOP_EXC,
                 MSG("Plus de %d tirs à la date %g", "More than %d firings at date %g"),
                 n->maxLoop, date);
        return -1;
    }
    if (n->nhist == n->caphist) {
        n->caphist = n->caphist * 2 + 16;
        n->hist = realloc(n->hist, n->caphist * sizeof(State));
    }
    State *saved = &n->hist[n->nhist++];
    stateAlloc(n, saved);
    n->cur.rnd = rndState;
    stateCopy(n, saved, &n->cur);

    Trans *tr = &n->trs[t];
    for (i = 0; i < tr->nin; i++)
        n->cur.mark[tr->in[i]]--;
    for (i = 0; i < tr->nout; i++)
        n->cur.mark[tr->out[i]]++;
    n->cur.time = date;
    n->cur.cycle++;
    n->cur.loopDate = date;
    n->cur.loopCount = count;
    updateSchedule(n, t);
    return t;
}

/* ---------------------------------------------------------------- reading a net */

static int addPlace(Net *n, char **words, int nword) {
    double number, marking;
    if (nword != 3 || !parseNumber(words[1], &number) || !parseNumber(words[2], &marking) ||
        marking < 0)
        return 0;
    n->placeNum = grow(n->placeNum, n->nplace, sizeof(int));
    n->init = grow(n->init, n->nplace, sizeof(int));
    n->placeNum[n->nplace] = (int) number;
    n->init[n->nplace++] = (int) marking;
    return 1;
}

static int addVar(Net *n, char **words, int nword) {
    double value;
    if (nword != 3 || !parseNumber(words[2], &value))
        return 0;
    n->vars = grow(n->vars, n->nvar, sizeof(Var));
    n->vars[n->nvar].name = strdup(words[1]);
    n->vars[n->nvar++].value = value;
    return 1;
}

static int addTab(Net *n, char **words, int nword) {
    Tab tab = {NULL, nword - 2, calloc(nword, sizeof(double))};
    for (int i = 2; i < nword; i++)
        if (!parseNumber(words[i], &tab.values[i - 2])) {
            free(tab.values);
            return 0;
        }
    tab.name = strdup(words[1]);
    n->tabs = grow(n->tabs, n->ntab, sizeof(Tab));
    n->tabs[n->ntab++] = tab;
    return 1;
}

static int addTrans(Net *n, char **words, int nword, int line) {
    Trans tr = {NULL, 0, 0, 0, 0, calloc(nword, sizeof(int)), calloc(nword, sizeof(int)), line};
    int arrow = 0;
    double number;
    const char *delay = words[2];
    if (strncmp(delay, "exp:", 4) == 0) {
        tr.isExp = 1;
        delay += 4;
    }
    int ok = nword >= 4 && parseNumber(delay, &tr.delay) && tr.delay >= 0 &&
             !(tr.isExp && tr.delay == 0);
    for (int i = 3; ok && i < nword; i++) {
        if (strcmp(words[i], "->") == 0)
            ok = !arrow++;
        else if ((ok = parseNumber(words[i], &number)))
            *(arrow ? &tr.out[tr.nout++] : &tr.in[tr.nin++]) = (int) number;
    }
    if (!ok || !arrow) {
        free(tr.in);
        free(tr.out);
        return 0;
    }
    tr.name = strdup(words[1]);
    n->trs = grow(n->trs, n->ntr, sizeof(Trans));
    n->trs[n->ntr++] = tr;
    return 1;
}

/* Returns the net, or NULL with an exception thrown. */
static Net *readNet(JNIEnv *env, const char *path, const char *name) {
    char full[8192];
    if (path[0] != '/' && curPath[0] != '\0')
        snprintf(full, sizeof full, "%s/%s", curPath, path);
    else
        snprintf(full, sizeof full, "%s", path);
    FILE *file = fopen(full, "r");
    if (file == NULL) {
        throwMsg(env, MOCA_EXC, MSG("Fichier introuvable : %s", "Cannot open file: %s"), full);
        return NULL;
    }
    Net *n = calloc(1, sizeof(Net));
    char *text = NULL, *words[4096];
    size_t size = 0;
    int line = 0, found = 0, inNet = 0, bad = 0, i, t;
    while (!bad && getline(&text, &size, file) >= 0) {
        line++;
        char *hash = strchr(text, '#'), *save = NULL, *word;
        int nword = 0;
        if (hash != NULL)
            *hash = '\0';
        for (word = strtok_r(text, " \t\r\n", &save); word != NULL && nword < 4096;
             word = strtok_r(NULL, " \t\r\n", &save))
            words[nword++] = word;
        if (nword == 0)
            continue;
        if (strcmp(words[0], "net") == 0) {
            inNet = nword == 2 && strcmp(words[1], name) == 0;
            found |= inNet;
            bad = nword != 2;
        } else if (inNet) {
            if (strcmp(words[0], "place") == 0)
                bad = !addPlace(n, words, nword);
            else if (strcmp(words[0], "var") == 0)
                bad = nword < 2 || !addVar(n, words, nword);
            else if (strcmp(words[0], "tab") == 0)
                bad = nword < 2 || !addTab(n, words, nword);
            else if (strcmp(words[0], "tr") == 0)
                bad = nword < 3 || !addTrans(n, words, nword, line);
            else
                bad = 1;
        }
    }
    free(text);
    fclose(file);
    /* Place numbers become indexes once every place is known. */
    for (t = 0; !bad && t < n->ntr; t++) {
        Trans *tr = &n->trs[t];
        for (i = 0; i < tr->nin + tr->nout; i++) {
            int *p = i < tr->nin ? &tr->in[i] : &tr->out[i - tr->nin];
            if ((*p = placeIndex(n, *p)) < 0) {
                bad = 1;
                line = tr->line;
            }
        }
    }
    if (bad)
        throwMsg(env, MOCA_EXC, MSG("%s : ligne %d incorrecte", "%s: bad line %d"), full, line);
    else if (!found)
        throwMsg(env, MOCA_EXC, MSG("Pas de réseau %s dans %s", "No net %s in %s"), name, full);
    if (bad || !found) {
        netFree(n);
        return NULL;
    }
    stateAlloc(n, &n->cur);
    n->maxLoop = 1000;
    initialState(n);
    return n;
}

JNIEXPORT jobject JNICALL Java_com_draririo_moca_MoKSimulator_doCreateFromFile(JNIEnv *env,
                                                                             jclass cls,
                                                                             jstring filepath,
                                                                             jstring nameNet) {
    const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, nameNet, NULL);
    Net *n = readNet(env, path, name);
    (*env)->ReleaseStringUTFChars(env, filepath, path);
    (*env)->ReleaseStringUTFChars(env, nameNet, name);
    if (n == NULL)
        return NULL;
    /* Ids are never reused, so a released simulator cannot reach a newer net. */
    int id = nnets++;
    nets = grow(nets, id, sizeof(Net *));
    nets[id] = n;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(II)V");
    return (*env)->NewObject(env, cls, ctor, id, n->ntr);
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_doFinalize(JNIEnv *env, jobject self) {
    int id = netId(env, self);
    if (id >= 0) {
        netFree(nets[id]);
        nets[id] = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_doFreeLibrary(JNIEnv *env, jclass cls) {
    for (int id = 0; id < nnets; id++) {
        netFree(nets[id]);
        nets[id] = NULL;
    }
}

/* ---------------------------------------------------------------- places, variables, tables */

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getInternalPlace(JNIEnv *env,
                                                                          jobject self, jint idx) {
    Net *n = getNet(env, self);
    return n ? placeIndex(n, idx) : -1;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getNbrVar(JNIEnv *env, jobject self) {
    Net *n = getNet(env, self);
    return n ? n->nvar : 0;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getNbrTab(JNIEnv *env, jobject self) {
    Net *n = getNet(env, self);
    return n ? n->ntab : 0;
}

static int findName(JNIEnv *env, jstring key, int count, char *(*nameAt)(Net *, int), Net *n) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    int found = -1;
    for (int i = 0; i < count && found < 0; i++)
        if (strcmp(nameAt(n, i), name) == 0)
            found = i;
    (*env)->ReleaseStringUTFChars(env, key, name);
    return found;
}

static char *varName(Net *n, int i) { return n->vars[i].name; }
static char *tabName(Net *n, int i) { return n->tabs[i].name; }

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getInternalVar(JNIEnv *env,
                                                                        jobject self, jstring key) {
    Net *n = getNet(env, self);
    return n ? findName(env, key, n->nvar, varName, n) : -1;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getInternalTab(JNIEnv *env,
                                                                        jobject self, jstring key) {
    Net *n = getNet(env, self);
    return n ? findName(env, key, n->ntab, tabName, n) : -1;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getPlaceValue(JNIEnv *env,
                                                                       jobject self, jint idx) {
    Net *n = getNet(env, self);
    return (n && idx >= 0 && idx < n->nplace) ? n->cur.mark[idx] : -1;
}

JNIEXPORT jdouble JNICALL Java_com_draririo_moca_MoKSimulator_getVarValue(JNIEnv *env,
                                                                        jobject self, jint idx) {
    Net *n = needNet(env, self);
    if (n == NULL)
        return 0;
    if (idx < 0 || idx >= n->nvar) {
        throwMsg(env, MOCA_EXC, MSG("Variable %d inconnue", "Unknown variable %d"), idx);
        return 0;
    }
    return n->vars[idx].value;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getTabSize(JNIEnv *env, jobject self,
                                                                    jint idx) {
    Net *n = getNet(env, self);
    return (n && idx >= 0 && idx < n->ntab) ? n->tabs[idx].size : -1;
}

JNIEXPORT jdouble JNICALL Java_com_draririo_moca_MoKSimulator_getTabValue(JNIEnv *env,
                                                                        jobject self, jint index,
                                                                        jint idx) {
    Net *n = needNet(env, self);
    if (n == NULL)
        return 0;
    if (idx < 0 || idx >= n->ntab || index < 0 || index >= n->tabs[idx].size) {
        throwMsg(env, MOCA_EXC, MSG("Pas d'élément %d dans la table %d", "No element %d in table %d"),
                 index, idx);
        return 0;
    }
    return n->tabs[idx].values[index];
}

/* ---------------------------------------------------------------- transitions and schedule */

static int trIndexOk(Net *n, int idx) { return n && idx >= 0 && idx < n->ntr; }

JNIEXPORT jboolean JNICALL Java_com_draririo_moca_MoKSimulator_isTrValid(JNIEnv *env,
                                                                       jobject self, jint idx) {
    Net *n = getNet(env, self);
    return trIndexOk(n, idx) && isValid(n, idx);
}

JNIEXPORT jboolean JNICALL Java_com_draririo_moca_MoKSimulator_isTrDeterminist(JNIEnv *env,
                                                                             jobject self,
                                                                             jint idx) {
    Net *n = getNet(env, self);
    return trIndexOk(n, idx) && !n->trs[idx].isExp;
}

JNIEXPORT jdouble JNICALL Java_com_draririo_moca_MoKSimulator_getTrFiringTime(JNIEnv *env,
                                                                            jobject self,
                                                                            jint idx) {
    Net *n = getNet(env, self);
    return (trIndexOk(n, idx) && n->cur.sched[idx]) ? n->cur.date[idx] : -1;
}

JNIEXPORT jboolean JNICALL Java_com_draririo_moca_MoKSimulator_setTrFiringTime(JNIEnv *env,
                                                                             jobject self,
                                                                             jint idx,
                                                                             jdouble ftime) {
    Net *n = getNet(env, self);
    if (!trIndexOk(n, idx) || !n->cur.sched[idx] || ftime < n->cur.time)
        return JNI_FALSE;
    n->cur.date[idx] = ftime;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_nextInstantaneousTr(JNIEnv *env,
                                                                             jobject self) {
    Net *n = getNet(env, self);
    for (int t = 0; n && t < n->ntr; t++)
        if (n->cur.sched[t] && n->cur.date[t] == n->cur.time && !n->trs[t].isExp &&
            n->trs[t].delay == 0)
            return t;
    return -1;
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_goInitialState(JNIEnv *env,
                                                                        jobject self) {
    Net *n = needNet(env, self);
    if (n != NULL)
        initialState(n);
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_goForward(JNIEnv *env, jobject self,
                                                                   jint nbrStep) {
    Net *n = needNet(env, self);
    for (int i = 0; n && i < nbrStep; i++)
        if (fireNext(env, n) < 0)
            return;
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_goUntilTime(JNIEnv *env, jobject self,
                                                                     jdouble date) {
    Net *n = needNet(env, self);
    if (n == NULL)
        return;
    if (date < n->cur.time) {
        throwMsg(env, MOCA_EXC, MSG("Date %g antérieure au temps courant %g",
                                    "Date %g is before the current time %g"), date, n->cur.time);
        return;
    }
    int t;
    while ((t = earliest(n)) >= 0 && n->cur.date[t] <= date)
        if (fireNext(env, n) < 0)
            return;
    n->cur.time = date;
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_goUntilTransition(JNIEnv *env,
                                                                           jobject self,
                                                                           jint indx) {
    Net *n = needNet(env, self);
    if (n == NULL)
        return;
    if (!trIndexOk(n, indx)) {
        throwMsg(env, MOCA_EXC, MSG("Transition %d inconnue", "Unknown transition %d"), indx);
        return;
    }
    int t;
    do
        t = fireNext(env, n);
    while (t >= 0 && t != indx);
}

JNIEXPORT jboolean JNICALL Java_com_draririo_moca_MoKSimulator_goBackward(JNIEnv *env,
                                                                        jobject self, jint nbr) {
    Net *n = getNet(env, self);
    if (n == NULL || nbr < 0 || nbr > n->nhist)
        return JNI_FALSE;
    if (nbr == 0)
        return JNI_TRUE;
    stateCopy(n, &n->cur, &n->hist[n->nhist - nbr]);
    rndState = n->cur.rnd;
    for (int i = n->nhist - nbr; i < n->nhist; i++)
        stateFree(&n->hist[i]);
    n->nhist -= nbr;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_setOptions(JNIEnv *env, jobject self,
                                                                    jstring options) {
    Net *n = getNet(env, self);
    const char *opt = (*env)->GetStringUTFChars(env, options, NULL);
    double value;
    /* The other keys (NextRandom=, FiringRule=, Tries=) are accepted and left unused. */
    if (n && strncmp(opt, "Seed=", 5) == 0 && parseNumber(opt + 5, &value)) {
        n->hasSeed = 1;
        n->seed = (uint64_t) value;
    } else if (n && strncmp(opt, "MaxLoop=", 8) == 0 && parseNumber(opt + 8, &value))
        n->maxLoop = (int) value;
    (*env)->ReleaseStringUTFChars(env, options, opt);
}

JNIEXPORT jdouble JNICALL Java_com_draririo_moca_MoKSimulator_getCurrentTime(JNIEnv *env,
                                                                           jobject self) {
    Net *n = getNet(env, self);
    return n ? n->cur.time : 0;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getCurrentCycle(JNIEnv *env,
                                                                         jobject self) {
    Net *n = getNet(env, self);
    return n ? n->cur.cycle : 0;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getStackSize(JNIEnv *env,
                                                                      jobject self) {
    Net *n = getNet(env, self);
    return n ? n->nhist : 0;
}

/* Fills the object's _Sheduler array in date order, -1 after the scheduled transitions. */
JNIEXPORT jintArray JNICALL Java_com_draririo_moca_MoKSimulator_getSheduler(JNIEnv *env,
                                                                          jobject self) {
    Net *n = getNet(env, self);
    jclass cls = (*env)->GetObjectClass(env, self);
    jintArray array = (*env)->GetObjectField(env, self,
                                             (*env)->GetFieldID(env, cls, "_Sheduler", "[I"));
    if (n == NULL || array == NULL)
        return array;
    jint *order = calloc(n->ntr + 1, sizeof(jint));
    jsize len = (*env)->GetArrayLength(env, array);
    if (len > n->ntr)
        len = n->ntr;
    for (int i = scheduleOrder(n, (int *) order); i < len; i++)
        order[i] = -1;
    (*env)->SetIntArrayRegion(env, array, 0, len, order);
    free(order);
    return array;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getNbTransInSheduler(JNIEnv *env,
                                                                              jobject self) {
    Net *n = getNet(env, self);
    int count = 0;
    for (int t = 0; n && t < n->ntr; t++)
        count += n->cur.sched[t];
    return count;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getTransAtInSheduler(JNIEnv *env,
                                                                              jobject self,
                                                                              jint index) {
    Net *n = getNet(env, self);
    if (n == NULL)
        return -1;
    int *order = calloc(n->ntr + 1, sizeof(int));
    int count = scheduleOrder(n, order);
    int t = (index >= 0 && index < count) ? order[index] : -1;
    free(order);
    return t;
}

JNIEXPORT jint JNICALL Java_com_draririo_moca_MoKSimulator_getNextTransInSheduler(JNIEnv *env,
                                                                                jobject self) {
    Net *n = getNet(env, self);
    return n ? earliest(n) : -1;
}

/* ---------------------------------------------------------------- code */

typedef struct {
    JNIEnv *env;
    jobject helper;
    jmethodID findVariable;
    const char *src, *what; /* the code, and what it is: "code" or the name it defines */
    int pos, eval, depth, failed;
} Parser;

static double parseExpr(Parser *p);

static void skipBlank(Parser *p) {
    while (isspace((unsigned char) p->src[p->pos]))
        p->pos++;
}

static double syntaxError(Parser *p) {
    if (!p->failed)
        throwMsg(p->env, MOCA_EXC,
                 MSG("Erreur de syntaxe en position %d de %s : \"%s\"",
                     "Syntax error at position %d of %s: \"%s\""),
                 p->pos + 1, p->what, p->src);
    p->failed = 1;
    return 0;
}

static double parseAll(Parser *p) {
    double v = parseExpr(p);
    skipBlank(p);
    return (p->failed || p->src[p->pos] == '\0') ? v : syntaxError(p);
}

/* A name's value is its definition from helper.findVariable, evaluated the same way. */
static double parseName(Parser *p, const char *name) {
    JNIEnv *env = p->env;
    jstring jname = (*env)->NewStringUTF(env, name);
    jstring def = (*env)->CallObjectMethod(env, p->helper, p->findVariable, jname);
    double v = 0;
    if ((*env)->ExceptionCheck(env))
        p->failed = 1;
    else if (def == NULL) {
        throwMsg(env, MOCA_EXC, MSG("Pas de définition pour %s", "No definition for %s"), name);
        p->failed = 1;
    } else if (p->eval && p->depth >= 64) {
        throwMsg(env, MOCA_EXC, MSG("Définition de %s trop imbriquée", "Definition of %s nests too deep"),
                 name);
        p->failed = 1;
    } else if (p->eval) {
        Parser sub = *p;
        sub.src = (*env)->GetStringUTFChars(env, def, NULL);
        sub.what = name;
        sub.pos = 0;
        sub.depth++;
        v = parseAll(&sub);
        p->failed = sub.failed;
        (*env)->ReleaseStringUTFChars(env, def, sub.src);
    }
    (*env)->DeleteLocalRef(env, jname);
    if (def != NULL)
        (*env)->DeleteLocalRef(env, def);
    return v;
}

static double parseFactor(Parser *p) {
    double v;
    skipBlank(p);
    char c = p->src[p->pos];
    if (c == '-') {
        p->pos++;
        return -parseFactor(p);
    }
    if (c == '(') {
        p->pos++;
        v = parseExpr(p);
        skipBlank(p);
        if (p->failed || p->src[p->pos] != ')')
            return syntaxError(p);
        p->pos++;
        return v;
    }
    if (scanNumber(p->src, &p->pos, &v))
        return v;
    if (isalpha((unsigned char) c) || c == '_') {
        int start = p->pos;
        while (isalnum((unsigned char) p->src[p->pos]) || p->src[p->pos] == '_')
            p->pos++;
        char *name = strndup(p->src + start, p->pos - start);
        v = parseName(p, name);
        free(name);
        return v;
    }
    return syntaxError(p);
}

static double parseTerm(Parser *p) {
    double v = parseFactor(p);
    for (;;) {
        skipBlank(p);
        char c = p->src[p->pos];
        if (p->failed || (c != '*' && c != '/'))
            return v;
        p->pos++;
        double r = parseFactor(p);
        v = c == '*' ? v * r : v / r;
    }
}

static double parseExpr(Parser *p) {
    double v = parseTerm(p);
    for (;;) {
        skipBlank(p);
        char c = p->src[p->pos];
        if (p->failed || (c != '+' && c != '-'))
            return v;
        p->pos++;
        double r = parseTerm(p);
        v = c == '+' ? v + r : v - r;
    }
}

/* Starts a parser on helper.getCode(); returns 0 with an exception pending on failure. */
static int startParser(JNIEnv *env, jobject helper, Parser *p, jstring *code, int eval) {
    jclass cls = (*env)->GetObjectClass(env, helper);
    jmethodID getCode = (*env)->GetMethodID(env, cls, "getCode", "()Ljava/lang/String;");
    memset(p, 0, sizeof *p);
    p->env = env;
    p->helper = helper;
    p->findVariable =
        (*env)->GetMethodID(env, cls, "findVariable", "(Ljava/lang/String;)Ljava/lang/String;");
    p->what = "code";
    p->eval = eval;
    *code = (*env)->CallObjectMethod(env, helper, getCode);
    if ((*env)->ExceptionCheck(env))
        return 0;
    p->src = *code ? (*env)->GetStringUTFChars(env, *code, NULL) : "";
    return 1;
}

static void endParser(JNIEnv *env, Parser *p, jstring code) {
    if (code != NULL)
        (*env)->ReleaseStringUTFChars(env, code, p->src);
}

JNIEXPORT jdouble JNICALL Java_com_draririo_moca_MoKSimulator_doEvaluateCode(JNIEnv *env,
                                                                           jclass cls,
                                                                           jobject helper) {
    Parser p;
    jstring code;
    if (!startParser(env, helper, &p, &code, 1))
        return 0;
    double v = parseAll(&p);
    endParser(env, &p, code);
    return v;
}

/* TargetExpr (1) takes one expression, any other target a list separated by ';'. */
JNIEXPORT void JNICALL Java_com_draririo_moca_MoKSimulator_doVerifyCode(JNIEnv *env, jclass cls,
                                                                      jobject helper) {
    Parser p;
    jstring code;
    if (!startParser(env, helper, &p, &code, 0))
        return;
    jmethodID getTarget = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, helper),
                                              "getTarget", "()I");
    if ((*env)->CallIntMethod(env, helper, getTarget) == 1)
        parseAll(&p);
    else
        for (;;) {
            parseExpr(&p);
            skipBlank(&p);
            if (p.failed || p.src[p.pos] == '\0')
                break;
            if (p.src[p.pos] != ';') {
                syntaxError(&p);
                break;
            }
            p.pos++;
            skipBlank(&p);
            if (p.src[p.pos] == '\0')
                break;
        }
    endParser(env, &p, code);
}
