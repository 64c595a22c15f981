// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: util.i, URL check, user-agent tag and the Alipay app's signing key.
package com.alipay.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class i {

    /** An installed package: a holds its first signing certificate (DER bytes). */
    public static final class a {

        public final byte[] a;

        a(byte[] certificate) {
            this.a = certificate;
        }
    }

    /** Whether the URL can be opened: an http or https address. */
    public static boolean b(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Text appended to the web view's user agent. */
    public static String c(Context context) {
        return "";
    }

    /** The installed package's signing certificate, or null when the package is not installed. */
    @SuppressWarnings("deprecation")
    public static a a(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            return new a(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The RSA modulus of the certificate's public key in hex, or null when it has none. */
    public static String a(byte[] certificate) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
            PublicKey key = cert.getPublicKey();
            return key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus().toString(16) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
