/*
 * Holds the book list that the screens index by position, plus the storage folder and server base
 * address from which a book's PDF file and download URL are built. Both strings are public and
 * mutable, and the tests point booksUrl at a local server.
 */
package dratania.rasoulallah.net;

import android.os.Environment;

import java.util.Arrays;
import java.util.List;

/** The app's data: the book catalogue, where downloaded books are kept and where they come from. */
public class AppData {
    /** Folder on external storage for the downloaded PDFs, named by book title. */
    public static String appFiles = Environment.getExternalStorageDirectory() + "/dratania/";
    /** The book server; book n (1-based) is fetched from booksUrl + n + ".pdf". */
    public static String booksUrl = "https://books.example/40/book/";

    /**
     * Arrays.asList gives a fixed-size list. The entry at index pos is fetched as file pos + 1.
     */
    public static List<Book> Books = Arrays.asList(
            new Book("السيرة النبوية", "ابن هشام", "سيرة رسول الله صلى الله عليه وسلم من مولده إلى وفاته."),
            new Book("الشمائل المحمدية", "الترمذي", "صفات رسول الله صلى الله عليه وسلم وأخلاقه."),
            new Book("مختصر السيرة", "", "خلاصة أحداث السيرة النبوية في صفحات قليلة."));

    public static class Book {
        /**
         * An empty owner hides the author line on the detail screen.
         */
        public String title, owner, desc;

        public Book(String title, String owner, String desc) {
            this.title = title;
            this.owner = owner;
            this.desc = desc;
        }
    }
}
