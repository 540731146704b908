package com.prinonex.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HTTPS connections trust the operating system's certificates in addition to Java's
 * own bundled list.
 */
final class OsTrust {

    private OsTrust() {}

    /** Trusts the operating system's certificates in addition to Java's. */
    static void install() {
        try {
            List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
            managers.add(trustManager(null)); // Java's own list first, so nothing loses trust

            for (String type : osStoreTypes()) {
                // Each store is tried on its own, so one that fails to load still leaves the
                // others in use.
                try {
                    KeyStore store = KeyStore.getInstance(type);
                    // A null stream and password are enough here: these operating system stores
                    // read their entries from the system rather than from a stream.
                    store.load(null, null);
                    managers.add(trustManager(store));
                    System.out.println("Trusting the OS certificate store " + type
                            + " (" + store.size() + " entries)");
                } catch (Exception e) {
                    System.out.println("OS certificate store " + type + " not available: " + e);
                }
            }
            for (File bundle : osBundleFiles()) {
                try {
                    KeyStore store = loadPemBundle(bundle);
                    managers.add(trustManager(store));
                    System.out.println("Trusting the OS certificate bundle " + bundle
                            + " (" + store.size() + " entries)");
                } catch (Exception e) {
                    System.out.println("OS certificate bundle " + bundle + " not usable: " + e);
                }
            }
            if (managers.size() == 1) return; // no OS store found; keep Java's list unchanged

            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the provider use its defaults. Only
            // the trust side changes.
            ssl.init(null, new TrustManager[]{new AnyOf(managers)}, null);
            // Only connections that get their socket factory after this call use the combined
            // trust. Connections opened earlier keep the old one.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            // Fall back to Java's default trust.
            System.out.println("Java's own certificates only: " + e);
        }
    }

    /** Windows's certificate store, and the Keychain on macOS. Linux has no single store; it
     *  works differently, with files, so it's handled by {@link #osBundleFiles()} instead. */
    private static String[] osStoreTypes() {
        if (Launcher.OsUtil.isWindows()) return new String[]{ "Windows-ROOT" };
        // Both keychain types are tried, and each one that loads adds its own trust manager.
        if (Launcher.OsUtil.isMacOsX()) return new String[]{ "KeychainStore-ROOT", "KeychainStore" };
        return new String[]{};
    }

    /** Linux keeps its certificates in a file rather than a store: one file holding many
     *  certificates. This checks the common spots and takes the first one that's there. */
    private static List<File> osBundleFiles() {
        List<File> bundles = new ArrayList<File>();
        if (!Launcher.OsUtil.isLinux()) return bundles;
        String[] candidates = new String[]{
                "/etc/ssl/certs/ca-certificates.crt",
                "/etc/pki/tls/certs/ca-bundle.crt",
                "/etc/ssl/ca-bundle.pem"
        };
        for (String path : candidates) {
            File f = new File(path);
            // Only the first bundle found is used, even when more than one exists.
            if (f.isFile()) { bundles.add(f); break; }
        }
        return bundles;
    }

    /** Reads every -----BEGIN CERTIFICATE----- block of a PEM bundle file into an in-memory
     *  KeyStore. */
    private static KeyStore loadPemBundle(File file) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // A new KeyStore must be loaded before setCertificateEntry will accept anything, even when
        // it starts empty.
        store.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        String pem = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        final String begin = "-----BEGIN CERTIFICATE-----";
        final String end = "-----END CERTIFICATE-----";
        int at = pem.indexOf(begin), n = 0;
        while (at >= 0) {
            // The end marker is searched for from this block on, so a final block with no end
            // marker is ignored.
            int stop = pem.indexOf(end, at);
            if (stop < 0) break;
            int after = stop + end.length();
            String one = pem.substring(at, after);
            try (InputStream in = new ByteArrayInputStream(
                    one.getBytes(StandardCharsets.US_ASCII))) {
                Certificate cert = cf.generateCertificate(in);
                // n only advances after a certificate parses, so aliases run os-0, os-1 and so on
                // without gaps. Reusing an alias would replace the earlier entry.
                store.setCertificateEntry("os-" + (n++), cert);
            } catch (CertificateException e) {
                // Skip the few blocks that aren't certificates rather than discard the whole bundle.
            }
            // The search resumes after this block's end marker, so each block is read once and the
            // loop always ends.
            at = pem.indexOf(begin, after);
        }
        return store;
    }

    /**
     * A null store makes the factory use Java's own bundled certificates. Throws when the factory
     * offers no X509 trust manager.
     */
    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new IllegalStateException("no X509 trust manager");
    }

    /**
     * Accepts a certificate chain if any of the trust managers accepts it.
     */
    private static final class AnyOf implements X509TrustManager {
        /**
         * Kept in the order given. Index 0 must stay Java's own list, because checkClientTrusted
         * uses only that one.
         */
        private final List<X509TrustManager> _managers;

        AnyOf(List<X509TrustManager> managers) {
            _managers = managers;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Report the first failure if none of the managers trusts the chain.
            CertificateException first = null;
            for (X509TrustManager tm : _managers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return; // the first manager that trusts it is enough
                } catch (CertificateException e) {
                    if (first == null) first = e;
                } catch (RuntimeException e) {
                    // A manager that fails with a runtime error counts as a rejection, so the
                    // remaining managers still get their turn.
                    if (first == null) first = new CertificateException(e);
                }
            }
            // The generic message is only thrown when the list is empty.
            throw first != null ? first : new CertificateException("no trust manager");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Client certificates are checked against Java's own list only.
            _managers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The issuers are joined as they are, so a certificate trusted by more than one
            // manager appears more than once.
            List<X509Certificate> all = new ArrayList<X509Certificate>();
            for (X509TrustManager tm : _managers) {
                for (X509Certificate c : tm.getAcceptedIssuers()) all.add(c);
            }
            return all.toArray(new X509Certificate[0]);
        }
    }
}
