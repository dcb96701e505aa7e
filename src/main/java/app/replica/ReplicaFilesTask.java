/*
 * Runs one file replication cycle on a single background thread. enqueue submits a task to a
 * shared executor, and call reads the pending-file queue from the database, sorts it by the
 * session's priority, then downloads each incoming row and uploads each outgoing row. Downloads go
 * through a broker transport chosen by URL scheme or through plain HTTP, where receiveFileByHttp
 * blocks until handleDownloadResult records the outcome. Uploads announce the file with one
 * command, resume from the block index the server returns, and send the remaining blocks one by
 * one through sendBlock. Outcomes are stored by markFileStatus in both the row and the database,
 * and received files are broadcast to the app's own package.
 */
package app.replica;

import http.HttpClient;
import http.HttpMethod;
import http.HttpRequest;
import app.transport.Transport;
import app.checksum.ChecksumCalculator;
import app.result.TransferResult;
import http.HttpErrorResponse;
import app.config.ParcelableItem;
import app.config.ReplicaType;
import app.replicator.ReplicaTransport;
import app.replicator.WebSocketTransport;
import app.transfer.FourStringParcel;
import app.transfer.ReplicaFileRow;
import app.transfer.TransferQueue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Returns the exception that ended a cycle rather than throwing it, so the executor's Future
 * carries it as a normal result.
 */
public final class ReplicaFilesTask implements Callable<Exception>
{
    /**
     * Created lazily by the first enqueue and shared by every task: one worker thread and a queue
     * with room for one waiting task, so at most one cycle runs while one waits.
     */
    public static ExecutorService executor;
    /**
     * Supplies the context, settings, URLs, session ID and transfer channel used by every step of
     * the cycle.
     */
    public final AppDescriptor session;

    public ReplicaFilesTask(AppDescriptor appDescriptor)
    {
        session = appDescriptor;
    }

