/*
 * Tests OssUtils and LogUpgradeUtils against AppHost's server and OSS. setUp logs in, takes
 * customer 1003's firmware and QR file URLs from the login reply, and stores them with the token
 * in shared preferences where the screens read them. The download helper blocks on the listener
 * until success or error. The tests then check the fetched files, the 16-byte firmware packs and
 * their CRC, the MAC map, the use of local copies when OSS or the keys fail, and the log upload
 * the server records.
 */
package com.soltavex.production.check.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.gson.JsonObject;
import com.soltavex.lib.utils.CRCUtil;
import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.LoginBean;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.RetrofitUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.oss.OssStandIn;

/** The firmware and QR files from OSS as the screens get them, and the log upload. */
@RunWith(RobolectricTestRunner.class)
public class OssUtilsTest {
    /**
     * Login token from setUp; some tests swap in a bad one and then put it back.
     */
    private String token;
    private String fwUrl;
    private String qrUrl;
    /**
     * The app's external downloads folder, where OssUtils keeps its copies of the files.
     */
    private File downloads;

    @Before
    public void setUp() {
        AppHost.start();
        LoginBean login = RetrofitUtils.getInstance().createService(ApiService.class)
                .login("worker@example.com", MD5Utils.encode("123456")).blockingFirst().getData();
        token = login.getToken();
        for (LoginBean.LockFileBean f : login.getLockFile()) {
            // Keeps the last file whose customer is 1003; if none match, the URL stays null.
            fwUrl = f.getCustomerId().equals("1003") ? f.getFileUrl() : fwUrl;
        }
        for (LoginBean.QrFileBean f : login.getQrFile()) {
            qrUrl = f.getCustomerId().equals("1003") ? f.getFileUrl() : qrUrl;
        }
        // as Home stores them when the customer is picked
        SharedPreferencesUtil.getSp().putSP("TOKEN", token);
        SharedPreferencesUtil.getSp().putSP("CUSTOMER_ID", "1003");
        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", fwUrl);
        SharedPreferencesUtil.getSp().putSP("QR_FILEPATH", qrUrl);
        downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Runs downloadFile as the screens do; the error, or null when it succeeded. */
    private static Throwable download(OssUtils ossUtils) {
        // One-element arrays let the anonymous listener set values that the method reads after
        // waiting.
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        ossUtils.downloadFile(new OssUtils.OnOssFileDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(Throwable e) {
                error[0] = e;
                done[0] = true;
            }

            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        // Fails the test unless the listener answers within 20 seconds.
        assertTrue(AppHost.waitUntil(() -> done[0], 20000));
        return error[0];
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return OssStandIn.read(in);
        }
    }

    private File local(String url) {
        // Names the local copy after the part of the URL past the last '/', so ".../fw_a.bin" maps
        // to fw_a.bin in downloads.
        return new File(downloads, url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void downloadsTheFilesCutsTheFirmwareIntoPacksAndMapsTheQrCodes() throws IOException {
        OssUtils ossUtils = new OssUtils();
        assertNull(download(ossUtils));

        byte[] firmware = get(fwUrl);
        assertArrayEquals(firmware, Files.readAllBytes(ossUtils.fwFile.toPath()));
        assertTrue(firmware.length % 16 != 0);
        // For example, 100 bytes give 100 / 16 = 6 full packs plus one partial pack, 7 in all.
        assertEquals(firmware.length / 16 + 1, ossUtils.upTotalPack);
        ByteArrayOutputStream packs = new ByteArrayOutputStream();
        for (byte[] pack : ossUtils.upAllPack) {
            packs.write(pack);
        }
        // Arrays.copyOf pads with zero bytes, so the 7 packs of that example equal the firmware
        // followed by 12 zeros, 112 bytes in all.
        assertArrayEquals(Arrays.copyOf(firmware, ossUtils.upTotalPack * 16), packs.toByteArray());
        // The CRC16 is taken over the padded packs, not over the raw file.
        assertEquals(CRCUtil.calcCRC16(packs.toByteArray()), ossUtils.upCrcValue);

        assertEquals(1, ossUtils.getMacNumMap().size());
        assertEquals("AA:BB:CC:00:00:03", ossUtils.getMacNumMap().get("AA:BB:CC:00:00:03").getMac());
    }

    @Test
    public void downloadsAFileAgainOnlyWhenItsSizeDiffers() throws IOException {
        // This 3-byte stale firmware copy differs in size from the server's file.
        Files.write(local(fwUrl).toPath(), "old".getBytes(StandardCharsets.UTF_8));
        byte[] sameSize = new byte[get(qrUrl).length];
        Arrays.fill(sameSize, (byte) 'x');
        Files.write(local(qrUrl).toPath(), sameSize);

        assertNull(download(new OssUtils()));
        assertArrayEquals(get(fwUrl), Files.readAllBytes(local(fwUrl).toPath()));
        // The QR copy has the server's length but different bytes, and it is kept: size is the
        // only test for fetching again.
        assertArrayEquals(sameSize, Files.readAllBytes(local(qrUrl).toPath()));
    }

    @Test
    public void withoutTheKeysOrTheFilesItFailsAndWithLocalFilesItGoesOn() {
        SharedPreferencesUtil.getSp().putSP("TOKEN", "not-a-token");
        // A bad token makes the download report an error.
        assertNotNull(download(new OssUtils()));

        SharedPreferencesUtil.getSp().putSP("TOKEN", token);
        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", fwUrl.replace("fw_scooter_nb_cable-lock_v2", "fw_none"));
        // A firmware URL that names no OSS object fails, with the fw_file_download_failed string
        // as the message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fw_file_download_failed),
                download(new OssUtils()).getMessage());

        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", fwUrl);
        assertNull(download(new OssUtils()));
        SharedPreferencesUtil.getSp().putSP("TOKEN", "not-a-token");
        OssUtils offline = new OssUtils();
        assertNull(download(offline));
        assertTrue(offline.upTotalPack > 0);
        // After one good download a bad token still succeeds: the packs, fwFile and MAC map all
        // come from the local copies.
        assertEquals(local(fwUrl), offline.fwFile);
        assertTrue(offline.getMacNumMap().containsKey("AA:BB:CC:00:00:03"));

        SharedPreferencesUtil.getSp().putSP("QR_FILEPATH", ""); // a customer without a QR file
        OssUtils noQr = new OssUtils();
        // With an empty QR path the download still succeeds and the firmware is still cut into
        // packs.
        assertNull(download(noQr));
        assertTrue(noQr.upTotalPack > 0);
    }

    @Test
    public void anEmptyFirmwareFileGivesNoPacks() {
        AppHost.oss().objects().put("omni-lock-file/fw_empty.bin", new byte[0]);
        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", fwUrl.replace("fw_scooter_nb_cable-lock_v2", "fw_empty"));
        OssUtils ossUtils = new OssUtils();
        assertNull(download(ossUtils));
        // A zero-length firmware yields zero packs rather than an error.
        assertEquals(0, ossUtils.upTotalPack);
    }

    @Test
    public void aDownloadCutShortIsNotKept() throws IOException {
        String endpoint = System.getProperty("check.oss.endpoint");
        // OSS that sends the first bytes of the file and then drops the line
        try (ServerSocket cut = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread oss = new Thread(() -> {
                while (true) {
                    try (Socket c = cut.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                        // Reads and discards the request headers up to the blank line.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        // Announces 1000 bytes but sends only the ten of "VERSION:2\n", then
                        // closes, so the body ends early.
                        c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n"
                                + "Content-Type: application/octet-stream\r\n\r\nVERSION:2\n").getBytes(StandardCharsets.ISO_8859_1));
                        c.getOutputStream().flush();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            oss.setDaemon(true);
            oss.start();
            System.setProperty("check.oss.endpoint", "http://127.0.0.1:" + cut.getLocalPort());
            assertNotNull(download(new OssUtils(false)));
            // The partial file is not left behind as the local firmware copy.
            assertFalse(local(fwUrl).exists());
        } finally {
            // Restores the endpoint so later tests reach the host's OSS again.
            System.setProperty("check.oss.endpoint", endpoint);
        }
    }

    /** Runs uploadLogFile as the screens do; the server's reply, or the error. */
    private static Object upload(OssUtils ossUtils, String log) {
        // Holds either the server's BaseBean or the Throwable; the wait ends at whichever arrives
        // first.
        Object[] result = new Object[1];
        LogUpgradeUtils.uploadLogFile(ossUtils, log, new LogUpgradeUtils.onLogUpgradeListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(String progress) {
            }

            @Override
            public void onSuccess(BaseBean bean) {
                result[0] = bean;
            }

            @Override
            public void onError(Throwable e) {
                result[0] = e;
            }
        });
        assertTrue(AppHost.waitUntil(() -> result[0] != null, 20000));
        return result[0];
    }

    @Test
    public void uploadsTheLogToOssAndRecordsItsPathOnTheServer() throws IOException {
        OssUtils ossUtils = new OssUtils();
        assertNull(download(ossUtils));
        BaseBean reply = (BaseBean) upload(ossUtils, "lock 1: unlocked\nlock 1: locked\n");
        assertEquals(200, reply.getCode());
        List<JsonObject> records = AppHost.server().logRecords();
        // The newest record is the one this upload made.
        JsonObject record = records.get(records.size() - 1);
        assertEquals("1003", record.get("customerId").getAsString());
        assertEquals("lock 1: unlocked\nlock 1: locked\n",
                new String(get(record.get("fileUrl").getAsString()), StandardCharsets.UTF_8));
        // No long-named .txt file remains in downloads after the upload.
        assertEquals(0, downloads.listFiles((dir, name) -> name.endsWith(".txt") && name.length() > 30).length);
    }

    @Test
    public void aFailedUploadIsReported() {
        String endpoint = System.getProperty("check.oss.endpoint");
        OssUtils ossUtils = new OssUtils();
        assertNull(download(ossUtils));
        // Points OSS at loopback port 9, so requests no longer reach the host's OSS while the
        // server still answers.
        System.setProperty("check.oss.endpoint", "http://127.0.0.1:9");
        try {
            assertNull(download(ossUtils)); // the keys come, OSS is gone: the files already here serve
        } finally {
            System.setProperty("check.oss.endpoint", endpoint);
        }
        int before = AppHost.server().logRecords().size();
        // The upload fails with a RuntimeException and the server gains no log record.
        assertTrue(upload(ossUtils, "log") instanceof RuntimeException);
        assertEquals(before, AppHost.server().logRecords().size());
    }
}
