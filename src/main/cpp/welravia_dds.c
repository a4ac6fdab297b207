/*
 * JNI side of WelraViaDdsPlugin: calls the DDS double-dummy solver (dds/dll.h)
 * and answers JSON strings that mirror its futureTricks result.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#include <dds/dll.h>

/*
 * libdds 2.9.0 frees its per-thread memory from a library destructor that runs after the global
 * holding that memory has been destroyed, so every process that dlopens it crashes on exit
 * (dds-bridge/dds#91). libdds reaches FreeMemory through its PLT, so this library's FreeMemory,
 * which comes first in the JVM's lookup order, takes its place; nothing here needs the memory
 * returned before the process ends.
 */
void FreeMemory(void) {}

static const char SUITS[] = "SHDC";
static const char RANKS[] = "23456789TJQKA";

static jstring fail(JNIEnv *env, const char *message) {
    jclass error = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (error != NULL) (*env)->ThrowNew(env, error, message);
    return NULL;
}

static jstring solve(JNIEnv *env, jstring pbn, jint trump, jint leader,
                     jstring currentSuits, jstring currentRanks) {
    struct dealPBN deal;
    struct futureTricks result;
    char message[80];
    char json[2048];
    int i, length, code;

    memset(&deal, 0, sizeof deal);
    deal.trump = trump;
    deal.first = leader;

    const char *cards = (*env)->GetStringUTFChars(env, pbn, NULL);
    if (cards == NULL) return NULL;
    length = (int) strlen(cards);
    if (length < (int) sizeof deal.remainCards) memcpy(deal.remainCards, cards, length + 1);
    (*env)->ReleaseStringUTFChars(env, pbn, cards);
    if (length >= (int) sizeof deal.remainCards) return fail(env, "PBN deal too long");

    if (currentSuits != NULL && currentRanks != NULL) {
        const char *suits = (*env)->GetStringUTFChars(env, currentSuits, NULL);
        const char *ranks = (*env)->GetStringUTFChars(env, currentRanks, NULL);
        const char *error = NULL;
        if (suits == NULL || ranks == NULL) {
            /* OutOfMemoryError is already pending: leave it to the caller, throw nothing else. */
            if (suits != NULL) (*env)->ReleaseStringUTFChars(env, currentSuits, suits);
            if (ranks != NULL) (*env)->ReleaseStringUTFChars(env, currentRanks, ranks);
            return NULL;
        }
        if (strlen(suits) != strlen(ranks) || strlen(suits) > 3) {
            error = "Current trick must have the same number of suits and ranks, at most 3";
        } else {
            for (i = 0; suits[i] != '\0'; ++i) {
                const char *suit = strchr(SUITS, suits[i]);
                const char *rank = strchr(RANKS, ranks[i]);
                if (suit == NULL || rank == NULL) {
                    error = "Invalid card in the current trick";
                    break;
                }
                deal.currentTrickSuit[i] = (int) (suit - SUITS);
                deal.currentTrickRank[i] = (int) (rank - RANKS) + 2;
            }
        }
        (*env)->ReleaseStringUTFChars(env, currentSuits, suits);
        (*env)->ReleaseStringUTFChars(env, currentRanks, ranks);
        if (error != NULL) return fail(env, error);
    }

    code = SolveBoardPBN(deal, -1, 3, 1, &result, 0);
    if (code != RETURN_NO_FAULT) {
        ErrorMessage(code, message);
        return fail(env, message);
    }

    length = snprintf(json, sizeof json, "{\"nodes\":%d,\"cards\":[", result.nodes);
    for (i = 0; i < result.cards; ++i) {
        length += snprintf(json + length, sizeof json - length,
                           "%s{\"suit\":%d,\"rank\":%d,\"equals\":%d,\"score\":%d}",
                           i == 0 ? "" : ",", result.suit[i], result.rank[i],
                           result.equals[i], result.score[i]);
    }
    snprintf(json + length, sizeof json - length, "]}");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL
Java_com_welravia_app_WelraViaDdsPlugin_nativeVersion(JNIEnv *env, jclass type) {
    struct DDSInfo info;
    GetDDSInfo(&info);
    return (*env)->NewStringUTF(env, info.versionString);
}

JNIEXPORT jstring JNICALL
Java_com_welravia_app_WelraViaDdsPlugin_nativeSolveLeads(
        JNIEnv *env, jclass type, jstring pbn, jint trump, jint leader) {
    return solve(env, pbn, trump, leader, NULL, NULL);
}

JNIEXPORT jstring JNICALL
Java_com_welravia_app_WelraViaDdsPlugin_nativeSolvePosition(
        JNIEnv *env, jclass type, jstring pbn, jint trump, jint leader,
        jstring currentSuits, jstring currentRanks) {
    return solve(env, pbn, trump, leader, currentSuits, currentRanks);
}