    public static void enqueue(@NonNull AppDescriptor appDescriptor)
    {
        ReplicatorLog.logInfo(" *** RPLFILE: Enqueuing replica files task");
        if (executor == null) {
            // With DiscardOldestPolicy, a submission arriving while a cycle runs and another waits
            // drops the waiting one and takes its place. For example, three enqueues during a
            // running cycle leave only the third one waiting.
            executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        // Nothing reads the returned Future, so an Exception returned by call is only visible
        // through the log.
        executor.submit(new ReplicaFilesTask(appDescriptor));
    }

    @Override
    public Exception call()
    {
        final Context context;

        try {
            context = session.getContext();

            ReplicatorLog.logInfo(" *** RPLFILE: ReplicatorIntentFiles starting cycle.");
            // The cycle is skipped only when files are not allowed on mobile data and the current
            // connection is mobile data; any other combination continues.
            if (!session.getGlobalSettings().isFilesAllowed() && ReplicationUtils.isMobileDataConnected(context)) {
                ReplicatorLog.logDebug(" *** RPLFILE: Skipped cycle because of mobile data network restriction");
                return null;
            }

            // A null queue and an empty queue are told apart only in the log message, and both end
            // the cycle.
            TransferQueue transferQueue = DatabaseFilesHelper.getFileList(context, session.getLicense());
            if (transferQueue == null) {
                ReplicatorLog.logInfo(" *** RPLFILE: List of pending files is null. Finishing cycle");

                return null;
            } else if (transferQueue.isEmpty()) {
                ReplicatorLog.logInfo(" *** RPLFILE: No files ready to be sent or received found. Finishing cycle");

                return null;
            }

            // Sorting before iteration makes higher-priority rows transfer first within this
            // cycle.
            transferQueue.sort(session.getFilesPriority());

            int toSend = transferQueue.getUploadCount();
            int toReceive = transferQueue.getDownloadCount();

            if (toSend > 0) {
                ReplicatorLog.logInfo(" *** RPLFILE: Found " + toSend + " files ready to be sent");
            } else {
                ReplicatorLog.logInfo(" *** RPLFILE: Nothing to send");
            }

            if (toReceive > 0) {
                ReplicatorLog.logInfo(" *** RPLFILE: Found " + toReceive + " files ready to be received");
            } else {
                ReplicatorLog.logInfo(" *** RPLFILE: Nothing to receive");
            }

            if (transferQueue.isEmpty()) {
                return null;
            }

            Iterator<ReplicaFileRow> iterator;
            ReplicaFileRow chunk;
            ArrayList<ParcelableItem> fileList = new ArrayList<>();
            ReplicaType replicaType;

            // Rows are handled one at a time in sorted order, and an exception escaping any row
            // ends the loop and the whole cycle through the outer catch.
            for (iterator = transferQueue.iterator(); iterator.hasNext(); ) {
                chunk = iterator.next();
                replicaType = chunk.getReplicaType();

                switch (replicaType) {
                    case In:
                        // True only when the file is on disk after the download; the row's status
                        // has already been set by markFileStatus, 201 on success.
                        boolean receiveStatus = receiveFile(chunk);
                        if (receiveStatus) {
                            fileList.add(new ParcelableItem(chunk.getFileName(), chunk.getStatus()));
                        }

                        int status = chunk.getStatus();
                        // A 404 reaches the row through handleDownloadResult, which stores the
                        // server's status code when the download reports an error. Such rows get
                        // their retry count raised.
                        if (status == 404) {
                            chunk.incrementRetryCount(session.getContext());
                        }

                        break;
                    case Out:
                        // Uploads need a usable session. When isTransferBlocked is true the row is
                        // skipped and its status is left unchanged.
                        if (isTransferBlocked()) {
                            ReplicatorLog.logError(" *** RPLFILE ERROR: Logon error");
                        } else {
                            sendFile(chunk);
                        }

                        break;
                    default:
                        break;
                }
            }

            // The broadcast goes out only when at least one download succeeded in this cycle.
            if (fileList.isEmpty()) {
                return null;
            }

            Intent intent = new Intent("com.pelvera.replicator.replicafilesok");
            String packageName = context.getPackageName();

            // setPackage limits delivery to receivers inside this same app package.
            intent.setPackage(packageName);
            intent.putExtra("sourcePackageName", packageName);
            intent.putParcelableArrayListExtra("resultData", fileList);
            // The database extra is the first eight characters of the license. A license shorter
            // than eight characters throws here, and call returns that exception.
            intent.putExtra("database", session.getLicense().substring(0, 8));
            intent.putExtra("appname", session.getAppName());
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            ReplicatorLog.logException(" *** RPLFILE ERROR:", ex);
            return ex;
        } finally {
            ReplicatorLog.logInfo(" *** RPLFILE: Cycle finished");
        }

        return null;
    }

    public final boolean receiveFile(@NonNull ReplicaFileRow replicaFileRow)
    {
        // Without broker configuration (null, or an empty second value) the file is downloaded
        // over HTTP. Otherwise a transport is picked by URL scheme: http/https uses
        // ReplicaTransport and ws/wss uses WebSocketTransport.
        String url = session.getDownloadUrl();
        FourStringParcel brokerConfig = session.getRemoteConfig();

        if (brokerConfig == null || TextUtils.isEmpty(brokerConfig.getSecond())) {
            return receiveFileByHttp(replicaFileRow, session.getDownloadUrl());
        } else {
            Transport transport = null;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                transport = ReplicaTransport.getInstance();
            } else if (url.startsWith("ws://") || url.startsWith("wss://")) {
                transport = WebSocketTransport.getInstance();
            }

            // Any other scheme returns false without changing the row's status; the prefix match
            // is case-sensitive.
            if (transport == null) {
                return false;
            }

            // Transports come from getInstance, so the current session's settings are applied
            // before each download.
            transport.setSettings(session);

            boolean result;
            File file = replicaFileRow.getFile();

            result = transport.downloadFile(file);

            String path = file.getAbsolutePath();
            // A failed transport download is marked 202. A reported success with no file on disk
            // returns false and leaves the status as it was.
            if (!result) {
                markFileStatus(replicaFileRow, path, 202);
                ReplicatorLog.logError(" *** RPLFILE: Error downloading broker file " + path + ", result == false");

                return false;
            } else if (!file.exists()) {
                ReplicatorLog.logError(" *** RPLFILE: Error downloading broker file " + path + ", result was OK but file doesn't exist");

                return false;
            }

            ReplicatorLog.logInfo(" *** RPLFILE: Broker file " + path + " downloaded OK and marked with status 201");

            markFileStatus(replicaFileRow, path, 201);

            return true;
        }
    }

