package com.garvelor.moneyrace2.library;


import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Custom crash report handler that save a report file and then call the default exception handler.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Handler installed before this one, captured at construction so the crash still reaches it
     * afterwards.
     */
    private Thread.UncaughtExceptionHandler defaultHandler; 
    private String reportDirectory;
    private String appVersion;
    /**
     * Constructor.
     * @param directory Report directory; reports are only saved when it is not null.
     * @param version The app version.
     * @param email Unused.
     */
    public CrashReportHandler(String directory, String version, String email) {
    	reportDirectory = directory;
    	appVersion = version;
        // If no default handler existed, this is null and uncaughtException fails with a
        // NullPointerException after saving.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); 
    }

    /**
     * Save a report file.
     * @param stacktrace The stack trace to save.
     * @param fileName File name for the report.
     */
    private void saveReport(String stacktrace,String fileName){
    	// The report goes through AppUtils with a null Context; reportDirectory is not part of the
    	// path.
    	AppUtils.saveToFile(fileName, stacktrace, null);
    }
    @Override
    public void uncaughtException(Thread thread, Throwable exception) { 
    	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        String timestamp = fmt.format(new Date());
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // Name built from a per-second timestamp, e.g. "2014-03-01-12.30.05.stacktrace"; two
        // crashes in the same second produce the same name.
        String filename = timestamp + ".stacktrace";

        // A null directory only disables saving; the default handler is still called.
        if (reportDirectory != null) {
            saveReport(stacktrace, filename);
        }
        //Let the default behaviour to execute too
        defaultHandler.uncaughtException(thread, exception); 
    } 
}
