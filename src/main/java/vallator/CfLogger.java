/*
 * Configures XLog to write log lines into a private app directory, and forwards each line over a
 * method channel to Flutter. Files roll over above 1 MiB, are named by package and timestamp, and
 * are removed after seven days. init must run once before logging: it sets the shared static
 * context and directory, purges expired files, reopens the newest remaining file and installs the
 * printer. upload posts every file in that directory on its own thread with up to five retries.
 * Outcomes are counted under the logger's lock until all files are done, then a result toast is
 * shown, and a volatile flag blocks overlapping uploads.
 */
package vallator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.formatter.border.BorderFormatter;
import com.elvishew.xlog.formatter.message.json.DefaultJsonFormatter;
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter;
import com.elvishew.xlog.formatter.thread.DefaultThreadFormatter;
import com.elvishew.xlog.internal.Platform;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.BackupStrategy2;
import com.elvishew.xlog.printer.file.clean.CleanStrategy;
import com.elvishew.xlog.printer.file.naming.FileNameGenerator;
import com.elvishew.xlog.printer.file.writer.Writer;

import config.ConfigStore;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CfLogger {
    private static volatile CfLogger instance;

    /**
     * Guards init, and is set only after XLog has been initialised.
     */
    private static Boolean initialized = false;

    public static void init(Context context) {
        if (initialized) return;
        appContext = context;
        // getDir creates the directory when it is absent; the path is kept for both the printer
        // and upload.
        logDir = context.getDir("xlog", Context.MODE_PRIVATE).getPath();
        final LogConfiguration config = new LogConfiguration.Builder()
                .tag("CFBaseLog")
                .borderFormatter(new BorderFormatter() {
                    @Override
                    public String format(String[] tag) {
                        return "";
                    }
                })
                .jsonFormatter(new DefaultJsonFormatter())
                .throwableFormatter(new DefaultThrowableFormatter())
                .threadFormatter(new DefaultThreadFormatter())
                .build();

        // Created here so it can open the newest existing file before the printer is built around
        // it.
        final Writer writer = new FileLogWriter();

        // 清理过期的日志文件
        File dir = new File(logDir);
        String[] files = dir.list();
        String lastFileName = null;
        if (files != null) {
            for (String file : files) {
                File f = new File(dir, file);
                // The age limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms past the file's last
                // modification.
                if (f.lastModified() + 7 * 24 * 60 * 60 * 1000L < System.currentTimeMillis()) {
                    // 文件超过1周
                    f.delete();
                } else if (lastFileName == null || f.lastModified() > new File(dir, lastFileName).lastModified()) {
                    // File.list() has no ordering guarantee, so the most recently modified
                    // surviving file is kept.
                    lastFileName = file;
                }
            }

            // 应用启动时，最近的未过期日志文件
            if (lastFileName != null) {
                // Opened before the printer is built, so the writer already holds this file when
                // FilePrinter receives it.
                writer.open(new File(logDir, lastFileName));
            }
        }

        // The clean strategy applies the same seven-day limit while the app runs, whereas the loop
        // above applies it only during init.
        final FilePrinter filePrinter = new FilePrinter.Builder(logDir)
                .fileNameGenerator(new FileNameFormatter())
                .backupStrategy(new SizeRollingPolicy())
                .flattener(new ClassicFlattener())
                .cleanStrategy(new MaxAgeRetention(7 * 24 * 60 * 60 * 1000L))
                .writer(writer)
                .build();

        XLog.init(config, filePrinter);
        initialized = true;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private CfLogger() {
    }

    /**
     * Default business tag for upload URLs until setDeviceInfo replaces it; deviceId stays null
     * until then and is appended to the URL as the text null.
     */
    private String biz = "app";
    private String deviceId;

    /**
     * Static because init runs before any instance exists, and the nested policy classes read
     * them.
     */
    private static Context appContext;
    private static String logDir;
    private MethodChannel methodChannel;

    public void setChannel(MethodChannel channel) {
        this.methodChannel = channel;
    }

    public void setDeviceInfo(String deviceId, String biz) {
        this.deviceId = deviceId;
        this.biz = biz;
    }

    /**
     * Posts toasts and channel calls to the main thread, since uploads finish on worker threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all upload threads, and changed only inside synchronized blocks on this logger.
     */
    private int successCount = 0;
    private int failCount = 0;
    /**
     * Set by upload; cleared by onUploadFinished when a batch completes, or by upload when the
     * directory is empty.
     */
    private volatile Boolean isUploading = false;

    private String zipName = "log.zip";
    /**
     * Only a connect timeout is set; the other timeouts keep the OkHttp defaults.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Builds a multipart form with a fixed title field and the file as raw bytes, then runs the
     * request on a new thread. A non-2xx response or an exception retries by calling uploadFile
     * again, which starts another thread; with tryCount 5 a file gets up to six attempts. Success
     * deletes the file, and each file's final outcome is counted once under the lock.
     */
    private void uploadFile(final String url, final File file, final int totalCount, final int tryCount) {
        // 准备要上传的文件
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("title", "app_log");
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
        requestBody.addFormDataPart("file", file.getName(), fileBody);
        MultipartBody body = requestBody.build();
        final Request request = new Request.Builder().url(url).post(body).build();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    response.close();
                    // isSuccessful reads only the status code, so closing the response first does
                    // not change it.
                    if (response.isSuccessful()) {
                        synchronized (CfLogger.this) {
                            // Counted under the lock every upload thread shares, so the batch
                            // total is checked without lost updates.
                            successCount++;
                            onUploadFinished(totalCount);
                        }
                        file.delete();
                    } else {
                        if (tryCount != 0) {
                            // 重试5次
                            uploadFile(url, file, totalCount, tryCount - 1);
                        } else {
                            synchronized (CfLogger.this) {
                                failCount++;
                                onUploadFinished(totalCount);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (tryCount != 0) {
                        // 重试5次
                        uploadFile(url, file, totalCount, tryCount - 1);
                    } else {
                        synchronized (CfLogger.this) {
                            failCount++;
                            onUploadFinished(totalCount);
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Called from the upload threads, each holding this logger's lock with its count. The counters
     * reset once successes plus failures reach totalCount, and only then is the toast posted.
     */
    private void onUploadFinished(int totalCount) {
        logDebug("成功数量:" + successCount + "---失败数量:" + failCount + "---总数量:" + totalCount);
        // For example, with 3 files where 2 succeed and 1 fails after its retries, 2 + 1 = 3 ≥ 3,
        // allSent is false and the failure toast is shown.
        if (failCount + successCount >= totalCount) {
            // Captured before the counters reset, because the posted runnable runs later on the
            // main thread.
            final boolean allSent = failCount == 0;
            isUploading = false;
            failCount = 0;
            successCount = 0;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, allSent ? "日志上传成功" : "日志上传失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Has an empty body, so messages passed here are discarded.
     */
    private void logDebug(String msg) {
    }

    /**
     * Returns at once if a batch is running. Otherwise each file in the log directory is sent as a
     * separate request, all sharing one totalCount, so the completion toast waits for every file.
     */
    public void upload(HashMap<String, Object> params) {
        if (isUploading) return;

        // appContext is set only by init, so this stops an upload requested before initialisation.
        if (appContext == null || mainHandler == null || client == null) {
            logDebug("还没初始化");
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, "正在上传日志...", Toast.LENGTH_SHORT).show();
            }
        });

        isUploading = true;
        // The base URL comes from ConfigStore under clog/url with a built-in default, followed by
        // the device id and biz query parameters.
        String url = ConfigStore.INSTANCE.getString("clog/url", "https://service.example") + "/clog/upload?deviceid=" + deviceId + "&biz=" + biz;

        // uid is added only when the map has that key; its value is turned into text by string
        // concatenation.
        if (params.containsKey("uid"))
            url += "&uid=" + params.get("uid");

        File dir = new File(logDir);
        String[] files = dir.list();
        String path = dir.getPath();
        if (files != null) {
            // With no files the flag is cleared and a nothing-to-upload toast is shown; the loop
            // below then runs zero times.
            if (files.length == 0) {
                isUploading = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, "暂时没有日志上传", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Every entry in the directory is sent, including the file the writer is currently
            // appending to.
            for (int i = 0; i < files.length; i++) {
                File f = new File(path, files[i]);
                logDebug("文件名:" + files[i] + "------文件大小:" + f.length());
                // 上传文件
                uploadFile(url, f, files.length, 5);
            }
        }
    }

    /**
     * Maps a numeric level onto the three log calls: below 900 is info, exactly 900 is warning and
     * anything higher is error. For example, 850 gives info and 950 gives error. A missing level
     * defaults to 900 and logs as a warning, and a present level must be an Integer for the
     * unboxing cast.
     */
    public void logWithLevel(HashMap<String, Object> params) {
        String msg = (String) params.get("msg");
        int level;
        if (params.get("level") == null) {
            level = 900;
        } else {
            level = (int) params.get("level");
        }

        if (level < LogLevel.WARNING.level) {
            // info
            info(msg);
        } else if (level == LogLevel.WARNING.level) {
            // warning
            warn(msg);
        } else {
            // error
            error(msg);
        }
    }

    public void log(String msg) {
        info(msg);
    }

    public void logTagged(String tag, String msg) {
        // Logged at info level with a bracketed tag prefix and, unlike info, not forwarded to
        // Flutter.
        XLog.i("[" + tag + "]:" + msg);
    }

    /**
     * Does nothing until setChannel has been called; the map carries the message and numeric
     * level, and invokeMethod is posted to the main thread.
     */
    private void sendToFlutter(final String msg, LogLevel level) {
        if (methodChannel == null) return;
        final HashMap<String, Object> map = new HashMap<>();
        map.put("msg", msg);
        map.put("level", level.level);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod("logLevel", map);
            }
        });
    }

    public void info(String msg) {
        XLog.i(msg);
        sendToFlutter(msg, LogLevel.INFO);
    }

    public void warn(String msg) {
        XLog.w(msg);
        sendToFlutter(msg, LogLevel.WARNING);
    }

    public void error(String msg) {
        XLog.e(msg);
        sendToFlutter(msg, LogLevel.ERROR);
    }

    public void errorWithCause(String msg, String cause) {
        XLog.e(msg, cause);
        // Flutter receives the message and cause joined into one string.
        sendToFlutter(msg + "：" + cause, LogLevel.ERROR);
    }

    /**
     * Double-checked locking; because instance is volatile, a thread that sees it non-null also
     * sees the fully constructed object.
     */
    public static CfLogger getInstance() {
        if (instance == null) {
            synchronized (CfLogger.class) {
                if (instance == null) {
                    instance = new CfLogger();
                }
            }
        }

        return instance;
    }

    /**
     * xlog 日志文件更新大小策略
     */
    static class SizeRollingPolicy implements BackupStrategy2 {

        @Override
        public int getMaxBackupIndex() {
            return 0;
        }

        @Override
        public boolean shouldBackup(File file) {
            // 日志文件大于 1M 的时候，产生一个新的日志文件
            return file.length() > 1024 * 1024;
        }

        @Override
        public String getBackupFileName(String fileName, int index) {
            // Replaces the trailing timestamp-length part of the current name with the current
            // time, so a name from FileNameFormatter keeps its package prefix. The pattern formats
            // to 19 characters, and a name no longer than that gets the package name plus the time
            // instead; index is not used.
            Long timestamp = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String nowTime = format.format(new Date(timestamp));
            if (fileName.length() - nowTime.length() <= 0) {
                return (appContext != null ? appContext.getPackageName() : "") + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
            } else {
                return fileName.substring(0, fileName.length() - nowTime.length()) + nowTime;
            }
        }
    }

    /**
     * xlog 日志文件保留策略
     */
    static class MaxAgeRetention implements CleanStrategy {

        /**
         * Maximum age in milliseconds; init passes seven days.
         */
        private long maxAgeMillis;

        public MaxAgeRetention(long maxAgeMillis) {
            this.maxAgeMillis = maxAgeMillis;
        }

        @Override
        public boolean shouldClean(File file) {
            long currentMillis = System.currentTimeMillis();
            long lastModified = file.lastModified();

            // A lastModified of 0, which File returns when the time is unavailable, never marks a
            // file for cleaning.
            if (lastModified > 0 && (currentMillis - lastModified > maxAgeMillis)) {
                return true;
            }

            return false;
        }
    }

    /**
     * xlog 日志文件名生成策略
     */
    static class FileNameFormatter implements FileNameGenerator {
        @Override
        public boolean isFileNameChangeable() {
            return false;
        }

        @Override
        public String generateFileName(int logLevel, long timestamp) {
            // The package name directly followed by the formatted time; without a context only the
            // time remains.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return (appContext != null ? appContext.getPackageName() : "") + format.format(new Date(timestamp));
        }
    }

    /**
     * xlog 日志文件写入的时候， 自定义格式
     */
    static class FileLogWriter extends Writer {
        /**
         * All three are set by open and cleared together by close.
         */
        private BufferedWriter writer;
        private String fileName;
        private File file;

        /**
         * Flushes after every line so the file holds every written line. Any exception, including
         * a null writer before open or after close, is caught and the line is dropped.
         */
        @Override
        public void appendLog(String str) {
            try {
                writer.write(str);
                writer.newLine();
                writer.flush();
            } catch (Exception e) {
                Platform.get().warn("append log failed: " + e.getMessage());
            }
        }

        @Override
        public boolean close() {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clearing all fields makes isOpened() report false until open is called again.
            writer = null;
            fileName = null;
            file = null;
            return true;
        }

        @Override
        public File getOpenedFile() {
            return file;
        }

        @Override
        public String getOpenedFileName() {
            return fileName;
        }

        @Override
        public boolean isOpened() {
            // file is never null while writer is set, because open assigns file before opening the
            // writer.
            return writer != null && file.exists();
        }

        /**
         * Opens in append mode. On any failure all state is cleared via close() and false is returned.
         * onFileCreated fires only for files this call created.
         */
        @Override
        public boolean open(File file) {
            fileName = file.getName();
            this.file = file;

            boolean isCreated = false;
            if (!file.exists()) {
                try {
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        // createNewFile below throws if the parent directory still does not exist,
                        // which leads to the catch.
                        parentFile.mkdirs();
                    }
                    file.createNewFile();
                    isCreated = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                    return false;
                }
            }

            try {
                writer = new BufferedWriter(new FileWriter(file, true));
                if (isCreated) {
                    onFileCreated(file);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                close();
                return false;
            }
        }

        /**
         * 新建日志文件后的回调
         */
        public void onFileCreated(File file) {
        }
    }
}