    public final boolean receiveFileByHttp(@NonNull ReplicaFileRow replicaFileRow, @NonNull String downloadUrl)
    {
        // A null file or an empty URL returns false before any network call.
        File file = replicaFileRow.getFile();
        if (file == null) {
            return false;
        } else if (TextUtils.isEmpty(downloadUrl)) {
            return false;
        }

        try {
            ReplicatorLog.logInfo(" *** RPLFILE: Receiving file " + file.getName() + " by HTTP protocol");

            // An existing file is deleted so the download starts from nothing; a directory at the
            // path, or a delete that fails, returns false.
            if (file.exists()) {
                if (file.isDirectory()) {
                    ReplicatorLog.logError(" *** RPLFILE ERROR: Path " + file.getAbsolutePath() + " already exists and it is a directory");
                    return false;
                }

                if (!file.delete()) {
                    ReplicatorLog.logError(" *** RPLFILE ERROR: File " + file.getAbsolutePath() + " already exists but cannot be deleted");
                    return false;
                }
            }

            // The target is the download URL with the file's name appended; see buildFileUri.
            Uri sourceUri = buildFileUri(downloadUrl, file);
            String path = file.getAbsolutePath();

            HttpRequest request = new HttpRequest.HttpRequestBuilder()
                    .method(HttpMethod.Get)
                    .uri(sourceUri)
                    .build();

            final HttpClient client = HttpClient.getInstance();
            final AtomicBoolean completed = new AtomicBoolean(false);

            // get() waits on the future returned by download. The callback hands completed to
            // handleDownloadResult, which sets it in its finally block so the loop below can end.
            client.download(request, file, (error, response, downloadedFile) -> handleDownloadResult(completed, replicaFileRow, path, error, response, downloadedFile)).get();

            // Wait until the download callback has handled the result
            while(!completed.get()) {
                // Polls every 250 ms until the callback has recorded the status.
                Thread.sleep(250L);
            }

            // Success is judged by the file being on disk. For a non-2xx response without an
            // error, handleDownloadResult deletes the file, so that case returns false.
            return file.exists();
        } catch (Exception ex) {
            ReplicatorLog.logException(" *** RPLFILE ERROR:", ex);
            // On any exception the partial file is removed, so the next attempt starts clean.
            if (file.exists()) {
                if (!file.delete()) {
                    ReplicatorLog.logError("Error, could not delete file " + file.getAbsolutePath());
                }
            }
        }

        return false;
    }

    @NonNull
    public final File resolveFilePath(@NonNull File file)
    {
        if (!file.exists() || !file.isFile()) {
            String fileName = file.getName();

            File filesDir = session.getFilesDir();
            File filePath = new File(filesDir, fileName);
            if (filePath.exists() && filePath.isFile()) {
                ReplicatorLog.logInfo(" *** RPLFILE: File path has changed, we will update the database and continue.\nOld path: " + file.getAbsolutePath() + "\nNew path: " + filePath.getAbsolutePath());
                DatabaseFilesHelper.renameFileInQueue(session.getContext(), file, filePath);

                return filePath;
            }

            File extDir = session.getExternalFilesDir();
            filePath = new File(extDir, fileName);
            if (filePath.exists() && filePath.isFile()) {
                ReplicatorLog.logInfo(" *** RPLFILE: File exists on external storage instead of internal sandbox, we will update the database and continue.\nOld path: " + file.getAbsolutePath() + "\nNew path: " + filePath.getAbsolutePath());
                DatabaseFilesHelper.renameFileInQueue(session.getContext(), file, filePath);

                return filePath;
            }
        }

        return file;
    }

    @NonNull
    public final String currentTimestamp()
    {
        Date date = Calendar.getInstance().getTime();
        // Uses the device's default locale and time zone, so the text sent in the "ts" field
        // depends on device settings.
        return DateFormat.getDateTimeInstance().format(date);
    }

    @NonNull
    public static Uri buildFileUri(@NonNull String downloadUrl, @NonNull File file)
    {
        String source = downloadUrl.trim();
        String lower = source.toLowerCase(Locale.US);
        StringBuilder urlBuilder;

        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            urlBuilder = new StringBuilder("http://");
            urlBuilder.append(source);
        } else {
            urlBuilder = new StringBuilder(source);
        }

        if (!lower.endsWith("/")) {
            urlBuilder.append("/");
        }

        urlBuilder.append(file.getName());

