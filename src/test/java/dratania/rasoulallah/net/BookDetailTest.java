/*
 * Drives the bookDetail screen under Robolectric for every catalogue entry. It checks the shown
 * text, font and cover, opening a PDF already in the storage folder, the storage permission
 * request, and downloads from a local BookServer, a stopped server and a silent port. Background
 * tasks run inline, and the main looper is idled after each click, so a download and its progress
 * dialog have finished before the asserts run. Tests share AppData's static fields: the book
 * folder is emptied before each test, and serve or stall repoint booksUrl. assertOpens checks the
 * final view intent and reads its content URI back through the file provider.
 */
package dratania.rasoulallah.net;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import bookserver.BookServer;

/**
 * NATIVE graphics mode makes bitmaps hold real pixels, which the cover colour checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookDetailTest {
    /**
     * Holds the files the server hands out; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    /**
     * Set only by serve, so it stays null in the other tests, which tearDown allows for.
     */
    private BookServer server;

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread, so a click followed by idling the main looper
        // completes a whole download inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AppData.appFiles keeps the first test's storage folder: the file provider must see the same.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppData.appFiles).getParentFile().toPath());
        // listFiles gives null while the folder doesn't exist yet, hence the empty array.
        File[] books = new File(AppData.appFiles).listFiles();
        for (File book : books == null ? new File[0] : books) book.delete();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void showsEachBook() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dratania.rasoulallah.net");
        for (int pos = 0; pos < AppData.Books.size(); pos++) {
            // Position 0 uses the bare launch intent, so a missing "pos" extra must select the
            // first book; the others copy it and add the extra.
            bookDetail activity = launch(pos == 0 ? launch : new Intent(launch).putExtra("pos", pos));
            AppData.Book book = AppData.Books.get(pos);
            TextView title = activity.findViewById(R.id.booktitletxtInfo);
            TextView owner = activity.findViewById(R.id.booktitleownerInfo);
            assertEquals(book.title, title.getText().toString());
            assertEquals(book.desc, ((TextView) activity.findViewById(R.id.bookInfo)).getText().toString());
            // The third entry has an empty owner, so its author view must be GONE; the others must
            // be VISIBLE.
            assertEquals(book.owner.isEmpty() ? View.GONE : View.VISIBLE, owner.getVisibility());
            assertEquals(book.owner, owner.getText().toString());
            Typeface font = Typeface.createFromAsset(activity.getAssets(), "db.ttf");
            // assertSame demands the identical Typeface object, not merely an equal one.
            assertSame(font, title.getTypeface());
            assertSame(font, ((TextView) activity.findViewById(R.id.showBook)).getTypeface());
            Bitmap cover = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.booktitleImageInfo)).getDrawable()).getBitmap();
            // The corner must be fully transparent, and the pixel at (45, 60) must match the exact
            // colour listed for that position.
            assertEquals(0, Color.alpha(cover.getPixel(0, 0)));
            assertEquals(new int[]{0xff8e2424, 0xff1b5e20, 0xff1a3d8c}[pos], cover.getPixel(45, 60));
        }
    }

    @Test
    public void opensABookAlreadyOnDisk() throws Exception {
        grantStorage(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        for (int pos = 0; pos < 2; pos++) {
            // An empty file is enough: its existence alone must make the click open it, with no
            // download dialog and no permission request.
            File book = putOnDisk(pos);
            bookDetail activity = launch(pos);
            activity.findViewById(R.id.showBook).performClick();
            assertOpens(activity, book);
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(activity).getLastRequestedPermission());
        }
    }

    @Test
    public void asksOnlyForMissingStoragePermissions() throws Exception {
        putOnDisk(0);
        // With nothing granted, both permissions are asked in this order. After write is granted,
        // only read is still missing.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, clickAndRequest());
        grantStorage(WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, clickAndRequest());
    }

    @Test
    public void downloadsAndOpensBooks() throws Exception {
        // After this, positions 0 and 1 exist on the server as 1.pdf and 2.pdf, while position 2
        // gets a 404.
        serve(false);
        for (int pos = 0; pos < 2; pos++) {
            bookDetail activity = launch(pos);
            activity.findViewById(R.id.showBook).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog must already be showing right after the click; only the task's result
            // waits on the main looper.
            assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // The saved file must match byte for byte. The sizes 20000 and 20001 differ, so a
            // swapped book fails.
            assertArrayEquals(servedBytes(pos), Files.readAllBytes(bookFile(pos).toPath()));
            assertOpens(activity, bookFile(pos));
        }
    }

    @Test
    public void downloadsAReplyWithNoContentLength() throws Exception {
        // Chunked replies carry no Content-Length, so the download must read until the stream
        // ends.
        serve(true);
        bookDetail activity = launch(1);
        activity.findViewById(R.id.showBook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(servedBytes(1), Files.readAllBytes(bookFile(1).toPath()));
        assertOpens(activity, bookFile(1));
    }

    @Test
    public void failedDownloadAsksToCheckTheConnection() throws Exception {
        serve(false);
        for (int fault = 0; fault < 3; fault++) {
            // The missing book first, then book 1 from a stopped and from a stalled server.
            int pos = fault == 0 ? 2 : 0;
            // Once stopped, the port refuses connections.
            if (fault == 1) server.stop();
            if (fault == 2) stall();
            bookDetail activity = launch(pos);
            long start = System.nanoTime();
            activity.findViewById(R.id.showBook).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Must finish within 20 s, while the stalled server holds the connection for 30 s, so
            // the app has to give up on its own.
            assertTrue(System.nanoTime() - start < 20_000_000_000L);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("تأكد من الإتصال بالإنترنت", ShadowToast.getTextOfLatestToast());
            // A failed download must leave no partial file behind.
            assertFalse(bookFile(pos).exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    private static bookDetail launch(int pos) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), bookDetail.class).putExtra("pos", pos));
    }

    private static bookDetail launch(Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state.
        return Robolectric.buildActivity(bookDetail.class, intent).setup().get();
    }

    private static File bookFile(int pos) {
        // The file name is the book's title plus ".pdf" inside AppData.appFiles.
        return new File(AppData.appFiles + AppData.Books.get(pos).title + ".pdf");
    }

    private static File putOnDisk(int pos) throws Exception {
        File book = bookFile(pos);
        // setUp may leave the folder absent, so it is created here.
        book.getParentFile().mkdirs();
        book.createNewFile();
        return book;
    }

    private static void grantStorage(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static String[] clickAndRequest() {
        bookDetail activity = launch(0);
        activity.findViewById(R.id.showBook).performClick();
        // Request code 100 is what the screen must pass.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    private void serve(boolean chunked) throws Exception {
        grantStorage(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        for (int n = 1; n <= 2; n++) {
            // File n.pdf gets servedBytes(n - 1), so position pos is downloaded from (pos +
            // 1).pdf.
            Files.write(served.getRoot().toPath().resolve(n + ".pdf"), servedBytes(n - 1));
        }
        // Port 0 picks a free port; booksUrl is then built from the real one.
        server = new BookServer(served.getRoot().toPath(), 0, chunked);
        AppData.booksUrl = "http://127.0.0.1:" + server.port() + "/40/book/";
    }

    /** Points the app at a server that takes the connection and never answers; it drops it after 30 s. */
    private static void stall() throws Exception {
        // accept is never called; the single backlog slot still lets the client connect, and it
        // then waits for a reply.
        ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AppData.booksUrl = "http://127.0.0.1:" + stalled.getLocalPort() + "/40/book/";
        new Thread(() -> {
            // Try-with-resources closes the socket after the sleep. The thread isn't joined, so it
            // can outlive the test.
            try (ServerSocket close = stalled) {
                Thread.sleep(30_000);
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static byte[] servedBytes(int pos) {
        byte[] bytes = new byte[20000 + pos];
        // Each byte depends on index and position: for pos 0 and i 9, 279 wraps to 23. For pos 1
        // and i 2, the byte is 63.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + pos);
        return bytes;
    }

    private static void assertOpens(bookDetail activity, File book) throws Exception {
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getDataString().startsWith("content://dratania.rasoulallah.net.provider/"));
        // The flags must be exactly the read grant, with nothing else set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());
        // The query goes through the FileProvider; the display name and size must match the file,
        // which ties the URI back to it.
        try (Cursor file = activity.getContentResolver().query(viewer.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(book.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(book.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
