/*
 * Keeps the info and error calls on the Android log, and appends logToFile messages as timestamped
 * lines to a file on external storage. A shared Logger is created on first file use and starts its
 * own handler thread. Each call is stamped on the caller's thread and posted to that thread, which
 * appends it to the file. The first queued message is a size check that deletes a file already at
 * 1 MB or more. Both Logger-creating paths lock the class, so only one Logger and thread exist.
 */
package com.baidu.platformsdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils
{
    public static final String LOG_TAG = "BaiduPlatformSDK";

    private static Logger logger	= null;

    /**
     * Holding the class lock makes creating and initialising the Logger happen once, and init runs
     * before any log call needs the handler.
     */
    private static synchronized void writeLog(String tag, String logString)
    {
        if (logger == null)
        {
            logger	= new Logger();
            logger.init();
        }

        logger.log(tag, logString);
    }

    /**
     * This and logDebug and logVerbose discard their input. Only logToFile reaches the file.
     */
    public static void logWithClass(Class<?> cls, String str)
    {
    }

    public static void logDebug(String tag, String str)
    {
    }

    public static void log(String tag, String str)
    {
        // String.valueOf turns a null message into the text "null" before it reaches the Android
        // log.
        android.util.Log.i(tag, String.valueOf(str));
    }

    public static void error(String tag, String str)
    {
        android.util.Log.e(tag, String.valueOf(str));
    }

    public static void logToFile(String tag, String str)
    {
        writeLog(tag, str);
    }

    public static void logVerbose(String tag, String str)
    {
    }

    /**
     * Uses the same lazy creation as writeLog, so clearing can start the handler thread even if
     * nothing was logged yet.
     */
    public static synchronized void clearLogFile()
    {
        if (logger == null)
        {
            logger	= new Logger();
            logger.init();
        }

        // The delete runs on the calling thread, not through the handler, so writes queued before
        // this call can still append afterward and recreate the file.
        logger.deleteLogFile();
    }

    private static class Logger
    {
        /**
         * Used only by the size check queued in init, so the limit applies once per Logger, not
         * before each write.
         */
        private static final long	MAX_LOG_BYTES	= 1024 * 1024;				// 1M
        private static final String LOG_DIR_NAME	= "com.baidu.plaformsdk";
        private static final String LOG_FILE_NAME	= "log.txt";		// 文件名

        private static final int    MSG_WRITE       = 0;
        private static final int    MSG_CLEAR       = 1;

        private HandlerThread handlerThread;
        private Handler	handler;
        private SimpleDateFormat dateFormat		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        private static class Item
        {
            public long millis;
            public String tag;
            public String message;
        }

        public synchronized void init()
        {
			handlerThread = new HandlerThread("BDPlatformSDK Thread");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg)
                {
                	super.handleMessage(msg);

                	// Thread.interrupted also clears the flag, so only the message being handled
                	// when the flag is seen is dropped.
                	if (Thread.interrupted())
                	{
                		return;
                	}

                	if (!ExternalStorageUtils.isAvailable())
                	{
                		return;
                	}

                	if (msg.what == MSG_WRITE)
                	{
                		Item item = (Item)msg.obj;
                		// dateFormat is only used here on the handler thread, so its not being
                		// thread-safe is not exercised.
                		writeToFile(formatLine(dateFormat, item.millis, item.tag, item.message));
                	}
                	else if (msg.what == MSG_CLEAR)
                	{
                		clearLogIfTooLarge();
                	}
                }
            };

            // This is the first message queued on the new looper, so the size check runs before
            // any write posted by log.
            Message msgClear = handler.obtainMessage();
            msgClear.what		= MSG_CLEAR;
            handler.sendMessage(msgClear);
        }

        public synchronized void log(String tag, String logMsg)
        {
        	// Checked on the caller's thread and again in handleMessage, because storage may
        	// change while the message waits.
        	if (!ExternalStorageUtils.isAvailable())
        	{
        		return;
        	}

        	Message msg	= handler.obtainMessage();
            msg.what	= MSG_WRITE;

            Item item   = new Item();
            // The timestamp is taken when log is called, not when the line is written, so queue
            // delay does not shift it.
            item.millis = System.currentTimeMillis();
            item.tag    = tag;
            item.message= logMsg;

            msg.obj		= item;
            handler.sendMessage(msg);
        }

        private static String getLogDir()
        {
        	return ExternalStorageUtils.getExternalStoragePath() + File.separator + LOG_DIR_NAME;
        }

        private static boolean clearLogIfTooLarge()
        {
        	File	dir	= new File(getLogDir());
        	if (!dir.exists())
        	{
        		return false;
        	}

        	File	file	= new File(dir, LOG_FILE_NAME);
        	if (!file.exists())
        	{
        		return false;
        	}

        	long length	= file.length();
        	// A file of 1,048,575 bytes is kept; one of 1,048,576 bytes or more is deleted.
        	if (length < MAX_LOG_BYTES)
        	{
        		return false;
        	}

        	return file.delete();
        }

        public boolean deleteLogFile()
        {
        	try
        	{
	        	File	dir	= new File(getLogDir());
	        	if (!dir.exists())
	        	{
	        		return false;
	        	}

	        	File	file	= new File(dir, LOG_FILE_NAME);
	        	if (!file.exists())
	        	{
	        		return false;
	        	}

	        	return file.delete();
        	}
        	catch (Exception e)
        	{
    			return false;
    		}
        }

        private void writeToFile(String content)
        {
        	File	dir	= new File(getLogDir());
        	if (!dir.exists())
        	{
            	dir.mkdirs();
        	}

        	BufferedOutputStream out = null;
            try {
                // The second argument opens the file in append mode; the file is opened and closed
                // again for every line.
                out = new BufferedOutputStream(new FileOutputStream(new File(dir, LOG_FILE_NAME), true));

                out.write(content.getBytes("utf-8"));
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
            	try
            	{
            		if (out != null)
            		{
            			out.close();
            		}
				}
            	catch (IOException e)
            	{
					e.printStackTrace();
				}
            }
        }

        /**
         * Produces the timestamp, a tab, the tag, a tab, the message and a newline, e.g.
         * "<time>\tTag\thello\n".
         */
        private static String formatLine(SimpleDateFormat dateFormat, long millis, String tag, String message) {
            return dateFormat.format(new Date(millis))
                    + "\t" + tag + "\t" + message + "\n";
        }
    }
}
