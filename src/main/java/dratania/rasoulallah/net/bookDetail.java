/*
 * Shows the details of one book, chosen by the index "pos" in the launching intent, and opens that
 * book as a PDF, downloading it first when it is not yet on disk. onCreate fills the title, owner,
 * description and a rounded cover image from AppData.Books and a drawable named after the index. A
 * click on the button stores a one-based number in mainPosition, and the DownloadFiles task relies
 * on it for the URL and the file name. The click handler, downloadBook and onPostExecute share the
 * local path AppData.appFiles + title + ".pdf". The progress dialog and the keep-screen-on flag
 * are set on click and cleared in onPostExecute.
 */
package dratania.rasoulallah.net;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class bookDetail extends AppCompatActivity {
    /**
     * Created anew for each download in the click handler and dismissed in onPostExecute, which
     * reaches it through the outer activity.
     */
    private ProgressDialog progressDialog;
    TextView title, owner, desc;
    ImageView img;
    Button showBook;
    /**
     * One-based book number: it is appended to booksUrl, and mainPosition - 1 indexes
     * AppData.Books. For example, pos 0 gives mainPosition 1, the URL booksUrl + "1.pdf" and the
     * title from Books.get(0).
     */
    int mainPosition;

    /**
     * Walks the view tree recursively: a ViewGroup recurses into each child and a leaf TextView
     * gets the asset font. The Typeface is loaded again on every recursive call, and any exception
     * is swallowed, leaving the remaining fonts unchanged.
     */
    private void overrideFonts(final Context context, final View v) {
        Typeface dubia_font = Typeface.createFromAsset(context.getAssets(), "db.ttf");
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(dubia_font);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(dubia_font);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns a new bitmap of the same size whose corners are cut with a 20 px radius. A filled
     * rounded rectangle acts as a mask, and the source bitmap is then drawn through it. The input
     * must not be null, because getWidth is called on it.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 20;
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so pixels outside the rounded rectangle stay
        // transparent in the result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the source colour only where the destination is already covered, so the
        // mask colour itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookdeatial);
        // Starts from the root view, so every text view in the window gets the font, not only
        // those inside the container.
        overrideFonts(getApplicationContext(), findViewById(R.id.customcontainer2).getRootView());
        ImageView booktitleImage = findViewById(R.id.booktitleImageInfo);
        int pos = getIntent().getIntExtra("pos", 0);
        // Builds the drawable name as "i" plus the one-based index, for example pos 2 gives i3.
        // getIdentifier returns 0 when no such drawable exists.
        int booktitleimageId = getResources().getIdentifier("dratania.rasoulallah.net:drawable/i" + (pos + 1), null, null);
        title = findViewById(R.id.booktitletxtInfo);
        title.setText((AppData.Books.get(pos)).title);
        showBook = findViewById(R.id.showBook);
        showBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int position = getIntent().getIntExtra("pos", 0);
                mainPosition = position + 1;
                // requestPermissions returns without waiting for the user's answer, so the rest of
                // this handler runs straight away.
                getPermission();
                // This path must match the one built in downloadBook and onPostExecute, so a book
                // downloaded once opens from disk without a new download.
                String path = AppData.appFiles + AppData.Books.get(mainPosition - 1).title + ".pdf";
                File fileCheck = new File(path);
                if (fileCheck.exists()) {
                    // A content URI from the provider lets the external PDF viewer read the
                    // private file through the read grant.
                    Uri uri = GenericFileProvider.getUriForFile(bookDetail.this, "dratania.rasoulallah.net.provider", fileCheck);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    // Keeps the screen on while downloading; onPostExecute clears the flag again.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progressDialog = new ProgressDialog(bookDetail.this);
                    progressDialog.show();
                    progressDialog.setMessage("جاري تحميل الكتاب");
                    // Not cancelable, so the dialog stays until onPostExecute dismisses it.
                    progressDialog.setCancelable(false);
                    // Passes exactly one URL, so noOfURLs becomes 1 in the task.
                    new DownloadFiles(bookDetail.this).execute(AppData.booksUrl + mainPosition + ".pdf");
                }
            }
        });
        owner = findViewById(R.id.booktitleownerInfo);
        owner.setText((AppData.Books.get(pos)).owner);
        // Visibility is only ever switched to VISIBLE here, so an empty owner keeps whatever
        // visibility the layout gives it.
        if (!AppData.Books.get(pos).owner.equals("")) {
            owner.setVisibility(View.VISIBLE);
        }
        desc = findViewById(R.id.bookInfo);
        desc.setText((AppData.Books.get(pos)).desc);
        Bitmap mutableBitmap = BitmapFactory.decodeResource(getResources(), booktitleimageId);
        booktitleImage.setImageBitmap(getRoundedCornerImage(mutableBitmap));
    }

    /**
     * Collects the write and read storage permissions that are not yet granted and requests them
     * together with request code 100. Nothing is requested when both are granted.
     */
    private void getPermission() {

        int writePermissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        String[] permissions = null;
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // The array is built only for a non-empty list; otherwise permissions stays null and the
        // guard below skips the request.
        if (!listPermissionsNeeded.isEmpty()) {
            permissions = new String[listPermissionsNeeded.size()];
            permissions = listPermissionsNeeded.toArray(permissions);
        }
        if (permissions != null && permissions.length > 0)
            ActivityCompat.requestPermissions(this, permissions, 100);
    }


    /**
     * Downloads each URL off the UI thread. results gets one entry per successful download, and
     * onPostExecute compares its size with noOfURLs to decide between opening the book and showing
     * an error.
     */
    public class DownloadFiles extends AsyncTask<String, Integer, List<String>> {

        private Activity context;
        int noOfURLs;
        List<String> results;

        public DownloadFiles(Activity context) {
            this.context = context;
        }

        @Override
        protected List<String> doInBackground(String... params) {
            noOfURLs = params.length;
            String returnResult = "";
            int count = 0;
            results = new ArrayList<String>();

            for (String bookUrl : params) {
                returnResult = downloadBook(bookUrl, count);
                // downloadBook returns "" on success and "-1" on failure. Only successes are
                // counted.
                if (!returnResult.equals("-1"))
                    results.add(returnResult);
                count++;
            }
            return results;
        }

        /**
         * Sets timeouts, reads the whole response body into memory and then writes it to
         * appFiles/title.pdf, creating the directory if needed. The file name comes from
         * mainPosition, not from the URL.
         */
        private String downloadBook(String s, int i) {
            try {
                URL url = new URL(s);
                URLConnection connection = url.openConnection();
                // Must be set before getContentLength() or connect() opens the connection.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(10000);
                int contentLength = connection.getContentLength();
                // File name is taken from the book title
                String filename = AppData.Books.get(mainPosition - 1).title + ".pdf";
                connection.connect();
                File file = new File(AppData.appFiles);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File outputFile = new File(AppData.appFiles + filename);
                byte[] buffer;
                try (DataInputStream stream = new DataInputStream(connection.getInputStream())) {
                    // With a known length, readFully throws EOFException when the stream ends
                    // early, so a truncated download lands in the IOException branch and returns
                    // "-1".
                    if (contentLength >= 0) {
                        buffer = new byte[contentLength];
                        stream.readFully(buffer);
                    } else {
                        // Length unknown: read until the stream ends
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = stream.read(chunk)) != -1) {
                            bytes.write(chunk, 0, read);
                        }
                        buffer = bytes.toByteArray();
                    }
                }
                // The file is opened only after the whole body has been read, so a failed read
                // never creates the file.
                try (DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile))) {
                    fos.write(buffer);
                    fos.flush();
                }

                return "";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "-1";
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the UI thread. The dialog and the screen flag are cleared before the branch, so
         * this happens on success and on failure alike.
         */
        @Override
        protected void onPostExecute(List<String> results) {
            progressDialog.dismiss();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {
                // With one URL, a success gives size 1 == noOfURLs and opens the book, while a
                // failure gives size 0 and shows the toast.
                if (results.size() == noOfURLs) {
                    // download succeeded, open the book
                    progressDialog.dismiss();
                    File file = new File(AppData.appFiles + AppData.Books.get(mainPosition - 1).title + ".pdf");
                    Uri path = GenericFileProvider.getUriForFile(bookDetail.this, "dratania.rasoulallah.net.provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "تأكد من الإتصال بالإنترنت", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "تأكد من الإتصال بالإنترنت", Toast.LENGTH_LONG).show();
            }

        }
    }

}
