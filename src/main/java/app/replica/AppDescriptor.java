package app.replica;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.result.TransferResult;
import app.replicator.FallbackTransport;
import app.replicator.ReplicaTransport;
import app.replicator.WebSocketTransport;
import app.transfer.FourStringParcel;
import app.transfer.TransferKind;
import app.transport.Transport;
import app.util.IniFile;

import replicaerror.ReplicaDisabledException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Settings of one installed app as the replicator sees it, read from the license.ini of its
 * app_<name> directory, with the replication session and the transport that reaches the server.
 * Keys: License, HostName, HostName2.. (or ServerADDR), Port, TimeOut, Interval (seconds),
 * LogLevel, ConnString, Charset, FileDownloadUrl, PacketSize, BatchSize, MaxCacheOps,
 * FilesPriority, SupportBatch, SupportBES, KeepSession, BatterySave, ReplicaSync, SendWarning,
 * LogRequests, SkipFileReplicaOnFailure, DisableReplicaFilesIn, DisableReplicaFilesOut,
 * DisableReplicaOk and RemoteMapped, RemoteMappedFiles, RemoteKey, RemoteDestination for the
 * JSON relay. The batch codec reads the charset of the app's SQL text from here.
 */
public final class AppDescriptor {
    public static final Map<String, AppDescriptor> registry = Collections.synchronizedMap(new LinkedHashMap<>());

    public final Context context;
    public final String appName;
    public final Charset charset;
    public File appDir;
    public IniFile ini;
    public long licenseModified;
    public LicenseInfo globalSettings;
    public byte[] sessionId = new byte[16];
    public int pendingCount;
    public Set<String> operIds;

    public AppDescriptor(Context context, String appName, Charset charset) {
        this.context = context;
        this.appName = appName;
        this.charset = charset;
    }

    public AppDescriptor(Context context, File appDir, IniFile ini) {
        this(context, appNameOf(appDir), Charset.forName(ini.getStringOrDefault("Charset", "UTF-8")));
        this.appDir = appDir;
        this.ini = ini;
        this.licenseModified = new File(appDir, "license.ini").lastModified();
        this.globalSettings = new LicenseInfo(appDir.getAbsolutePath());
        this.globalSettings.loadRestrictions();
    }

    public static String appNameOf(File appDir) {
        String name = appDir.getName();
        return name.startsWith("app_") ? name.substring(4) : name;
    }

    /**
     * Reads the license.ini of the directory and keeps the descriptor under the app name. An
     * empty license or no host means replication is off for that app.
     */
    public static AppDescriptor register(Context context, File appDir) {
        IniFile ini = new IniFile(new File(appDir, "license.ini"));
        AppDescriptor descriptor = new AppDescriptor(context, appDir, ini);
        if (TextUtils.isEmpty(descriptor.getLicense()) || descriptor.getHosts().isEmpty()) {
            throw new ReplicaDisabledException("Replica disabled for application " + descriptor.getAppName());
        }
        registry.put(descriptor.getAppName(), descriptor);
        return descriptor;
    }

    public static AppDescriptor load(Context context, String appName) {
        return registry.get(appName);
    }

    public static void discard(Context context, AppDescriptor descriptor) {
        registry.remove(descriptor.getAppName());
        descriptor.writeOperIds2();
    }

    public static void discardAll(Context context) {
        for (AppDescriptor descriptor : getAll()) {
            discard(context, descriptor);
        }
    }

    public static List<AppDescriptor> getAll() {
        synchronized (registry) {
            return new ArrayList<>(registry.values());
        }
    }

    public boolean licenseChanged(File appDir) {
        File licenseFile = new File(appDir, "license.ini");
        if (licenseFile.lastModified() != licenseModified) {
            return true;
        }
        return !TextUtils.equals(new IniFile(licenseFile).getString("License"), getLicense());
    }

    public Context getContext() {
        return context;
    }

