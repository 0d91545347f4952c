/*
 * STAND-IN for the native EST client (libestwrap) that EnrollmentUtility loads; the real library
 * can't be had. A small JNI library written from its Java callers alone, doing the real EST
 * simpleenroll (RFC 7030) with libcurl and OpenSSL:
 *   setUpLogfile(logPath)  -- names the file that failures are written to;
 *   enrollCert(chain, host, port, user, password, csr, pemBuf) -- POSTs the base64 of the DER
 *   PKCS#10 to https://host:port/.well-known/est/simpleenroll with Basic auth, verifying the
 *   server against the PEM chain and the host name, decodes the base64 PKCS#7 certs-only answer
 *   and writes its first certificate as PEM into pemBuf. Returns 0, or non-zero on failure.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>

static char log_path[4096];

static void log_failure(const char *fmt, ...)
{
    FILE *f = log_path[0] ? fopen(log_path, "a") : NULL;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f ? f : stderr, fmt, ap);
    va_end(ap);
    fputc('\n', f ? f : stderr);
    if (f)
        fclose(f);
}

struct buffer {
    unsigned char *data;
    size_t len;
};

static size_t collect(char *ptr, size_t size, size_t n, void *userdata)
{
    struct buffer *b = userdata;
    unsigned char *grown = realloc(b->data, b->len + size * n + 1);
    if (!grown)
        return 0;
    memcpy(grown + b->len, ptr, size * n);
    b->data = grown;
    b->len += size * n;
    return size * n;
}

JNIEXPORT void JNICALL Java_com_cisco_cpm_util_EnrollmentUtility_setUpLogfile(JNIEnv *env, jobject self, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(log_path, sizeof log_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

/* Writes the first certificate of a DER PKCS#7 certs-only message as PEM into out. */
static int first_cert_pem(const unsigned char *der, long len, char *out, size_t cap)
{
    int rc = 1;
    PKCS7 *p7 = d2i_PKCS7(NULL, &der, len);
    if (!p7 || !PKCS7_type_is_signed(p7) || !p7->d.sign->cert || sk_X509_num(p7->d.sign->cert) < 1) {
        log_failure("EST: the answer is not a PKCS#7 certs-only message");
    } else {
        BIO *mem = BIO_new(BIO_s_mem());
        char *pem;
        long n;
        PEM_write_bio_X509(mem, sk_X509_value(p7->d.sign->cert, 0));
        n = BIO_get_mem_data(mem, &pem);
        if (n <= 0 || (size_t)n >= cap) {
            log_failure("EST: the certificate does not fit the buffer (%ld bytes)", n);
        } else {
            memcpy(out, pem, n);
            out[n] = 0;
            rc = 0;
        }
        BIO_free(mem);
    }
    PKCS7_free(p7);
    return rc;
}

static int enroll(const char *chain, const char *host, int port, const char *user, const char *password,
                  const unsigned char *csr, int csr_len, char *out, size_t cap)
{
    char url[1024], error[CURL_ERROR_SIZE] = "";
    struct buffer answer = { NULL, 0 };
    struct curl_blob ca = { (void *)chain, strlen(chain), CURL_BLOB_COPY };
    struct curl_slist *headers = curl_slist_append(NULL, "Content-Type: application/pkcs10");
    char *body = malloc(4 * ((csr_len + 2) / 3) + 1);
    unsigned char *der = NULL;
    long status = 0;
    int rc = 1, der_len, tail;
    CURL *curl = curl_easy_init();
    EVP_ENCODE_CTX *dec = EVP_ENCODE_CTX_new();

    EVP_EncodeBlock((unsigned char *)body, csr, csr_len);
    snprintf(url, sizeof url, "https://%s:%d/.well-known/est/simpleenroll", host, port);
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_CAINFO_BLOB, &ca);
    curl_easy_setopt(curl, CURLOPT_SSL_VERIFYPEER, 1L);
    curl_easy_setopt(curl, CURLOPT_SSL_VERIFYHOST, 2L);
    curl_easy_setopt(curl, CURLOPT_HTTPAUTH, CURLAUTH_BASIC);
    curl_easy_setopt(curl, CURLOPT_USERNAME, user);
    curl_easy_setopt(curl, CURLOPT_PASSWORD, password);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &answer);
    curl_easy_setopt(curl, CURLOPT_ERRORBUFFER, error);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 60L);

    if (curl_easy_perform(curl) != CURLE_OK) {
        log_failure("EST: %s: %s", url, error);
    } else if (curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status), status != 200) {
        log_failure("EST: %s answered HTTP %ld", url, status);
    } else {
        der = malloc(answer.len + 1);
        EVP_DecodeInit(dec);
        if (EVP_DecodeUpdate(dec, der, &der_len, answer.data, (int)answer.len) < 0
                || EVP_DecodeFinal(dec, der + der_len, &tail) < 0) {
            log_failure("EST: the answer is not base64");
        } else {
            rc = first_cert_pem(der, der_len + tail, out, cap);
        }
    }
    EVP_ENCODE_CTX_free(dec);
    curl_easy_cleanup(curl);
    curl_slist_free_all(headers);
    free(answer.data);
    free(body);
    free(der);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_cisco_cpm_util_EnrollmentUtility_enrollCert(JNIEnv *env, jobject self,
        jstring chain, jstring host, jint port, jstring user, jstring password, jbyteArray csr, jbyteArray pemBuf)
{
    const char *c = (*env)->GetStringUTFChars(env, chain, NULL);
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *p = (*env)->GetStringUTFChars(env, password, NULL);
    jsize csr_len = (*env)->GetArrayLength(env, csr);
    jsize cap = (*env)->GetArrayLength(env, pemBuf);
    jbyte *req = (*env)->GetByteArrayElements(env, csr, NULL);
    char *out = calloc(1, cap);
    int rc = enroll(c, h, port, u, p, (const unsigned char *)req, csr_len, out, cap);
    if (rc == 0)
        (*env)->SetByteArrayRegion(env, pemBuf, 0, (jsize)strlen(out), (const jbyte *)out);
    (*env)->ReleaseByteArrayElements(env, csr, req, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, chain, c);
    (*env)->ReleaseStringUTFChars(env, host, h);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, password, p);
    free(out);
    return rc;
}
