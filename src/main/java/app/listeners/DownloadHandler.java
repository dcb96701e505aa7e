/*
 * Routes downloads started in a web view by MIME type and URL scheme. PDFs are fetched on a new
 * thread with the page's cookies, saved to a local file named from the Content-Disposition header,
 * then opened in a viewer app through a FileProvider URI. blob: URLs cannot be fetched natively,
 * so a script is loaded into the inner web view that reads the blob as a base64 data URL and
 * passes it to a JavaScript bridge; saveBase64File turns such a data URL into a file and opens it.
 * Every other download is handed to an external app by URL.
 */
package app.listeners;

import app.ui.HtmlWebView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import androidx.core.content.FileProvider;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.core.AppContext;

public final class DownloadHandler
    implements DownloadListener {

    /**
     * Maps a MIME type to the extension used for saved blobs; only JPEG, PNG and PDF are known,
     * and null, empty or any other type gives "unknown", e.g. "text/plain" gives "unknown".
     */
    public static String mimeToExtension(String sMime) {

        if(TextUtils.isEmpty(sMime))
            return "unknown";

        switch(sMime) {
            case "image/jpeg": {

                return "jpg";
            }

            case "image/png": {

                return "png";
            }

            case "application/pdf": {

                return "pdf";
            }
        }

        return "unknown";
    }

    /**
     * Returns "" for a null URI or a URI without a scheme, so callers can compare with equals
     * without a null check.
     */
    public static String schemeOf(Uri uri) {
        if(uri == null) return "";
        String s = uri.getScheme();
        return (s == null) ? "" : s;
    }

    /**
     * Builds a javascript: URL that, when loaded, fetches the blob with XMLHttpRequest, turns a
     * 200 response into a base64 data URL with FileReader and hands it to xone.onDataBlobReceived.
     * Backslashes are doubled before quotes are escaped; in the reverse order a'b would become
     * a\\'b and end the string early, instead of a\'b.
     */
    public static String buildBlobFetchScript(String sUrl) {
        // Escape the URL so it cannot break out of the JavaScript string literal
        String sSafeUrl = (sUrl == null) ? null : sUrl.replace("\\", "\\\\").replace("'", "\\'");
        return "javascript: var xhr = new XMLHttpRequest();" +
            "xhr.open('GET', '" + sSafeUrl + "', true);" +
            "xhr.responseType = 'blob';" +
            "xhr.onload = function(e) {" +
            "    if (this.status == 200) {" +
            "        var blobPdf = this.response;" +
            "        var reader = new FileReader();" +
            "        reader.readAsDataURL(blobPdf);" +
            "        reader.onloadend = function() {" +
            "            base64data = reader.result;" +
            "            xone.onDataBlobReceived(base64data);" +
            "        }" +
            "    }" +
            "};" +
            "xhr.send();";
    }

    /**
     * downloadPdf does blocking network and file I/O, so it runs on a new thread; nothing is
     * returned and failures surface through webView.reportError.
     */
    public final void downloadPdfAsync(final Uri uri) {
        new Thread(() -> runDownload(uri)).start();
    }

    public final void downloadPdf(Uri uri) {
        HttpURLConnection httpConnection = null;
        InputStream in = null;
        FileOutputStream fileOutput = null;
        File outputFile = null;
        final Context context = getContext();

        Thread.currentThread().setName("PDFDownloadThread");

        try {
            String sURL = uri.toString();
            URL url = new URL(sURL);

            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoInput(true);

            // Sends the web view's cookies for this URL so the server sees the same session as the
            // page that started the download.
            String cookie = CookieManager.getInstance().getCookie(sURL);
            httpConnection.addRequestProperty("Cookie", cookie);

            httpConnection.connect();

            String fileName = getFileNameFromHeaders(httpConnection);

            AppContext app = (AppContext)context.getApplicationContext();
            // The file goes in a files/ subfolder of the path returned by app.getLanguage(), under
            // a name already stripped of any directory part.
            outputFile = new File(app.getLanguage(), "files/" + fileName);
            fileOutput = new FileOutputStream(outputFile);

            in = httpConnection.getInputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;

            // read returns -1 at end of stream, which ends the copy; each write covers only the
            // bytesRead bytes actually filled.
            while((bytesRead = in.read(buffer)) > 0) {

                fileOutput.write(buffer, 0, bytesRead);
            }

        }catch(Exception e) {
            e.printStackTrace();
            // On any failure the partial file is deleted and outputFile cleared, which also skips
            // the viewer step below.
            if(outputFile != null) {
                outputFile.delete();
                outputFile = null;
            }
            webView.reportError(e);

        }finally{
            Utils.closeAll(fileOutput, in);
            Utils.disconnectQuietly(httpConnection);
        }

        if(outputFile != null) {
            try {

                // Shares the file through the FileProvider whose authority is the package name
                // plus ".provider", with a read grant so the viewer can open it; the type is
                // always application/pdf.
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", outputFile);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                viewIntent.setDataAndType(fileUri, "application/pdf");
                context.startActivity(viewIntent);

            }catch(ActivityNotFoundException anfe) {

                Utils.showToastResource(context, StringIds.noPdfViewerError);

            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the text between the first and second '=' of the first Content-Disposition header and
     * drops double quotes and ']'. For attachment; filename="report.pdf" this gives report.pdf.
     */
    public static String getFileNameFromHeaders(HttpURLConnection conn) {

        List<String> headerList = conn.getHeaderFields().get("Content-Disposition");

        String filename = "";

        if (headerList != null && !headerList.isEmpty()) {

            String sContent = headerList.get(0);

            if (!TextUtils.isEmpty(sContent) && sContent.contains("=")) {
                String sProcessStr = sContent.split("=")[1];
                filename = sProcessStr.replaceAll("\"", "").replaceAll("]", "");
            }
        }

        // Keeps only the last path element, so ../x/a.pdf becomes a.pdf; "." and ".." are rejected
        // because they name directories.
        filename = new File(filename).getName();
        if (".".equals(filename) || "..".equals(filename))
            filename = "";

        // With no usable name, an upper-case random UUID plus .pdf is used.
        if (TextUtils.isEmpty(filename))
            filename = (UUID.randomUUID().toString().toUpperCase(Locale.US) + ".pdf");

        return filename;
    }

    public final XOneWebView webView;

    public final Context getContext() {
        return webView.getContext();
    }

    public DownloadHandler(XOneWebView _webView) {
        super();
        webView = _webView;
    }

    public final void runDownload(Uri uri) {
        downloadPdf(uri);
    }

    /**
     * With a MIME type the intent carries data and type; without one only the data is set and the
     * system resolves the type. The read grant lets the target open content URIs; if no app
     * matches, a toast is shown.
     */
    public final void openWithViewer(Uri uri, String sMime) {
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (!TextUtils.isEmpty(sMime))
            intent.setDataAndType(uri, sMime);
        else
            intent.setData(uri);

        try {
            getContext().startActivity(intent);

        }catch(ActivityNotFoundException anfe) {
            Utils.showToastResource(getContext(), StringIds.noViewerAppError);
        }
    }

    /**
     * Expects a data URL data:<mime>;base64,<data>, the format FileReader produces. For
     * data:image/png;base64,iVBO the split on ';' gives image/png and iVBO; the bytes go to a file
     * with a random ten-letter name. Any failure, such as no ';', goes to webView.reportError.
     */
    public void saveBase64File(String blobData) {
        try {
            AppContext app = webView.getApp();
            String[] splitBlob = blobData.split(";");
            String mimeType = splitBlob[0].replaceFirst("data:", "");
            String base64Data = splitBlob[1].replaceFirst("base64,", "");
            String fileName = (Utils.randomLetters(10) + "." + mimeToExtension(mimeType));
            byte[] bytes = Base64.decode(base64Data, android.util.Base64.DEFAULT);
            File file = new File(app.getLanguage(), "files/" + fileName);
            FileOutputStream fOutput = new FileOutputStream(file, false);

            try {
                fOutput.write(bytes);
                fOutput.flush();
            }finally {

                Utils.closeQuietly(fOutput);
            }

            Uri uri = Utils.getFileUri((Context) app, file);
            openWithViewer(uri, mimeType);

        }catch(Exception e) {
            webView.reportError(e);
        }
    }

    /**
     * A null MIME type becomes "" because a switch on a null String throws. PDFs go to the
     * background downloader, blob: URLs are read inside the page when an inner web view exists,
     * and anything else opens externally without a type.
     */
    @Override
    public void onDownloadStart(String sURL,
        String userAgent,
        String contentDisposition,
        String mimetype,
        long contentLength) {

        if(TextUtils.isEmpty(sURL)) return;

        try {
            if(mimetype == null)
                mimetype = "";

            Uri uri = Uri.parse(sURL);

            switch(mimetype) {
                case "application/pdf": {
                    downloadPdfAsync(uri);
                    break;
                }

                default: {
                    String scheme = schemeOf(uri);
                    if("blob".equals(scheme)) {
                        HtmlWebView holder = webView.getInnerWebView();
                        if(holder != null) {
                            holder.loadUrl(buildBlobFetchScript(sURL));
                        }

                    } else {
                        openWithViewer(uri, null);
                    }
                }
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
