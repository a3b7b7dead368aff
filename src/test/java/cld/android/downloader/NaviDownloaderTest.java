/*
 * Drives the NaviDownloader activity under Robolectric against a local DownloadServer on loopback.
 * The tests cover the startup warning, initialisation errors, download, pause and resume, cancel,
 * and unzip with installer start. Each test launches the activity and writes a package zip, built
 * in memory, into a temporary products folder. It confirms the warning, then clicks buttons and
 * pumps the main looper through waitFor until labels or dialogs show the expected state. A
 * security manager set before each test turns System.exit into a SecurityException and records it
 * in exited. cleanUp undoes the server, the manager and the files the unzip wrote to storage.
 */
package cld.android.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import downloadserver.DownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The app's jobs, through NaviDownloader under Robolectric and the stand-in download server. */
@RunWith(RobolectricTestRunner.class)
public class NaviDownloaderTest {
    private static final int PORT = Integer.parseInt(System.getenv("CLD_DOWNLOAD_SERVER").replaceAll(".*:", ""));
    /**
     * Served as version.txt with a trailing newline, which the server strips; details_textview
     * must then start with it.
     */
    private static final String VERSION = "数据版本：V2.3.1";
    /**
     * Static so the static helpers can read it, and volatile because waitFor polls it on the test
     * thread while System.exit may be called from another thread.
     */
    private static volatile boolean exited;

    /**
     * Root folder the server serves products from; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder products = new TemporaryFolder();
    private DownloadServer server;
    private NaviDownloader activity;
    private byte[] served;
    /**
     * Files the unzip writes outside the temporary folder, set by packageZip and removed in
     * cleanUp; sdcardMade is set only when the APK's folder did not exist before, so a folder that
     * was already there is kept.
     */
    private File sdcardApk, sdcardData, sdcardMade;