    public String getAppName() {
        return appName;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getString(String key) {
        return ini == null ? null : ini.getString(key);
    }

    public int getInt(String key, int defaultValue) {
        return ini == null ? defaultValue : ini.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return ini == null ? defaultValue : ini.getGlobalBoolean(key, defaultValue);
    }

    public String getLicense() {
        String license = getString("License");
        return license == null ? "" : license;
    }

    public LicenseInfo getGlobalSettings() {
        return globalSettings;
    }

    public String getDbPath() {
        return new File(appDir, ini.getStringOrDefault("ConnString", "bd/gestion.db")).getAbsolutePath();
    }

    public File getFilesDir() {
        return new File(appDir, "files");
    }

    public File getExternalFilesDir() {
        return new File(context.getExternalFilesDir(null), "app_" + appName + "/files");
    }

    /**
     * ServerADDR, else HostName, HostName2, HostName3... in order.
     */
    public List<String> getHosts() {
        List<String> hosts = new ArrayList<>();
        String address = getString("ServerADDR");
        if (!TextUtils.isEmpty(address)) {
            hosts.add(address.trim());
        }
        String host = getString("HostName");
        for (int i = 2; !TextUtils.isEmpty(host) || i == 2; i++) {
            if (!TextUtils.isEmpty(host) && !hosts.contains(host.trim())) {
                hosts.add(host.trim());
            }
            host = getString("HostName" + i);
        }
        return hosts;
    }

    public int getPort() {
        return getInt("Port", 0);
    }

    /**
     * Seconds.
     */
    public int getTimeout() {
        return getInt("TimeOut", 30);
    }

    /**
     * Milliseconds between two cycles.
     */
    public int getInterval() {
        return getInt("Interval", 300) * 1000;
    }

    public int getLogLevel() {
        return getInt("LogLevel", 0);
    }

    public synchronized int getPendingCount() {
        return pendingCount;
    }

    public synchronized void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public String getDownloadUrl() {
        String url = getString("FileDownloadUrl");
        return url == null ? "" : url;
    }

    public Uri getDownloadUri() {
        String url = getDownloadUrl();
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    public int getDownloadPacketSize() {
        return getInt("PacketSize", 65536);
    }

    public int getBatchSize() {
        return getInt("BatchSize", 100);
    }

    public int getMaxCacheOps() {
        return getInt("MaxCacheOps", 1000);
    }

    public TransferKind getFilesPriority() {
        return TransferKind.fromString(getString("FilesPriority"));
    }

    public boolean isSupportBatch() {
        return getBoolean("SupportBatch", true);
    }

    public boolean isSupportBes() {
        return getBoolean("SupportBES", false);
    }

    public boolean isKeepSession() {
        return getBoolean("KeepSession", false);
    }

    public boolean isBatterySave() {
        return getBoolean("BatterySave", false);
    }

    public boolean isReplicaSync() {
        return getBoolean("ReplicaSync", false);
    }

    public boolean isSendWarning() {
        return getBoolean("SendWarning", false);
    }

    public boolean isLogRequests() {
        return getBoolean("LogRequests", false);
    }

    public boolean isSkipFileReplicaOnFailure() {
        return getBoolean("SkipFileReplicaOnFailure", false);
    }

    /**
     * Blocks the queueing of incoming files.
     */
    public boolean isDisableReplicaOk() {
        return getBoolean("DisableReplicaFilesIn", false);
    }

    public boolean isDisableReplicaFilesOut() {
        return getBoolean("DisableReplicaFilesOut", false);
    }

    /**
     * No replica-ok broadcast for the tables changed by received operations.
     */
    public boolean isReplicaOkDisabled() {
        return getBoolean("DisableReplicaOk", false);
    }

    /**
     * First: mapped URL for commands, second: mapped URL for files, third: tkey, fourth:
     * destination URL. Null when no relay is set.
     */
    public FourStringParcel getRemoteConfig() {
        String mapped = getString("RemoteMapped");
        String mappedFiles = getString("RemoteMappedFiles");
        String key = getString("RemoteKey");
        String destination = getString("RemoteDestination");
        if (TextUtils.isEmpty(mapped) && TextUtils.isEmpty(mappedFiles) && TextUtils.isEmpty(key) && TextUtils.isEmpty(destination)) {
            return null;
        }
        return new FourStringParcel(mapped, mappedFiles, key, destination);
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public boolean hasSessionId() {
        for (byte b : sessionId) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    public synchronized void reset() {
        sessionId = new byte[sessionId.length];
        pendingCount = 0;
    }

    /**
     * Logon: command 1 with the licence; the server answers the session key in "sid".
     */
    public boolean hasMore() {
        TransferResult request = new TransferResult(1);
        request.addField("lic", getLicense());
        request.addField("app", getAppName());
        request.addField("ts", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()));
        TransferResult response = transfer(request.buildPacket(this));
        if (response == null) {
            ReplicatorLog.logError(" *** RPL: Logon failed, no response.");
            return false;
        }
        if (response.getResultCode() != 0) {
            ReplicatorLog.logErrorWithCode(" *** RPL: Logon failed. " + response.getMessage(), response);
            return false;
        }
        byte[] sid = response.getBytes("sid");
        if (sid == null || sid.length == 0) {
            ReplicatorLog.logError(" *** RPL: Logon failed, no session key.");
            return false;
        }
        sessionId = sid.clone();
        return hasSessionId();
    }

    /**
     * ws:// and wss:// hosts use the WebSocket relay, http(s) hosts with a relay set use the JSON
     * relay, anything else goes over TCP (which falls back to HTTP for http(s) entries).
     */
    public Transport selectTransport() {
        List<String> hosts = getHosts();
        String host = hosts.isEmpty() ? "" : hosts.get(0);
        if (host.startsWith("ws://") || host.startsWith("wss://")) {
            return WebSocketTransport.getInstance();
        }
        if ((host.startsWith("http://") || host.startsWith("https://")) && getRemoteConfig() != null) {
            return ReplicaTransport.getInstance();
        }
        return FallbackTransport.getInstance();
    }

    public synchronized TransferResult transfer(byte[] data) {
        Transport transport = selectTransport();
        transport.setSettings(this);
        return transport.send(data);
    }

    public File getOperIdsFile() {
        return new File(context.getFilesDir(), "replica_operids_" + appName + ".txt");
    }

    /**
     * Operation ids already applied, in arrival order, read back from the file of the last run.
     */
    public synchronized Set<String> getOperIds() {
        if (operIds == null) {
            operIds = Collections.synchronizedSet(new LinkedHashSet<>());
            File file = getOperIdsFile();
            if (file.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.isEmpty()) {
                            operIds.add(line);
                        }
                    }
                } catch (IOException e) {
                    ReplicatorLog.logThrowable(e);
                }
            }
        }
        return operIds;
    }

    public synchronized void writeOperIds2() {
        if (operIds == null) {
            return;
        }
        try (Writer writer = new FileWriter(getOperIdsFile(), StandardCharsets.UTF_8)) {
            synchronized (operIds) {
                for (String operId : operIds) {
                    writer.write(operId);
                    writer.write('\n');
                }
            }
        } catch (IOException e) {
            ReplicatorLog.logThrowable(e);
        }
    }
}
