package com.torvibex.toolx.network.container;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.TrackedFileReader;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Collection;
import java.util.TreeMap;

/**
 * This class will divide a log file into many individual logfiles in order to be able to examine each part seperately.
 **/
public final class LogFileAnalyser {

/**
 * Split a log file by thread and by request.
 *
 * @param fileName a <code>String</code> value
 * @exception Exception if an error occurs
 */
	private static void splitLogByThread(String fileName) throws Exception {
		// The extension is dropped to form the base name, so fileName must contain a '.', or
		// substring throws. For example, "server.log" gives "server", and thread files become
		// "server_thread_<id>.log".
		String baseName = fileName.substring(0,fileName.lastIndexOf("."));
		//Read the file and every time a first thread is found create a new logfile or request logfile
		TreeMap<String, BufferedWriter> writers = new TreeMap<String, BufferedWriter>();
		TreeMap<String, BufferedWriter> writers2 = new TreeMap<String, BufferedWriter>();
		String line;
		BufferedReader rd = new BufferedReader(new TrackedFileReader(fileName),65536);
		try {
		while( (line = rd.readLine()) != null) {
			String line2 = line;
			String threadID = null;
			// The thread ID is the text between ":<" and ">: [". Lines without both markers, in
			// that order, are skipped and written to no output file.
			int i = line.indexOf(":<");
			if (i < 0) continue;
			int j = line2.indexOf(">: [");
			if (j < 0) continue;
			if (j < i) continue;
			threadID =  line2.substring(i+2, j);
			BufferedWriter wr;
			wr = writers.get(threadID);
			if (wr == null) {
				wr = new BufferedWriter(new TrackedFileWriter(baseName+"_thread_"+threadID+".log"));
				writers.put(threadID, wr);
			}
			wr.write(line);
			wr.newLine();			
			// A "Processing request" line closes this thread's open request file and opens a new
			// one named after the last word of the line. The line itself is written into the new
			// file.
			i = line.indexOf("] : Processing request ");
			if (i > 0) {
				String reqID =  line.substring(line.lastIndexOf(" ")+1);
				BufferedWriter wrOld;
				wrOld = writers2.get(threadID);
				if(wrOld != null) wrOld.close();
				// Request file names use the thread ID only up to its first '.'.
				int i2=threadID.indexOf(".");
				writers2.put(threadID, new BufferedWriter(new TrackedFileWriter(baseName+"_request_"+(i2<0?threadID:threadID.substring(0,i2))+"."+reqID+".log")));
			}
			BufferedWriter wr2;
			wr2 = writers2.get(threadID);
			if(wr2 != null) {
				wr2.write(line);
				wr2.newLine();
			}
			// A "Processed" line is written to the request file before that file is closed. Later
			// lines of the thread go only to the thread file until the next request starts.
			i = line.indexOf("] : Processed ");
			if (i > 0) {
				String reqID = line.substring(line.indexOf("] : Processed ")+14);
				int k = reqID.indexOf(" ");
				if (k >= 0) reqID = reqID.substring(0,k);
				BufferedWriter wrOld;
				wrOld = writers2.get(threadID);
				if(wrOld != null) wrOld.close();
				writers2.remove(threadID);
			}
		}
		} finally {
		rd.close();
		// Thread files stay open until the whole input is read. Request files still open at the
		// end are closed here.
		for(BufferedWriter w : writers.values()){
			w.close();
		}
		for(BufferedWriter w : writers2.values()){
			w.close();
		}
		}
	}
/**
 * The main method
 * @param args the command line arguments
 */
	public static void main(String[] args) {
		try {
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			String fileName = arguments.getValue("file","");
			splitLogByThread(fileName);
			Start.exit(0);
		} catch(Exception e) {
			Message.printError("LogFileAnalyser",e,
				"Error while analysing the log file");
			Start.exit(1);
		}
	}
}