    @Before
    public void trapExit() {
        exited = false;
        System.setSecurityManager(new SecurityManager() {
            // Empty so every other permission is granted; only exit is trapped.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Recorded before throwing, because the exception may be swallowed on the thread
                // that calls exit.
                exited = true;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @After
    public void cleanUp() throws IOException {
        // Runs before the server stops and the files are deleted.
        if (activity != null)
            activity.pauseDownload();
        if (server != null)
            server.stop();
        System.setSecurityManager(null);
        for (File made : new File[] {sdcardApk, sdcardData, sdcardMade})
            if (made != null && made.exists())
                Files.walk(made.toPath()).sorted((a, b) -> b.compareTo(a)).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    @Test
    public void launchShowsLayoutAndWarning() {
        launch();
        // Before the warning is confirmed, all six views stay invisible.
        for (int id : new int[] {R.id.start_download_button, R.id.cancle_download_button, R.id.progress_horizontal,
                R.id.program_detail, R.id.progress_textview, R.id.details_textview})
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本程序需要联网并可能产生数据流量，确认继续？", shadowOf(warning).getMessage().toString());
        assertEquals("确定", warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", warning.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void cancelOnWarningExits() {
        launch();
        clickAndExpectExit(() -> click(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void confirmShowsServedVersionAndButtons() throws Exception {
        initialised();
        String details = text(R.id.details_textview);
        assertTrue(details, details.startsWith(VERSION + "\n"));
        assertTrue(details, details.endsWith("下载器版本：1.0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancle_download_button).getVisibility());
        assertEquals("开始下载", text(R.id.start_download_button));
    }

    @Test
    public void initErrorsShowTheirDialogAndClose() throws Exception {
        assertInitError("未检测到有效网络，请确认已开通网络功能！");

        // Only an 800x480 product exists, so the server answers 404 for the 320x470 screen the app
        // asks for.
        products.newFolder("800x480");
        startServer();
        assertInitError("屏幕分辨率与系统版本不对应!");

        // An empty 320x470 folder makes the server answer 500, as it holds no package.
        products.newFolder("320x470");
        assertInitError("请求服务器失败!");
        server.stop();
        // Cleared so cleanUp does not stop it a second time.
        server = null;

        // A socket on the same port that never answers: the connection is made but no reply comes,
        // which the app reports as a timeout.
        try (ServerSocket silent = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            assertInitError("连接服务器超时！");
        }
    }

    @Test
    public void cancelBeforeDownloadExits() throws Exception {
        initialised();
        clickAndExpectExit(() -> activity.findViewById(R.id.cancle_download_button).performClick());
    }

    @Test
    public void downloadsWholePackage() throws Exception {
        initialised();
        startButton().performClick();
        waitFor(() -> "解压安装".equals(text(R.id.start_download_button)));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_horizontal)).getProgress());
        assertArrayEquals(served, onStorage());
        // One package request, from byte 0.
        assertEquals(Arrays.asList(0L), server.rangeStarts);
    }

    @Test
    public void downloadNeedsFreeSpace() throws Exception {
        initialised();
        // Replaces the million free blocks that launch registered with one free block, so the
        // space check fails before any file is made.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        startButton().performClick();
        idle();
        assertTrue(message().startsWith("磁盘空间不足!"));
        assertEquals("开始下载", text(R.id.start_download_button));
        assertFalse(packageFile().exists());
    }

    @Test
    public void pauseKeepsPartialFileAndResumeFetchesTheRest() throws Exception {
        downloadUnderWay();
        startButton().performClick();
        idle();
        assertEquals("继续下载", text(R.id.start_download_button));
        // The pause left a partial file; the resume must ask for the rest from exactly this
        // length, as the second range start shows.
        long kept = packageFile().length();
        assertTrue(kept > 0 && kept < served.length);

        // Full speed, so the rest of the package arrives without waiting.
        server.paceMillis = 0;
        startButton().performClick();
        waitFor(() -> "解压安装".equals(text(R.id.start_download_button)));
        assertArrayEquals(served, onStorage());
        assertEquals(Arrays.asList(0L, kept), server.rangeStarts);
    }

    @Test
    public void wholePackageOnStorageGoesStraightToInstall() throws Exception {
        initialised();
        packageFile().getParentFile().mkdirs();
        Files.write(packageFile().toPath(), served);
        startButton().performClick();
        idle();
        assertEquals("解压安装", text(R.id.start_download_button));
        // No package request is made, because the whole file is already on storage.
        assertTrue(server.rangeStarts.isEmpty());
    }

    @Test
    public void cancelDuringDownloadDeletesPartialPackage() throws Exception {
        downloadUnderWay();
        activity.findViewById(R.id.cancle_download_button).performClick();
        idle();
        assertEquals("取消下载同时会删除已经下载的文件，是否继续", message());
        // Negative keeps the download going, as the unchanged pause label shows.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("暂停下载", text(R.id.start_download_button));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.cancle_download_button).performClick();
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(packageFile().exists());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progress_horizontal)).getProgress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverGoneDuringDownloadShowsNetworkDialog() throws Exception {
        downloadUnderWay();
        // stop interrupts the worker sleeping between pieces, so the transfer breaks off part way.
        server.stop();
        waitFor(() -> "未检测到有效网络，请确认已开通网络功能！".equals(message()));
        assertTrue(packageFile().length() < served.length);
    }

    @Test
    public void unzipsPackageAndStartsInstaller() throws Exception {
        initialised();
        startButton().performClick();
        waitFor(() -> "解压安装".equals(text(R.id.start_download_button)));
        // Taken before install, because the folder is deleted afterwards.
        String downloadFolder = activity.getDownloadPath();
        startButton().performClick();
        idle();
        assertEquals("正在检查文件", message());
        // The app exits after the installer intent, and the security manager turns that exit into
        // the flag.
        waitFor(() -> exited);

        assertEquals("退出", text(R.id.start_download_button));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_horizontal)).getProgress());
        assertArrayEquals(bytes(300_000, 1), Files.readAllBytes(sdcardApk.toPath()));
        assertArrayEquals(bytes(700_000, 2), Files.readAllBytes(new File(sdcardData, "map.dat").toPath()));
        // Deletion of the download folder may finish later than the exit, so it is polled.
        waitFor(() -> !new File(downloadFolder).exists());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(sdcardApk.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void damagedPackageShowsUnzipError() throws Exception {
        // launch comes first because packageZip reads a field of the activity.
        launch();
        byte[] damaged = packageZip(true);
        // The APK entry holds 300,000 bytes and the data entry 700,000, so the middle of the zip
        // falls in the data.
        for (int i = damaged.length / 2; i < damaged.length / 2 + 100; i++)
            damaged[i] ^= 0x5a; // inside the data file
        serve(damaged);
        confirm();
        startButton().performClick();
        waitFor(() -> "解压安装".equals(text(R.id.start_download_button)));
        startButton().performClick();
        waitFor(() -> "解压文件错误!".equals(message()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The download itself is byte-exact, so the error comes from unzipping.
        assertArrayEquals(damaged, onStorage());
    }

    @Test
    public void packageOfFilesOnlyStartsInstaller() throws Exception {
        launch();
        // No "NaviOne/" entry: the unzip must make the data folder from the file entry's path
        // alone.
        serve(packageZip(false));
        confirm();
        startButton().performClick();
        waitFor(() -> "解压安装".equals(text(R.id.start_download_button)));
        startButton().performClick();
        waitFor(() -> exited);
        assertEquals(sdcardApk.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    private void launch() {
        activity = Robolectric.buildActivity(NaviDownloader.class).setup().get();
        // Registered after setup, with a million free blocks, so later space checks pass unless a
        // test registers less.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    /** Launched, its package served, and 确定 pressed until the start button shows. */
    private void initialised() throws Exception {
        launch();
        serve(packageZip(true));
        confirm();
    }

    /** Initialised, and a download started that the paced server keeps going for a while. */
    private void downloadUnderWay() throws Exception {
        initialised();
        // At 100 ms after each 64 KB piece, a package of about a million bytes takes some 16
        // pieces, about 1.6 s, which leaves time to pause or cancel.
        server.paceMillis = 100;
        startButton().performClick();
        // Waits until bytes arrive, so the pause or cancel hits a download that is running.
        waitFor(() -> packageFile().length() > 0);
    }

    private void confirm() throws InterruptedException {
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("正在初始化，请稍后...", message());
        // Initialisation finishes off the main thread; the start button shows once the served
        // product is known.
        waitFor(() -> startButton().getVisibility() == View.VISIBLE);
    }

    private void assertInitError(String expected) throws InterruptedException {
        // A new activity each call; the earlier one stays finishing and the latest dialog is the
        // new one's.
        launch();
        click(DialogInterface.BUTTON_POSITIVE);
        // Waits until the warning and the initialising dialog are both replaced by the error
        // dialog.
        waitFor(() -> !message().matches("本程序.*|正在初始化.*"));
        assertEquals(expected, message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** A package as the unzip code expects it: the APK at its root and one folder of data files, with or without its entry. */
    private byte[] packageZip(boolean folderEntry) throws Exception {
        // The private field gives the storage path the activity will write the APK to, so the
        // zip's entry names and the checks match it.
        Field apk = NaviDownloader.class.getDeclaredField("mainapifile");
        apk.setAccessible(true);
        sdcardApk = new File((String) apk.get(activity));
        sdcardData = new File(sdcardApk.getParentFile(), "NaviOne");
        sdcardMade = sdcardApk.getParentFile().exists() ? null : sdcardApk.getParentFile();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(sdcardApk.getName()));
            out.write(bytes(300_000, 1));
            if (folderEntry)
                out.putNextEntry(new ZipEntry("NaviOne/"));
            out.putNextEntry(new ZipEntry("NaviOne/map.dat"));
            out.write(bytes(700_000, 2));
        }
        return zip.toByteArray();
    }

    private void serve(byte[] zip) throws IOException {
        served = zip;
        // newFolder throws if 320x470 already exists, so serve can run only once per test.
        File product = products.newFolder("320x470");
        Files.write(new File(product, "navidata.zip").toPath(), zip);
        Files.write(new File(product, "version.txt").toPath(), (VERSION + "\n").getBytes(StandardCharsets.UTF_8));
        startServer();
    }

    private void startServer() throws IOException {
        server = new DownloadServer(products.getRoot(), PORT);
        server.start();
    }

    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        // A fixed seed makes the contents repeatable, so the checks rebuild the expected bytes
        // with the same seed.
        new Random(seed).nextBytes(data);
        return data;
    }

    private File packageFile() {
        // The activity's path and name are joined as plain strings, with no separator added.
        return new File(activity.getDownloadPath() + activity.getProName());
    }

    private byte[] onStorage() throws IOException {
        return Files.readAllBytes(packageFile().toPath());
    }

    private Button startButton() {
        return activity.findViewById(R.id.start_download_button);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Runs the work the click posted to the main looper before returning.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickAndExpectExit(Runnable click) {
        try {
            // An exit on this thread surfaces here as the trapped SecurityException.
            click.run();
        } catch (SecurityException trapped) {
            // System.exit, stopped by the test's security manager
        }
        assertTrue(exited);
    }

    /** Lets the main looper run the engine's messages until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        // The looper is pumped before each check and after each 20 ms sleep, so background threads
        // can advance and their posted messages reach the UI; after 30 s the test fails with
        // "timed out".
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
