/*
 * Appends timestamped text entries to a single log file and can read the whole file back or delete
 * it. A static initializer picks the storage root, creates the log folder and names the file after
 * the day the class is loaded. Every later write, read and delete uses that one path. The public
 * methods are synchronized on the class, so their file operations do not interleave.
 */
package com.valdalia.client.util;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.util.Calendar;

public class FileLog {
    /**
     * Full path of the log file once the static initializer finishes. It is fixed for the life of
     * the process, so writes made after midnight still go to the file named for the load day.
     */
    private static String logPath;
    private final static String SEP = ":";
    /**
     * Platform line separator as bytes. Each entry starts with it, so the file begins with an
     * empty line.
     */
    private final static byte[] LINE = System.getProperty("line.separator").getBytes();
    private final static byte[] TAB = "\t".getBytes();

    static {
        // Logs go to external storage when it is mounted, otherwise to the download cache
        // directory, in a "valdalia/log" subfolder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            logPath = Environment.getDownloadCacheDirectory().getAbsolutePath();
        }
        logPath += File.separator + "valdalia";
        logPath +=File.separator+"log";

        File file = new File(logPath);

        boolean status = false;
        if (!file.exists())
            status = file.mkdirs();
        Log.v("FileLog","Create log directory:"+status);

        // The file name is getDate's digits followed by .txt, with no separators between year,
        // month and day.
        logPath += File.separator+getDate()+".txt";
        
        file = new File(logPath);
        boolean s = file.exists();
        if(!s){
        	// A failure here is only printed; writeLog creates the file again on its next call if
        	// it is still missing.
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    public static synchronized void writeLog(String log){
    	RandomAccessFile logFile = null;
    	
    	File file = new File(logPath);
        
        // Recreates the folder and file if they were removed after class load, for example by
        // deleteRecord.
        if (!file.exists()){
        	file.getParentFile().mkdirs();
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        try{
            logFile = new RandomAccessFile(file, "rw");
            // Seeking to the current length makes each write an append. An entry is: line
            // separator, H:M:S time, tab, message, tab. The text is encoded with the platform
            // default charset.
            logFile.seek(file.length());
            logFile.write(LINE);
            logFile.write(getTime().getBytes());
            logFile.write(TAB);
            logFile.write(log.getBytes());
            logFile.write(TAB);
            logFile.close();
            // Nulling after close tells the finally block not to close the file a second time.
            logFile = null;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            try{
                if(null != logFile)
                    logFile.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static synchronized String readLog(){
        File file = new File(logPath);
        String log = null;
        RandomAccessFile readFile = null;
        ByteArrayOutputStream baos=null;

        try {
            readFile = new RandomAccessFile(file, "r");
            byte[] b = new byte[512];
            baos = new ByteArrayOutputStream();
            int length = -1;
            // Copies the file in 512-byte chunks until read returns -1, then decodes the bytes
            // with the default charset. On any failure, such as a missing file, log stays null and
            // null is returned.
            while (-1 != (length = readFile.read(b))){
            	baos.write(b, 0, length);
            }
            readFile.close();
            readFile = null;
            log = new String(baos.toByteArray());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
           if(null != readFile){
               try {
                   readFile.close();
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
           if(null != baos){
               try {
                   baos.close();
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }

           Log.v("FileLog","finish readRecord");
        }
    	
        return log;
    }

    public static synchronized boolean deleteRecord(){
        Log.v("FileLog","delete readRecord");
        File file = new File(logPath);
        // The delete result is only logged, and the method returns true in every case. The next
        // writeLog recreates the file.
        boolean flag = file.delete();
        Log.v("FileLog","delete readRecord:"+flag);
        return true;
    }

    private static String getDate(){
        StringBuffer bf = new StringBuffer();
        Calendar c = Calendar.getInstance();

        Date date = new Date(System.currentTimeMillis());
        c.setTime(date);

        bf.append(c.get(Calendar.YEAR));
        // Calendar months start at 0, so 1 is added.
        bf.append(c.get(Calendar.MONTH)+1);
        bf.append(c.get(Calendar.DAY_OF_MONTH));

        return bf.toString();
    }

    private static String getTime(){
        StringBuffer bf = new StringBuffer();
        Calendar c = Calendar.getInstance();

        Date date = new Date(System.currentTimeMillis());
        c.setTime(date);

        // Fields are not zero-padded: 9 h 5 min 7 s gives "9:5:7".
        bf.append(c.get(Calendar.HOUR_OF_DAY)).append(SEP);
        bf.append(c.get(Calendar.MINUTE)).append(SEP);
        bf.append(c.get(Calendar.SECOND));

        return bf.toString();
    }
}
