/*
 * Copies the device's logcat output into a text file on an IntentService worker thread, then
 * uploads that file. startService clears the shared stop flag and starts the service. onCreate
 * prepares the log directory, and onHandleIntent runs createLogCollector, which writes logcat
 * lines to the file until stopService sets stop or the stream ends. The collector then destroys
 * the logcat process, waits, and passes the file to uploadLog, which sends it with an hourly
 * mqtt-clientid header.
 */
package com.calsalio.clife.open.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.calsalio.clife.open.AppInfo;
import com.calsalio.clife.open.http.core.HttpApi;
import com.calsalio.xml.protocol.utils.Logc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Response;

public class LogcatIntentService extends IntentService {
    public LogcatIntentService(String name) {
        super(name);
    }
    public LogcatIntentService() {
        super("LogcatIntentService");
    }

    private SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmsss");
    private String currentLogFileName;
    private Process process;
    /**
     * Static and volatile, so a stopService call made on another thread is seen by the collector
     * loop.
     */
    public static volatile boolean stop = false;
    private OutputStreamWriter writer;
    private String model = Build.MODEL;

    /**
     * 启动后台服务开始收集日志
     */
    public static void startService(final Context applicationContext) {
        if (applicationContext == null)
            return;
        stop = false;
        Logc.e("启动日志上传...");
        Intent intent = new Intent(applicationContext, LogcatIntentService.class);
        applicationContext.startService( intent );
    }

    /**
     * Only raises the flag; the IntentService finishes once the collector loop sees it and the
     * upload returns.
     */
    public static void stopService(Context applicationContext) {
        if (applicationContext == null)
            return;
        stop = true;
        Logc.e("stopService...");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDir();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logc.e("onDestroy...");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, so the blocking logcat read stays off the
        // main thread.
        if(intent != null)
            createLogCollector();

    }

    private void initDir(){

        // getExternalFilesDir can return null when storage is unavailable. Below FROYO,
        // logDirPath stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (getExternalFilesDir("mq/log")  != null) {
                logDirPath = getExternalFilesDir( "mq/log" ).getAbsolutePath() + File.separator;
            } else {
                logDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + getPackageName() + "/mq/log";
            }
        }
        createLogDir();

    }

    /**
     * Does nothing when external storage is not mounted, and a failed mkdirs returns silently;
     * opening the log file later then throws, and the collector catches that.
     */
    private void createLogDir(){
        if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED )) {
            File file = new File( logDirPath );
            if (!file.isDirectory()) {
                boolean mkOk = file.mkdirs();
                if (!mkOk)
                    return;
            }
        }
    }
    private String logDirPath;
    /**
     * 获取日志文件的路径
     *
     * @return 返回日志文件的存放地址
     */
    public String getLogPath() {
        createLogDir();

        // 生成新的日志文件的名字
        String logFileName = sdf.format( new Date() ) + "_" + model.trim()+ ".txt"; // log日志名，使用时间命名

        // currentLogFileName keeps the name from the latest call, and createLogCollector uses
        // it to locate the file. The name changes from second to second.
        currentLogFileName = logFileName;
        Log.d( "SmartLogService", "Log stored in SDcard, the path is:" + logDirPath + File.separator + logFileName );
        return logDirPath + File.separator + logFileName;
    }


    /**
     * 创建日志收集器，并将收集到的系统日志写入到指定的文本中。
     */
    public void createLogCollector() {

        // 生成新的日志文件的名字
        String logFileName = sdf.format( new Date() ) + "_" + model.trim()+ ".txt"; // log日志名，使用时间命名

        BufferedReader bufferedReader = null;
        OutputStreamWriter osw = null;
        try {
            String logPath = getLogPath();
            String cmd =  "logcat -v time";
            Logc.i("+===*******************日志路径：" + logPath);
            // logcat -v time puts a time on each line and keeps running, so readLine blocks until
            // a new line arrives.
            process = Runtime.getRuntime().exec( cmd );
            // 得到系统日志输出流
            bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            String line = null;

            // getLogPath runs again here, so currentLogFileName and the opened file both come from
            // this second call.
            FileOutputStream fos = new FileOutputStream( getLogPath() );
            osw = new OutputStreamWriter( fos, "UTF-8" );  //指定以UTF-8格式写入文件

            // readLine runs before stop is checked, so once stop is set the loop ends at the next
            // line, and that line is not written.
            while ((line = bufferedReader.readLine()) != null && !stop) {

                // 使用UTF-8来写入系统log日志
                if (line != null) {
                    osw.write( line + "\r\n" );
                }
            }

            osw.close();
        } catch (Exception ex) {
            Log.e( "SmartLogService", "CollectorThread == >" + ex.getMessage(), ex );
            recordLogServiceLog( "CollectorThread == >" + ex.getMessage() );
        } finally {
            // logcat runs until it is ended, so it is ended here with its reader and the file.
            if (process != null)
                process.destroy();
            try {
                if (osw != null)
                    osw.close();
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logc.e("+===*************>>>>>>结束");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logc.e("+===******************over****createLogCollector");

        // currentLogFileName names the file written above.
        String path = logDirPath + File.separator + currentLogFileName;
        File file = new File(path);
        int count = 0;
        // Polls every 100 ms while the file exists and gives up once count passes 50, about 5.1
        // seconds.
        while (file.exists()){

            try {
                Thread.sleep(100);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(count > 50)
                break;
        }
        long fileSize = file.length();
        Logc.d("===file size" + (float)fileSize/1024 +"kb,path:" + path);
        uploadLog(file, logFileName);

    }



    /**
     * Writes nothing while writer is null.
     */
    private void recordLogServiceLog(String msg) {
        if (writer != null) {
            try {
                Date time = new Date();
                writer.write( myLogSdf.format( time ) + " : " + msg );
                writer.write( "\n" );
                writer.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.e( "SmartLogService", ex.getMessage(), ex );
            }
        }
    }

    /**
     * Adds the mqtt-clientid header to each request made through the HttpApi that is given this
     * interceptor.
     */
    Interceptor header = new Interceptor(  ) {
        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.proceed( chain.request().newBuilder().addHeader( "mqtt-clientid", getClientId() ).build() );
        }
    };

    private String getClientId(){
        // The yyyy.MM.dd#HH pattern makes the client id change once an hour.
        SimpleDateFormat sdfdir = new SimpleDateFormat( "yyyy.MM.dd#HH" );
        String dateDir = sdfdir.format( new Date() );
        return dateDir;
    }
    /**
     * The response code is logged; an IOException is logged and not rethrown, so onHandleIntent
     * still returns.
     */
    private void uploadLog(File file, String fileName){
        HttpApi httpApi = new HttpApi();
        httpApi.setHeader(header);
        try {
            Logc.i("uploadLog:" + httpApi.uploadFile(AppInfo.host, AppInfo.getLogUploadPath(), fileName, file).code());
        } catch (IOException e) {
            Logc.e("uploadLog failed:" + e.getMessage());
        }
    }
}
