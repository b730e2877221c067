/*
 * Starts the portal, fetches the health page over HTTPS and reads the subject of the certificate
 * the server presents. It then moves a new keystore over the configured keystore path and polls
 * with fresh connections until the server presents the new subject.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class HttpsTest {

    @Test
    void httpsAnswersAndTakesUpAReplacedCertificate() throws Exception {
        Portal.start();
        // The port and keystore path come from system properties, which are read after
        // Portal.start().
        String url = "https://localhost:" + System.getProperty("web.ssl.port") + "/admin/healthz";
        HttpResponse<String> first = get(url);
        assertEquals(200, first.statusCode());
        // X500Principal.getName() uses the RFC 2253 form, with no space after the comma, so
        // "CN=localhost, O=Second" given to makeKeystore is later compared as
        // "CN=localhost,O=Second".
        assertEquals("CN=localhost,O=First", subject(first));

        Path keystore = Path.of(System.getProperty("web.ssl.keystorepath"));
        Path replacement = keystore.resolveSibling("replacement.p12");
        Portal.makeKeystore(replacement, "CN=localhost, O=Second");
        // An atomic move replaces the keystore in one step, so the path never holds a partly
        // written file.
        Files.move(replacement, keystore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        // The first response still holds the old session, so the loop starts from the old subject.
        String seen = subject(first);
        // At most 50 tries 200 ms apart, about 10 seconds.
        for (int i = 0; i < 50 && !seen.equals("CN=localhost,O=Second"); i++) {
            Thread.sleep(200);
            seen = subject(get(url));
        }
        assertEquals("CN=localhost,O=Second", seen);
    }

    /**
     * A new connection, whatever certificate the server shows.
     */
    private static HttpResponse<String> get(String url) throws Exception {
        // Accepts any chain without checks, so that the test can read whichever certificate the
        // server presents, old or new.
        X509TrustManager any = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{any}, null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String subject(HttpResponse<String> response) throws Exception {
        // The server's own certificate is the first in the peer chain.
        return ((X509Certificate) response.sslSession().orElseThrow().getPeerCertificates()[0]).getSubjectX500Principal().getName();
    }
}
