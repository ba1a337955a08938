/*
 * Static helpers that turn certificates into PEM text and back with Bouncy Castle, and a test for
 * small screens. certificateFromString feeds readCertificate, which feeds parseCertificate. Any
 * parsing failure is printed and yields null instead of an exception, so callers must check for
 * null. isSmallScreen measures the whole display in density-independent pixels.
 */
package com.zaltatec.mobileclient.model;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class DeviceUtils {
    /**
     * Closing the writer flushes its text into the byte buffer before that buffer is decoded as
     * UTF-8. Returns null if writing fails.
     */
    public static String toPem(Object obj) {
        String pem = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(baos));
            writer.writeObject(obj);
            writer.close();
            pem = baos.toString("UTF-8");
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        return pem;
    }

    public static X509Certificate readCertificate(InputStream is) {
        return parseCertificate(new BufferedReader(new InputStreamReader(is)));
    }

    /**
     * Only the first PEM object is read. If it is not a certificate the cast fails, the error is
     * caught and null is returned. The reader is closed on success.
     */
    public static X509Certificate parseCertificate(Reader reader)
    {
        X509Certificate cert = null;

        try
        {
            PEMParser pemParser = new PEMParser(reader);
            Object object = pemParser.readObject();
            JcaX509CertificateConverter cert_converter = new JcaX509CertificateConverter();
            cert = cert_converter.getCertificate((X509CertificateHolder)object);
            pemParser.close();
            reader.close();
        }catch (Exception exp) {
            exp.printStackTrace();
        }
        return cert;
    }

    public static X509Certificate certificateFromString(String cert_str) {
        // PEM text is ASCII, so the default charset gives the same bytes.
        InputStream is_cert = new ByteArrayInputStream(cert_str.getBytes());
        return DeviceUtils.readCertificate(is_cert);
    }

    /**
     * Uses the smaller side so that orientation does not change the answer, with 600 dp as the
     * limit. For example, 1080x1920 pixels at density 3.0 gives 360x640 dp, and 360 < 600 means
     * small.
     */
    public static boolean isSmallScreen(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // These values leave out window decorations. They remain in use if the reflective calls
        // below fail.
        int widthPixels = outMetrics.widthPixels;
        int heightPixels = outMetrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }

        // The density comes from the activity's resources, so the pixel-to-dp conversion matches
        // the current configuration.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float dpWidth = widthPixels / metrics.density;
        float dpHeight = heightPixels / metrics.density;

        return Math.min(dpWidth, dpHeight) < 600;
    }
}
