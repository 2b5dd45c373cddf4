/*
 * Appends timestamped trace entries to Weila-Trace.txt in a Weila folder on external storage,
 * either a plain message or an exception. Each call rebuilds the path, creates the folder and file
 * if needed, opens the file in append mode, writes and closes it, so entries accumulate across
 * calls. I/O errors are printed, not thrown.
 */
package com.valdeto;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class WeilaTrace {
	
	/**
	 * Set to true, so both methods write; false turns them into no-ops.
	 */
	static final boolean ACTIVATION_TRACE = true;
	
	public static void write(String log) {
    	if(ACTIVATION_TRACE)
    	{
	    	String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Weila" + File.separator;
	    	try{
	    		File f = new File(path,"Weila-Trace.txt");
	    		f.getParentFile().mkdirs();
	    		if(!f.exists() && !f.isDirectory())
		    	{
		    		f.createNewFile();
		    	}
		    	// Stamps use day/month/year and 24-hour time in the device's default time zone.
		    	DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		    	// This inner catch takes any exception from the write, while the outer one covers
		    	// only I/O errors from creating the file.
		    	try {
		    		FileOutputStream fileout=new FileOutputStream(path + "Weila-Trace.txt",true);
		    		OutputStreamWriter outputWriter=new OutputStreamWriter(fileout);
		    		outputWriter.write(df.format(System.currentTimeMillis())+ " " + log + System.lineSeparator()); 
		    		outputWriter.close();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
	public static void write(Exception myE) {
    	if(ACTIVATION_TRACE)
    	{
	    	String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Weila" + File.separator;
	    	try{
	    		File f = new File(path+"Weila-Trace.txt");
	    		f.getParentFile().mkdirs();
	    		if(!f.exists() && !f.isDirectory())
		    	{
		    		f.createNewFile();
		    	}
		    	DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    		FileOutputStream fileout=new FileOutputStream(path + "Weila-Trace.txt",true);
	    		OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
	    		// The exception is written as two appends, each with its own timestamp: its
	    		// message first, then the full stack trace captured through the StringWriter.
	    		outputWriter.write(df.format(System.currentTimeMillis())+ " Exception: " + myE.getMessage() + System.lineSeparator()); 
	    		outputWriter.close();
	    		StringWriter sw = new StringWriter();
	    		PrintWriter pw = new PrintWriter(sw);
	    		myE.printStackTrace(pw);
	    		FileOutputStream fileoutE = new FileOutputStream(path + "Weila-Trace.txt",true);
	    		OutputStreamWriter outputWriterE = new OutputStreamWriter(fileoutE);
	    		outputWriterE.write(df.format(System.currentTimeMillis())+ " Exception: " + sw.toString() + System.lineSeparator()); 
	    		outputWriterE.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
}
