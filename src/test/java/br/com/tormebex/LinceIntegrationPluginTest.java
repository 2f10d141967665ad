package br.com.tormebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import br.gov.tordetra.lince.integration.LinceReaderService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinceIntegrationPluginTest {
    private static final String EXPIRED = "Biblioteca de validaçao do QRCode precisa ser atualizada";
    private static final String SCANNED = Base64.encodeToString("5c2aad8003 payload of a DNI".getBytes(), Base64.NO_WRAP);

    private static void assertResult(PluginResult.Status status, String message, List<PluginResult> results) {
        assertEquals(1, results.size());
        assertEquals(status.ordinal(), results.get(0).getStatus());
        assertEquals(message, results.get(0).getStrMessage());
    }

    @Test
    public void scanQRCodeOpensTheCaptureScreenAndAnswersTheText() throws Exception {
        LinceHost host = new LinceHost();
        assertResult(PluginResult.Status.OK, "DNI 123", host.exec("scanQRCode", "[]", "DNI 123"));
        assertEquals(AnyOrientationActivity.class.getName(), host.capture.getComponent().getClassName());
        assertEquals("QR_CODE", host.capture.getStringExtra("SCAN_FORMATS"));
        assertFalse(host.capture.getBooleanExtra("BEEP_ENABLED", true));
        assertEquals("Alinhe o código para a leitura.", host.capture.getStringExtra("PROMPT_MESSAGE"));
        assertResult(PluginResult.Status.OK, "", new LinceHost().exec("scanQRCode", "[]", null));
    }

    @Test
    public void scanQRCodeDataHandsTheBytesToTheReader() throws Exception {
        assertResult(PluginResult.Status.ERROR, EXPIRED, new LinceHost().exec("scanQRCodeData", "[]", SCANNED));
    }

    @Test
    public void decodeDataChecksItsArgumentAndHandsTheBytesToTheReader() throws Exception {
        assertResult(PluginResult.Status.ERROR, "Parametro 'data' inválido.", new LinceHost().exec("decodeData", "[\"\"]", null));
        LinceHost host = new LinceHost();
        assertResult(PluginResult.Status.ERROR, "QR Code incompatível", host.exec("decodeData", "[\"AQIDBAU=\"]", null));
        // the result goes to this app alone
        assertEquals(host.activity.getPackageName(), shadowOf(host.activity.getApplication()).getBroadcastIntents().get(0).getPackage());
    }

    @Test
    public void readResultAnswersTheMappedFieldsPhotoAndExtra() throws Exception {
        LinceHost host = new LinceHost();
        host.exec("scanQRCodeData", "[]", SCANNED);
        Intent read = new Intent(LinceReaderService.ACTION_BROADCAST_READ_FINISHED)
                .putExtra(LinceReaderService.EXTRA_RESULT, true)
                .putExtra(LinceReaderService.EXTRA_RESULT_LABELS, new String[] {"Nome", "CPF"})
                .putExtra(LinceReaderService.EXTRA_RESULT_DATA, new String[] {"MARIA DA SILVA", "12345678900"})
                .putExtra(LinceReaderService.EXTRA_RESULT_IMAGE, Bitmap.createBitmap(3, 4, Bitmap.Config.ARGB_8888));
        host.plugin.linceResultReceiver.onReceive(host.activity, read);
        JSONObject data = new JSONObject(host.results.get(1).getMessage());
        assertEquals("MARIA DA SILVA", data.getString("nome"));
        assertEquals("12345678900", data.getString("cpf"));
        assertEquals("003 payload of a DNI", data.getString("extra"));
        assertTrue(data.getString("foto").startsWith("data:image/png;base64,iVBORw0KGgo"));
    }

    @Test
    public void pairActionsAnswerTheirDecodedValues() throws Exception {
        String[] actions = {"KMzkpHPzfTtceXRgrZ", "mExnzYFbVUMJECPYDE", "kGWyzoZPVGDpsKPnXw"};
        String[] passwords = {"28KUTYjooEvHEjhWWUw8n62Pi3BCVT22", "passwd", "Hj21yiR7#WD@Aq3B"};
        for (int i = 0; i < actions.length; i++) {
            List<PluginResult> results = new LinceHost().exec(actions[i], "[]", null);
            JSONObject pair = new JSONObject(results.get(0).getMessage());
            String a = pair.getString("a");
            assertTrue(a, i == 2 ? a.equals("APP_DNI")
                    : a.startsWith("-----BEGIN RSA PRIVATE KEY-----") && a.endsWith("-----END RSA PRIVATE KEY-----"));
            assertEquals(passwords[i], pair.getString("b"));
        }
    }

    @Test
    public void installNewSslCertSavesTheServersCertificate() throws Exception {
        File dir = Files.createTempDirectory("lince-tls").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        SSLSocketFactory appDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            List<PluginResult> results = new LinceHost().exec("installNewSslCert", "[\"https://localhost:8443/dni\"]", null);
            assertSame(appDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
            byte[] saved = Files.readAllBytes(new File(results.get(0).getStrMessage()).toPath());
            assertArrayEquals(keys.getCertificate("server").getEncoded(), saved);
        } finally {
            server.stop(0);
        }
        assertResult(PluginResult.Status.ERROR, "java.net.MalformedURLException: no protocol: localhost",
                new LinceHost().exec("installNewSslCert", "[\"localhost\"]", null));
    }
}
