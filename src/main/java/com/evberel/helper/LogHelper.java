/*
 * Builds a log file by dumping logcat into the file and then rewriting it with only the lines
 * containing "Significant", the tag used by the SIGNificantLog calls in this code. saveToLogFile
 * returns the file on success and null when creating, dumping, reading or writing fails; a null
 * argument is returned unchanged. deleteLogFile removes the same internal log file and only prints
 * errors.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;

import com.evberel.handler.FileHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Helper Functions to Delete or Save the App's log file
 *
 */
public class LogHelper
{
    /**
     * %1$s receives the target path; -d dumps the buffer and exits, -v time adds timestamps, and
     * *:D keeps debug level and above for all tags.
     */
    private static final String LOGCAT_COMMAND_FORMAT = "logcat -v time -f %1$s -d *:D";

    @SuppressLint("DefaultLocale")
	public static File generateLogFile()
    {
        File file = AbsoluteFile.getAbsoluteInternalAppDirPath2LogFile();
        return saveToLogFile(file);
    }

    public static File saveToLogFile(File file)
    {
        // check if file is valid, create if does not yet exist
        if (file == null)
        {
            return file;
        }

        try
        {
            if (!file.exists())
            {
                file.createNewFile();
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
            return null;
        }
        
        try
        {
        	if (!file.exists())
        	{
            	file.createNewFile();
        	}
        	
            String format = String.format(LOGCAT_COMMAND_FORMAT, file.getAbsolutePath());
            // waitFor blocks until logcat finishes so the file is complete before it is read back.
            Runtime.getRuntime().exec(format).waitFor();

            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            StringBuilder builder = new StringBuilder();
            try
            {
            while ((line = reader.readLine()) != null)
            {
            	if(line.contains("Significant"))
            	{
	                builder.append(line);
	                builder.append(System.getProperty("line.separator"));
            	}
            }
            }
            finally
            {
                reader.close();
            }
            
            // Overwrites the full dump with the filtered lines; if nothing matched, the file ends
            // up empty.
            FileHandler.writeFile(file, builder.toString().getBytes());
        }
        catch (Exception e)
        {
            SIGNificantLog.e("saving log to file failed with exception:", e);
            return null;
        }
        
        return file;
    }
    
    public static void deleteLogFile(){
    	File file = AbsoluteFile.getAbsoluteInternalAppDirPath2LogFile();
    	
    	try {
			if(file.exists()){
	        	file.delete();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