        return Uri.parse(urlBuilder.toString());
    }

    public final boolean isTransferBlocked()
    {
        // A transfer is allowed only when a session ID exists and either keep-session is set or
        // hasMore is true; every other combination blocks it. For example, hasMore true with no
        // session ID is blocked.
        if (session.hasSessionId() && session.isKeepSession() || session.hasMore()) {
            return !session.hasSessionId();
        }

        return true;
    }

    public void markFileStatus(@NonNull ReplicaFileRow replicaFileRow, @NonNull String fileName, int status)
    {
        // The row's status is set before the database call, so callers see the new status even
        // when persisting fails. That failure is logged and not rethrown.
        replicaFileRow.setStatus(status);

        Context context = session.getContext();
        try {
            DatabaseFilesHelper.markFileWithStatus(context, fileName, status);
        } catch (Exception ex) {
            ex.printStackTrace();
            ReplicatorLog.logException(" *** RPLFILE ERROR:", ex);
        }
    }

    public final void handleDownloadResult(@NonNull AtomicBoolean completed, @NonNull ReplicaFileRow replicaFileRow, @NonNull String sourcePath, Exception error, HttpErrorResponse response, @NonNull File downloadedFile)
    {
        // Download callback. With an error, a null response or a 201 is stored as 202, and any
        // other server code is stored as is; call treats a stored 404 as a retry. Without an
        // error, a non-2xx response is stored as 202 and the downloaded file is deleted. Anything
        // else, including a null response, is stored as 201.
        try {
            if (error != null) {
                ReplicatorLog.logThrowable(error);

                if (response == null) {
                    markFileStatus(replicaFileRow, sourcePath, 202);
                    ReplicatorLog.logError(" *** RPLFILE: Error downloading file " + sourcePath + ", empty response. Marking file with default status code 202");
                } else if (response.getStatusCode() == 201) {
                    markFileStatus(replicaFileRow, sourcePath, 202);
                    ReplicatorLog.logError(" *** RPLFILE: Error downloading file " + sourcePath + ", no status code returned by remote server. Marking file with default status code 202");
                } else {
                    int statusCode = response.getStatusCode();

                    markFileStatus(replicaFileRow, sourcePath, statusCode);
                    ReplicatorLog.logError(" *** RPLFILE: Error downloading file " + sourcePath + ", server returned status code " + statusCode);
                }
            } else {
                if (response != null) {
                    int statusCode = response.getStatusCode();
                    if (statusCode < 200 || statusCode >= 300) {
                        markFileStatus(replicaFileRow, sourcePath, 202);
                        ReplicatorLog.logError(" *** RPLFILE: Error downloading file " + sourcePath  + ", server returned status code " + statusCode + ". Marking file with default status code 202");

                        Utils.deleteFileQuiet(downloadedFile);

                        return;
                    }
                }

                markFileStatus(replicaFileRow, sourcePath, 201);
                ReplicatorLog.logInfo(" *** RPLFILE: File " + sourcePath + " downloaded OK and marked with status 201");
            }
        } finally {
            // Set in finally so the wait loop in receiveFileByHttp ends even if marking the status
            // or logging throws.
            completed.set(true);
        }
    }

    /**
     * Returns the server's result code, where 0 means the block was accepted. It returns 20 when
     * isTransferBlocked and 17 when there is no response or any exception occurs. sendFile stores
     * any nonzero value as the file's status.
     */
    public final int sendBlock(String appName, byte[] block, String id, String totalBlocks, String blockSize, String blockNumber)
    {
        try {
            if (isTransferBlocked()) {
                return 20;
            }

            TransferResult command;
            byte[] buffer;

            byte[] sid = session.getSessionId();
            String timestamp;
            int result;

            if (session.getLogLevel() > 4) {
                // The session ID itself is never written, even at the most verbose log level.
                ReplicatorLog.logDebug(" *** RPLFILE Current session ID: <hidden> App name: " + appName);
            }

            timestamp = currentTimestamp();
            // A checksum of this block's bytes goes with each block, so every block can be checked
            // on its own.
            String blockCrc = String.valueOf(ChecksumCalculator.calculate(block));
            // Command 16 carries one block. It follows the command 15 announcement in sendFile,
            // which supplies the id passed in here.
            command = new TransferResult(16);
            command.setSessionKey(sid);
            command.addField("id", id);
            command.addField("ts", timestamp);
            command.addField("blocks", totalBlocks);
            command.addField("blocksize", blockSize);
            command.addField("block", blockNumber);
            command.addField("crc", blockCrc);
            command.addBytes("data", block);

            if (session.getLogLevel() >= 4) {
                ReplicatorLog.logDebug(" *** RPLFILE Preparing RPLC_BTS command.\nID: " + id + "\nTS: " +
                        timestamp + "\nBlocks: " + totalBlocks + "\nBlock size: " + blockSize +
                        "\nBlock: " + blockNumber + "\nCRC: " + blockCrc + "\nData (size only): " + block.length);
            }

            buffer = command.buildPacket(session);
            if (session.getLogLevel() >= 4) {
                ReplicatorLog.logDebug(" *** RPLFILE Sending RPLC_BTS command.");
            }

            command = session.transfer(buffer);

            if (command == null) {
                return 17;
            }

            result = command.getResultCode();

            if (session.getLogLevel() >= 4) {
                ReplicatorLog.logDebug(" *** RPLFILE RPLC_BTS command sent, response code: " + result);
            }

            return result;
        } catch (Exception ex) {
            ReplicatorLog.logException(" *** RPLFILE ERROR:", ex);
        }

        return 17;
    }

    /**
     * Stores the total block count and block size for the file. Failures are printed and ignored,
     * so the upload continues.
     */
    public final void saveBlocksData(String fileName, int blocks, int blockSize)
    {
        try {
            Context context = session.getContext();
            DatabaseFilesHelper.setBlocksData(context, fileName, blocks, blockSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * number is the count of blocks the server has accepted, which is also the zero-based index of
     * the next block. Failures are printed and ignored.
     */
    public final void saveBlocksTransferred(File file, int number)
    {
        try {
            Context context = session.getContext();
            DatabaseFilesHelper.setBlocksTransferred(context, file, number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works in two steps. Command 15 announces the name, block size, block count and timestamp,
     * and the reply gives "lb", the block index to resume from, and "id". The file is then
     * streamed from that block through sendBlock. Returns early without changing status when the
     * file is missing or empty, when no reply arrives, or when the announcement's result is
     * nonzero.
     */
    public final void sendFile(@NonNull ReplicaFileRow replicaFileRow)
    {
        int retorno;
        String appname;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        TransferResult command;
        byte[] sendBuffer;

        File file;
        appname = session.getAppName();
        file = replicaFileRow.getFile();

        try {
            if (session.getLogLevel() > 0) {
                ReplicatorLog.logInfo(" *** RPLFILE: Start sending file: " + file.getName());
            }

            // Exceptions while checking the path are only logged, and the upload carries on with
            // the file as it stands.
            file = resolveFilePath(file);
            if (!file.exists()) {
                ReplicatorLog.logError(" *** RPLFILE ERROR: File does not exist: " + file.getAbsolutePath());
                return;
            } else if (!file.isFile()) {
                ReplicatorLog.logError(" *** RPLFILE ERROR: Something weird happened, the specified path exists but it is not a file: "  + file.getAbsolutePath());
                return;
            }
        } catch (Exception ex) {
            ReplicatorLog.logException(" *** RPLFILE ERROR:", ex);
        }

        try {
            // The packet size comes from the session settings and is used as the length of every
            // full block.
            int blockSize = ReplicationUtils.getPacketSize(session);
            long file_size;
            long bufferSize;
            int blocks, lastBlock;
            String id;

            file_size = file.length();
            ReplicatorLog.logInfo(" *** RPLFILE: Total file size: " + file_size);

            if (file_size == 0) {
                ReplicatorLog.logInfo(" *** RPLFILE ERROR, total file size is 0. Is the file open by another process? Skipping and retrying in next replica cycle");

                return;
            }

            bufferSize = blockSize;
            // blocks is the ceiling of size over block size. For example, 10000 bytes with
            // 4096-byte blocks gives 2 full blocks plus a 1808-byte remainder, so 3 blocks.
            blocks = (int) (file_size / blockSize);
            if (file_size % bufferSize > 0)
                blocks += 1;

            ReplicatorLog.logInfo(" *** RPLFILE: Number of blocks: " + blocks);

            if (blocks == 0) {
                ReplicatorLog.logInfo(" *** RPLFILE ERROR, number of blocks is 0. Is the file open by another process? Skipping and retrying in next replica cycle");

                return;
            }

            command = new TransferResult(15);
            command.addField("file", file.getName());
            command.addField("blocksize", String.valueOf(blockSize));
            if (session.getLogLevel() > 0) {
                ReplicatorLog.logInfo(" *** RPLFILE: Package size: " + blockSize);
            }

            command.addField("blocks", String.valueOf(blocks));
            command.addField("ts", currentTimestamp());
            command.addField("cpx", "0");
            command.setSessionKey(session.getSessionId());

            if (session.getLogLevel() > 4) {
                ReplicatorLog.logDebug(" *** RPLFILE SEND: Current SID: <hidden> App name: " + appname);
            }

            if (session.getLogLevel() > 0) {
                ReplicatorLog.logInfo(" *** RPLFILE: Preparing data buffer");
            }

            sendBuffer = command.buildPacket(session);
            command = session.transfer(sendBuffer);
            if (command == null) {
                ReplicatorLog.logError(" *** RPLFILE: RplCommand is null");
            }

            if (command == null) {
                ReplicatorLog.logError(" *** RPLFILE ERROR: Communication error");
                return;
            }

            if ((retorno = command.getResultCode()) != 0) {
                ReplicatorLog.logError(" *** RPLFILE ERROR: " + command.getMessage());
                return;
            }

            // Block layout is saved only after the server has accepted the announcement.
            saveBlocksData(file.getAbsolutePath(), blocks, blockSize);
            String str;
            str = command.getField("lb");
            // parseInt throws when "lb" is absent or not numeric. The outer catch logs that, and
            // the file's status stays unchanged.
            lastBlock = Integer.parseInt(str);

            id = command.getField("id");
            // bufferSize is a long, so the offset is computed in long arithmetic. For example,
            // lastBlock 2 with 4096-byte blocks skips 8192 bytes. skip may skip fewer bytes, and
            // the actual count is only logged.
            long fileIndex = bufferSize * lastBlock;

            byte[] data;
            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                long skipLen = bis.skip(fileIndex);
                ReplicatorLog.logInfo(" *** RPLFILE: Skipped " + skipLen + " bytes on InputStream");
                while (true) {
                    // Each pass gets a fresh array. A read that returns fewer bytes is copied into
                    // a trimmed array, so exactly bytesRead bytes are sent and reported as that
                    // block's size.
                    data = new byte[blockSize];
                    int bytesRead = bis.read(data);
                    if (bytesRead == -1) {
                        break;
                    }

                    if (bytesRead < blockSize) {
                        byte[] data2 = new byte[bytesRead];
                        System.arraycopy(data, 0, data2, 0, bytesRead);
                        data = data2;
                    }

                    // lastBlock is the zero-based index of the block being sent, and the total
                    // block count is repeated with every block.
                    retorno = sendBlock(appname, data, id, String.valueOf(blocks), String.valueOf(bytesRead), String.valueOf(lastBlock));
                    if (retorno != 0) {
                        ReplicatorLog.logError(" *** RPLFILE: Error sending file. Reason code: " + retorno);
                        break;
                    }

                    if (session.getLogLevel() > 0) {
                        ReplicatorLog.logInfo(" *** RPLFILE: Block transferred -> " + (lastBlock + 1));
                    }

                    // Counted and saved only after the server accepts the block, so the saved
                    // value is always the next block to send.
                    lastBlock++;
                    saveBlocksTransferred(file, lastBlock);
                }
            } finally {
                // Streams are closed whether the loop ends at end of file, on an error code or by
                // an exception.
                Utils.closeAll(bis, fis);
            }

            // retorno is 0 only when the announcement and every block sent succeeded; this
            // includes the case where nothing was left to send after the skip. Otherwise the
            // failing block's code, such as 17 or 20, becomes the file's status.
            if (retorno == 0) {
                markFileStatus(replicaFileRow, file.getAbsolutePath(), 201);
                if (session.getLogLevel() > 0) {
                    ReplicatorLog.logInfo(" *** RPLFILE: File sent -> " + file.getName());
                }
            } else {
                markFileStatus(replicaFileRow, file.getAbsolutePath(), retorno);
                ReplicatorLog.logError(" *** RPLFILE ERROR: File marked with status code -> " + retorno);
            }
        } catch (Exception ex) {
            ReplicatorLog.logException(" *** RPLFILE ERROR:", ex);
        }
    }
}
