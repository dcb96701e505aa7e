package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;

import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.IXoneViewFactory;
import app.core.IXoneViewFactoryV2;
import app.data.ParamSet;
import app.security.PluginSecurityException;
import app.task2.DemoApp;
import app.ui.DataTextView;
import app.ui.ViewFactory;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * Plug-ins as controls and script objects load them: a plug-in installed as its own APK is only
 * loaded when its signer is one the app trusts; a plug-in built into the app loads from the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {

    /** A plug-in class built into the app. */
    public static class BuiltInPlugin {
        public BuiltInPlugin(Context context, IXoneApp app) {
        }
    }

    /** A plug-in's script object. */
    public static class Greeter {
        public Greeter(Context context, IXoneApp app) {
        }

        @ScriptAllowed
        public String hello(Object... args) {
            return "hola " + args[0];
        }
    }

    /** A plug-in's view factories, of the first and of the second interface. */
    public static class ChartFactory implements IXoneViewFactory {
        @Override
        public View createView(Context context, IXoneObject dataObject, String propName) {
            return new DataTextView(context);
        }
    }

    public static class ButtonFactory implements IXoneViewFactoryV2 {
        static IXoneApp app;

        @Override
        public View createView(Context context, IXoneApp app, IXoneObject dataObject, String propName) {
            ButtonFactory.app = app;
            return new XOneButton(context);
        }
    }

    static byte[] selfSignedCertificate() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        KeyPair key = rsa.generateKeyPair();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        tbs.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        tbs.setSignature(alg);
        tbs.setIssuer(new X500Name("CN=Somebody Else"));
        tbs.setSubject(new X500Name("CN=Somebody Else"));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86_400_000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        TBSCertificate body = tbs.generateTBSCertificate();
        java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA", "SunRsaSign");
        s.initSign(key.getPrivate());
        s.update(body.getEncoded("DER"));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(body);
        v.add(alg);
        v.add(new DERBitString(s.sign()));
        byte[] der = new DERSequence(v).getEncoded("DER");
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        return der;
    }

    @Test(expected = PluginSecurityException.class)
    public void pluginApkSignedByAnUnknownSignerIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.example.scanplugin";
        plugin.versionName = "1.0";
        plugin.signatures = new Signature[] {new Signature(selfSignedCertificate())};
        shadowOf(context.getPackageManager()).installPackage(plugin);

        new PluginLoader(context, "com.example.scanplugin", "com.example.scanplugin.ScanView");
    }

    @Test
    public void pluginBuiltIntoTheAppLoadsFromTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        PluginLoader loader = new PluginLoader(context, "builtin", BuiltInPlugin.class.getName());
        assertTrue(loader.loaded);
        assertFalse(loader.isExternal());
        assertEquals(BuiltInPlugin.class, loader.getPluginClass());
    }

    // Job: a script (JavaScript, VBScript) creates the object of an installed plug-in app by the
    // alias the plug-in declares and calls its method; the plug-in is signed by the app's own signer.
    @Test
    public void scriptCreatesAPluginsObjectByItsAlias() throws Exception {
        XoneApplication app = (XoneApplication) DemoApp.load();
        Context context = RuntimeEnvironment.getApplication();
        Signature[] signer = {new Signature(selfSignedCertificate())};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = signer;
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.example.tools";
        plugin.applicationInfo = new ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        plugin.applicationInfo.sourceDir = "/data/app/com.example.tools/base.apk";
        plugin.applicationInfo.metaData = new Bundle();
        plugin.applicationInfo.metaData.putString("xone_plugins", "greeter:" + Greeter.class.getName());
        shadowOf(context.getPackageManager()).installPackage(plugin);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(plugin.packageName).signatures = signer;

        assertEquals("hola Ana", String.valueOf(app.runScript("js", "javascript", "createObject('greeter').hello('Ana');", new ParamSet(app.GetCollection("Items")))));
        app.GetCollection("Items").LoadAll();
        XoneDataObject item = (XoneDataObject) app.GetCollection("Items").get(0);
        app.runScript("vbs", "vbscript", "\r\nSet g = CreateObject(\"greeter\")\r\nThis(\"NAME\") = g.Hello(\"Ana\")\r\n", new ParamSet(item));
        assertEquals("hola Ana", item.get("NAME"));
    }

    // Job: a field whose classid names a plug-in's view factory ("module:class", or the class) gets
    // the view the factory builds, for both factory interfaces.
    @Test
    public void pluginViewFactoriesBuildTheFieldsView() throws Exception {
        File dir = DemoApp.install();
        File mappings = new File(dir, "mappings.xml");
        Files.write(mappings.toPath(), new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8).replace(
                "<prop name=\"QTY\"", "<prop name=\"CHART\" classid=\"com.example.charts:" + ChartFactory.class.getName() + "\"/>\n"
                + "<prop name=\"PAY\" classid=\"com.example.pay:" + ButtonFactory.class.getName() + "\"/>\n"
                + "<prop name=\"MAP\" classid=\"" + ChartFactory.class.getName() + "\"/>\n<prop name=\"QTY\"").getBytes(StandardCharsets.UTF_8));
        XoneApplication app = (XoneApplication) DemoApp.loadWithCompanyNodes(dir, "");
        app.GetCollection("Items").LoadAll();
        XoneDataObject item = (XoneDataObject) app.GetCollection("Items").get(0);
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(ViewFactory.createFieldView(context, item, "CHART") instanceof DataTextView);
        assertTrue(ViewFactory.createFieldView(context, item, "PAY") instanceof XOneButton);
        assertEquals(app, ButtonFactory.app);
        // a classid that names the factory's class alone: no plug-in module, the class is loaded directly
        assertTrue(ViewFactory.createFieldView(context, item, "MAP") instanceof DataTextView);
    }
}
