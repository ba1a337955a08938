/*
 * Test PKI for the cloud stand-in: the maker's CAs and server certificates cannot be had, so this
 * generator makes a stand-in set once, and both outputs are committed.
 *   src/main/assets/staticStore.bks (BKS, no store password needed to load): "ca_tokens" (signs key
 *     and lock certificates), "combined_ca_zaltatec" (signs the server's TLS and VPN certificates) and
 *     "serialization", the shared serialization client key and certificate under key password "1234".
 *   stubs/cloud/pki.bks (password PASSWORD): the two CAs' private keys and the server's TLS key.
 * Run: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.zaltatec.stubs.cloud.TestPki
 */
package com.zaltatec.stubs.cloud;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class TestPki {
    public static final String STATIC_STORE = "src/main/assets/staticStore.bks";
    public static final String PKI_STORE = "stubs/cloud/pki.bks";
    public static final char[] PASSWORD = "stand-in".toCharArray();
    static final Date NOT_BEFORE = new Date(1577836800000L);  // 2020-01-01
    static final Date NOT_AFTER = new Date(4102358400000L);   // 2099-12-31
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for subject and its public key, signed by the issuer; self-signed when issuerCert is null. */
    public static X509Certificate issue(String subject, PublicKey publicKey, X509Certificate issuerCert,
                                       PrivateKey issuerKey, boolean ca) throws Exception {
        X500Name issuer = issuerCert == null ? new X500Name(subject)
                : X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(SERIAL.incrementAndGet()), NOT_BEFORE, NOT_AFTER, new X500Name(subject), publicKey);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return sign(builder, issuerKey);
    }

    static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey issuerKey) throws Exception {
        return new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(issuerKey)));
    }

    public static KeyStore load(InputStream in, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("BKS", "BC");
        store.load(in, password);
        return store;
    }

    public static KeyStore load(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return load(in, PASSWORD);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyPair tokensKey = newKeyPair();
        X509Certificate tokensCa = issue("CN=ca_tokens", tokensKey.getPublic(), null, tokensKey.getPrivate(), true);
        KeyPair combinedKey = newKeyPair();
        X509Certificate combinedCa = issue("CN=combined_ca_zaltatec", combinedKey.getPublic(), null, combinedKey.getPrivate(), true);
        KeyPair serverKey = newKeyPair();
        X509Certificate server = issue("CN=matchmaker", serverKey.getPublic(), combinedCa, combinedKey.getPrivate(), false);
        KeyPair clientKey = newKeyPair();
        X509Certificate client = issue("CN=serialization", clientKey.getPublic(), combinedCa, combinedKey.getPrivate(), false);

        KeyStore staticStore = load(null, null);
        staticStore.setCertificateEntry("ca_tokens", tokensCa);
        staticStore.setCertificateEntry("combined_ca_zaltatec", combinedCa);
        staticStore.setKeyEntry("serialization", clientKey.getPrivate(), "1234".toCharArray(), new Certificate[]{client, combinedCa});
        try (OutputStream out = new FileOutputStream(STATIC_STORE)) {
            staticStore.store(out, new char[0]);
        }

        KeyStore pki = load(null, null);
        pki.setKeyEntry("ca_tokens", tokensKey.getPrivate(), PASSWORD, new Certificate[]{tokensCa});
        pki.setKeyEntry("combined_ca_zaltatec", combinedKey.getPrivate(), PASSWORD, new Certificate[]{combinedCa});
        pki.setKeyEntry("server", serverKey.getPrivate(), PASSWORD, new Certificate[]{server, combinedCa});
        try (OutputStream out = new FileOutputStream(PKI_STORE)) {
            pki.store(out, PASSWORD);
        }
    }
}
