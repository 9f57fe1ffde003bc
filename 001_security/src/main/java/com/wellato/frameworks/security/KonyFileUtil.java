/*
 * Small file helpers for the encryption tool: reading a file as text or bytes, writing bytes,
 * creating directories and listing files by extension. The byte readers and writers print and
 * swallow errors rather than throwing.
 */
package com.wellato.frameworks.security;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class KonyFileUtil {

	public static String getFileContentAsString(String fPath) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(fPath));
		try {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			// Lines are rejoined with "\n" whatever their original ending, and a final "\n" is
			// added even when the file had none.
			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
			return sb.toString();
		} finally {
			safeCloseStream(br);
		}
	}

	public static byte[] getFileContentAsByteArray(File fFileName){
		FileInputStream finp = null;
		try{
			finp= new FileInputStream(fFileName);
			return IOUtils.toByteArray(finp);
		}catch(Exception e){
			System.out.println("Exception reading from file.File name = "+fFileName.getPath());
			e.printStackTrace();
		}finally{
			safeCloseStream(finp);
		}
		// Reached only after a failure, so callers get null rather than an exception.
		return null;
	}
	public static byte[] getFileContentAsByteArray(String sFileName){
		return getFileContentAsByteArray(new File(sFileName));
	}
	public static void createDir(String dirPath){
		File file= new File(dirPath);
		file.mkdirs();
	}
	public static byte[] writeByteArrayToFile(String fFilePath,byte[] fFileContent){
		return writeByteArrayToFile(new File(fFilePath),fFileContent);
	}
	public static byte[] writeByteArrayToFile(File fFileName,byte[] fFileContent){

		FileOutputStream fout=null;
		try{
			// An existing file is truncated; the method always returns null, and a failed write is
			// only printed.
			fout= new FileOutputStream(fFileName);
			IOUtils.write(fFileContent, fout);
		}catch (Exception e){
			System.out.println("Exception writing to file.File name = "+fFileName);
			e.printStackTrace();
		}finally{
			safeCloseStream(fout);
		}
		return null;
	}

	static void safeCloseStream(Closeable resource) {
		try {
			if (resource != null) {
				resource.close();
			}
		} catch (IOException e) {
			// do nothing
		}
	}
	public static File[] getFilteredFilesAsList(String path, final String[] filterList) {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File directory, String fileName) {
				int fltLength=filterList.length;
				String fname= fileName.toLowerCase();
				for(int i=0;i<fltLength;i++){
					if (fname.endsWith(filterList[i].toLowerCase())){ return true; }
				}
				return false;
			}
		};
		File folder = new File(path);
		// listFiles returns null when the path is not a directory or cannot be read, which mode 2
		// checks; suffixes match regardless of case, so "APP.JS" passes the "js" filter.
		return folder.listFiles(filter);
	}

}
