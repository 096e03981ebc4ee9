/*
 * Path and name helpers, extension tests, icon choice, size formatting and file-system utilities
 * used by the vault code. parsePath and parseName split a '/'-separated path using the local
 * lastIndexOf. The is*Extension checks expect the extension with its leading dot and feed
 * getDrawableFromExtension, which picks a trusted or untrusted icon. getNonDuplicateName recurses,
 * bumping a trailing "-N" counter until the name is free. deleteDir removes a tree depth-first.
 */
package com.qualevik.identityx;

import android.content.Context;

import com.zenrivio.personallocker.R;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * The fallback limit isValidFileName uses when it is given a negative maxLength.
	 */
	private static final int MAX_LENGTH = 128;

	// Parse:
	// C:/ --> ""
	// C:/Folder/ --> /Folder
	public static String parsePath(String filepath) {
		// Strip the prefix
		filepath = filepath.substring(filepath.indexOf(':') + 1);
		// The path must contain '/' after the prefix, or lastDelimiter is -1 and substring throws.
		// Example: "C:/Folder/" becomes "/Folder/", with the last '/' at 7, giving "/Folder".
		int lastDelimiter = lastIndexOf(filepath, '/');
		filepath = filepath.substring(0,lastDelimiter);

		return filepath;
	}
		
	public static String parseName(String filepath) {
		String scratch = filepath;
		int lastDelimiter = lastIndexOf(filepath, '/');

		if (!filepath.equals("/")) {
			// If there is a trailing delimiter, cut it off and look for the last delimiter
			if (lastDelimiter == filepath.length()-1) {
				scratch = filepath.substring(0, lastDelimiter);
				lastDelimiter = lastIndexOf(scratch, '/');
			}
			
			if (lastDelimiter != -1)
				scratch = scratch.substring(lastDelimiter + 1);
		}

		return scratch;
	}
	
	// This is the functional equivalent of "".lastIndexOf()
	public static int lastIndexOf(String name , int ch) {
		final char[] value = name.toCharArray();
	    int fromIndex = name.length();
	    int count = name.length();
	    // fromIndex always equals count here, so the scan starts at the last character. An empty
	    // string gives start -1, skips the loop and returns -1.
	    int start = fromIndex < count ? fromIndex : count - 1;
	    for(int i = start ; i >= 0 ; i--){
	    	if(value[i] == ch){
	    		return i;
	    	}
	    }
	    return -1;
	}

	public static boolean isTextExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = {".txt"};

		for (String ext: extensions) {
			// Unlike the other extension tests, this one compares ignoring case without
			// lowercasing first.
			if (ext.equalsIgnoreCase(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isValidFileName (String filename, int maxLength) {
		String [] reservedChars = {"|","\\","?","*","<","\"",":",">","[","]","'","/"};
		
		if (filename == null) {
			return false;
		}
		
		// Surrounding whitespace is trimmed before the length check, so "  " counts as empty and
		// is rejected.
		filename = filename.trim();
		int length = filename.length();

		// Example: with maxLength -1, a 129-character name fails against the 128 default. With
		// maxLength 10, an 11-character name fails.
		if (length == 0 || length > (maxLength < 0 ? MAX_LENGTH:maxLength)) {
			return false;
		}
		
		for (String c: reservedChars) {
			if (filename.indexOf(c) != -1)
				return false;
		}
		
		return true;
	}
	
	public static boolean isImageExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = {".png", ".jpg", ".gif", ".tif", ".bmp", ".jpeg", ".tiff"};
		// Lowercasing first makes ".JPG" match ".jpg". The same pattern holds in the Word, Excel,
		// PowerPoint, PDF, HTML, zip and video tests.
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isWordExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = {".doc", ".dot", ".docx", ".docm", ".dotx", ".dotm"};
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isExcelExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = {".xls", ".xlt", ".xlm", ".xlsx", 
				".xlsm", ".xltx", ".xltm", ".xlsb", ".xla", ".xlam", ".xll", ".xlw"};
		
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isPowerPointExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = {".ppt", ".pps", ".pptx", ".pptm", ".potx", 
				".potm", ".ppam", ".ppsx", ".ppsm", ".sldx", ".sldm"};
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isPdfExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = { ".pdf"};
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isHtmlExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = {".html", ".htm"};
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isZipExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions = { ".zip", ".zipx"};
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}
	
	public static boolean isVideoExtension(String extension) {
		if (extension == null || extension.length()==0) {
			return false;
		}
		String [] extensions =  {".mpe", ".mpg", ".mpeg", ".mpeg1", 
				".mpg-2", ".avi", ".mov", ".qt", ".asf", ".asx", ".wmv",
				".wma", ".wmx", ".wvx", ".mp4 ", ".mp4v", ".mpe", ".h264", ".gvi",
				".flv", ".3gp", ".3gpp", ".webm", ".mkv", ".ts", ".mp4"};
		
		extension = extension.toLowerCase();
		
		for (String ext: extensions) {
			if ( ext.equals(extension))
				return true;
		}
				
		return false;
	}

	/*
	 * In the absence of a way to determine the extension based 
	 * solely on the contents of the file or stream on Android,
	 * this helper function correlates an extension with an asset
	 * in order to swap out an icon based on whether or not a 
	 * file is trusted.
	 */
	public static int getDrawableFromExtension(String extension, boolean isTrusted, String fileType) {
		int result = R.drawable.ic_launcher_file_high;
		// fileType must not be null. It is checked before the extension, so a PHOTO or NOTE type
		// wins over any extension match.
		if (fileType.equalsIgnoreCase("PHOTO")) {
			// Draw a photo icon
			result = isTrusted ? R.drawable.ic_photo_high: R.drawable.ic_photo_low;
		} else if (fileType.equalsIgnoreCase("NOTE")) {
			// Draw a note icon
			result = isTrusted ? R.drawable.ic_launcher_file_high: R.drawable.ic_launcher_file;
		} else if (FileUtils.isWordExtension(extension)) {
			// Draw the Word icon
			result = isTrusted ? R.drawable.ic_word_high : R.drawable.ic_word_low;
		} else if (FileUtils.isExcelExtension(extension)) {
			// Draw the Excel icon
			result = isTrusted ? R.drawable.ic_xls_high : R.drawable.ic_xls_low;
		} else if (FileUtils.isPowerPointExtension(extension)) {
			// Draw the PowerPoint icon
			result = isTrusted ? R.drawable.ic_ppt_high : R.drawable.ic_ppt_low;
		} else if (FileUtils.isPdfExtension(extension)) {
			// Draw the PDF icon
			result = isTrusted ? R.drawable.ic_pdf_high : R.drawable.ic_pdf_low;
		} else if (FileUtils.isHtmlExtension(extension)) {
			// Draw the HTML icon
			result = isTrusted ? R.drawable.ic_html_high : R.drawable.ic_html_low;
		} else if (FileUtils.isZipExtension(extension)) {
			// Draw the ZIP icon
			result = isTrusted ? R.drawable.ic_zip_high : R.drawable.ic_zip_low;
		} else if (FileUtils.isVideoExtension(extension)) {
			// Draw the Video icon
			result = isTrusted ? R.drawable.ic_video_high: R.drawable.ic_video_low;
		} else {
			// Draw an anonymous file icon
			result = isTrusted ? R.drawable.ic_launcher_file_high : R.drawable.ic_launcher_file;
		}
		
		return result;
	}
	
	public static String readableFileSize(Context context, long size) {
		String [] units = context.getResources().getStringArray(R.array.file_size_units); 
		String result = "";
	    if (size <= 0) {
	    	// Zero and negative sizes print as "0" with units[1], not units[0].
	    	result = "0 "+units[1];
	    } else {
	    	// Each power of 1024 picks the next unit. Example: 1536 gives log ratio 1.06, so
	    	// digitGroups is 1, 1536/1024 formats as "1.5", and units[1] follows. The array must
	    	// hold an entry for every group size reached.
	    	int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    	result = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	    }
	    return result;
	}
	
	public static void main(String [] args){
		// Exercises getNonDuplicateName over dash, dot and number edge cases. Each result depends
		// on which of these files exist in the working directory.
		String name = getNonDuplicateName("testing.txt");
		System.out.println("name "+name);
		String name1 = getNonDuplicateName("testing-.txt");
		System.out.println("name "+name1);
		String name2 = getNonDuplicateName("testing-1.txt");
		System.out.println("name "+name2);
		String name3 = getNonDuplicateName("testing-04.txt");
		System.out.println("name "+name3);
		String name4 = getNonDuplicateName("testing");
		System.out.println("name "+name4);
		String name5 = getNonDuplicateName("testing.");
		System.out.println("name "+name5);
		String name6 = getNonDuplicateName("testing-1.");
		System.out.println("name "+name6);
		String name7 = getNonDuplicateName("-testing-1.");
		System.out.println("name "+name7);
		String name8 = getNonDuplicateName("-testing");
		System.out.println("name "+name8);
		String name9 = getNonDuplicateName("tes-ting");
		System.out.println("name "+name9);
		String name10 = getNonDuplicateName("testing-");
		System.out.println("name "+name10);
	}

	
	public static String getNonDuplicateName(String filename) {
		File file = new File(filename);
		if (!file.exists()) {
			return filename;
		}
		
		String workingname;
		String extension="";
		int index;
		int count;
		
		// The split uses the last '.', so "testing." keeps "." as its extension and "testing" has
		// none.
		int beginIndex = filename.lastIndexOf(".");
		if (beginIndex == -1) {
			workingname = filename;
		} else {
			workingname = filename.substring(0, beginIndex);
			extension = filename.substring(beginIndex);		}
		
		index = workingname.lastIndexOf("-");
		if (index == -1) {
			// Example: if "report.txt" exists, the next name tried is "report-1.txt".
			return getNonDuplicateName(workingname+"-1"+extension);
		}
		
		String number = workingname.substring(index+1);
		String newName = workingname.substring(0,index);
		try {
			count = Integer.valueOf(number);
		} catch (NumberFormatException ex) {
			// A suffix after the last '-' that is not a number, such as "tes-ting" or "testing-",
			// gets "-1" appended, giving "tes-ting-1" or "testing--1".
			return getNonDuplicateName(workingname+"-1"+extension);
		}
		
		// Example: "testing-04.txt" parses 4 and tries "testing-5.txt", recursing until a name
		// that does not exist is found.
		return getNonDuplicateName(newName+"-"+(count+1)+extension);		
	}
	
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            // Children are deleted first because File.delete removes only empty directories.
	            // The first failure stops the walk and returns false, leaving the rest in place.
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
}
