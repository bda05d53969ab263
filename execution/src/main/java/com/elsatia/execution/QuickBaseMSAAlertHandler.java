package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AlertHandler that writes a pipe delimited line to a sync log text file for severe alerts ("Master").
 * Fields of a line:
 * ID - |Master Invoice Number - | qb_id - |MessageType|Document Controle Number | Error message/Trace ID - |number of update badlines - |number of insert badlines - |number of update success - |number of insert success - |total orders ||x||last modified date MM-dd-yyyy hh:mm aa||
 *
 */
public class QuickBaseMSAAlertHandler extends BaseAlertHandler
{
    private static final Logger logger = Logger.getLogger("com.elsatia.execution");

    private static final String DATE_PATTERN = "MM-dd-yyyy hh:mm aa";
    private static final String CAUSED_BY = " -- Caused by: ";

    /*Values for QuickBase Module */
    private static final String DELIMITER_TEXT = "|";
    private static final String VALUE_BLANK = "";
    private static final String VALUE_MASTER = "Master";
    private static final String VALUE_ONE = "1";
    private static final String VALUE_ZERO = "0";


    private final AccountConfig _accountConfig;
    /**
     * Resolved lazily when the first alert arrives.
     */
    private File _logFile = null;

    public QuickBaseMSAAlertHandler(AccountConfig accountConfig)
    {
        _accountConfig = accountConfig;
    }

    @Override
    public boolean doesTestModeAlerts()
    {
        return true;
    }

    /**
     * Will write a pipe delimited string to a synclog.txt file under {accountDirectory}\Sync Log directory
     * @param alertRecord the alert to write
     */
    @Override
    public void sendAlert(final AlertRecord alertRecord) {
        // Runs once per handler, on the first alert of any severity. A failure to create the
        // directory is only logged, so the later write fails and is logged too.
        if(_logFile == null) {
            initFile(); //Resolves the synclog file and ensures its directory exists.
        }

        // Alerts at any other level are dropped silently.
        if(alertRecord.getSeverity().equals(Level.SEVERE)) { //Only severe alerts are written.
            try {
                FileWriter fos = null;
                //write string of info in pipe delimited format to Sync Log
                try{
                    // Append mode, so each alert adds one line to the file.
                    fos = new FileWriter(_logFile, true);
                    fos.write(buildMSAAlert(alertRecord));


                    fos.flush();
                    fos.close();

                    } finally {
                        IOUtil.closeQuietly(fos);
                    }
            } catch (Exception e) {
                // Write and format errors are logged at FINE and never reach the caller.
                logger.log(Level.FINE, "Errors occurred building MSA alert for alert message: " + alertRecord.getMessage(), e);
            }
        }
    }

    /**
     * Resolves the synclog.txt file under {accountDirectory}/Sync Log and ensures its directory exists
     */
    private void initFile()
    {
        _logFile = FileUtil.makePath(_accountConfig.getAccountDirectory(), "Sync Log", "synclog.txt");
        try {
            FileUtil.ensureParentDir(_logFile);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Errors occurred making sync log file directory for logfile: " + _logFile.getAbsolutePath());
        }
    }


    /**
     * Creates a String of info based on the alertRecord in pipe delimited format.  This is the needed format to import into the QuickBase Sync Log Table.
     * |Master Invoice Number - | qb_id - |MessageType|Document Controle Number | Error message/Trace ID - |number of update badlines - |number of insert badlines - |number of update success - |number of insert success - |total orders ||x||last modified date MM-dd-yyyy hh:mm aa||
     * @param alertRecord the alert to format
     * @return the formatted line, terminated by a line separator
     */
    private String buildMSAAlert(final AlertRecord alertRecord) {
        final StringBuilder sb = new StringBuilder();

        // A new formatter on every call, since SimpleDateFormat is not thread-safe.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        //VALUES NOT NEEDED
        sb.append(alertRecord.getExecutionId()); // | ID -
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_BLANK);// | Master Invoice Number - (Blank)
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_MASTER); //| qb_id - MASTER
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_BLANK); //| MessageType (BLANK)
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_BLANK);// | Document Control Number (Blank);
        sb.append(DELIMITER_TEXT);

        //Attach cause and caused by exceptions
        sb.append(alertRecord.getMessage());

        // The chain starts at the error's cause. A message "A" whose cause is B, which has cause
        // C, gives "A -- Caused by: B -- Caused by: C". A null error adds no cause.
        Throwable currentThrowable = alertRecord.getError() == null ? null : alertRecord.getError().getCause();
        while(currentThrowable != null) {
            sb.append(CAUSED_BY + currentThrowable.getMessage());
            currentThrowable = currentThrowable.getCause();
        }
        sb.append(DELIMITER_TEXT);

        //VALUES ADDED TO BE 0
        sb.append(VALUE_ZERO); // | number of update badlines - 0
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_ZERO); // | number of insert badlines - 0
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_ZERO); //| number of update success - 0
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_ZERO); //| number of insert success - 0
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_ONE); // | total orders ||x| - 1
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_ZERO); // | x - 0 ||
        sb.append(DELIMITER_TEXT);
        sb.append(dateFormat.format(alertRecord.getTimestamp())); //| last modified date MM-dd-yyyy hh:mm aa
        sb.append(DELIMITER_TEXT);
        sb.append(VALUE_BLANK); //| Document error blob (BLANK)
        // Fourteen fields with thirteen delimiters, e.g. "e1||Master|||A|0|0|0|0|1|0|<date>|"
        // followed by the line separator.
        sb.append(StringUtil.LINE_SEPARATOR);

        return sb.toString();
    }

}
