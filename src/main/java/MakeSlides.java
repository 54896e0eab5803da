/*
 * Converts one presentation source (an RTF title file with its PostScript, a LaTeX file with its
 * PostScript, a bare PostScript file, or a PDF) into one PDF per page plus optional n-up handout
 * PDFs, running Ghostscript and psnup as child processes. main reads the positional arguments and
 * chooses a path by the input extension. It gathers a page count and slide titles, builds ^NEW.ps
 * and ^NEW.pdf in a CONVERT directory, splits the pages with makePDFs, then renames them with
 * titles and turns oversize pages into JPEGs. Handouts go through phase 1, which classifies the
 * PostScript, then phase 2, which runs psnup for each selected layout. The methods share state
 * through static fields (one reused reader, the current child process, the page count and the
 * title array), so they must run in the order main calls them.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;


public class MakeSlides {

	/**
	 * Default for maxPdfFileSize, 64 × 1024 = 65536 bytes; main overwrites maxPdfFileSize from
	 * args[6] before any page size is compared against it.
	 */
	static final int MAXPDFFILESIZE = 64 * 1024;

	/**
	 * main refuses to run unless exactly this many arguments are given, because it reads positions
	 * 0 to 9 without further checks.
	 */
	static final int ARGC_NEEDED = 10;

	/**
	 * Reader shared by the file-reading methods other than makePDFs; each one reassigns it, so a
	 * method must be done with it before the next one opens its own file.
	 */
	static BufferedReader inputFile = null;

	/**
	 * The child process started last; makeCaptureThreads waits on this field, so it must be
	 * assigned before each call to makeCaptureThreads.
	 */
	static Process process = null;

	/**
	 * Number of slides, starting at zero; getMultiPagePDFPageCount sets it for PDF input, while
	 * readLatex and makeNEWps set or add to it otherwise. makePDFs splits that many pages, and
	 * renameAndPostProcessing uses titles only when their count matches it.
	 */
	static int pageCount = 0;

	/**
	 * Set by readRTF once it has seen the first line mentioning heading 1; until then no line is
	 * counted as a title.
	 */
	static boolean headingFound = false;

	/**
	 * Titles in slide order, made file-name safe by cleanupTitles. readRTF and readLatex fill them
	 * from index 0; readNEWTitles leaves slot 0 empty and fills from 1, which
	 * renameAndPostProcessing detects by that empty first entry.
	 */
	static String[] slideTitles = null;

	/**
	 * Comma-separated oversize slide PDF names including .pdf, appended in step with
	 * oversizeFilesNoExtension so the nth entries of both lists refer to the same slide.
	 */
	static StringBuffer oversizeFilesWithExtension = new StringBuffer("");

	static StringBuffer oversizeFilesNoExtension = new StringBuffer("");

	/**
	 * Collects the text of one RTF title across the recursive extractTitles calls; readRTF resets
	 * it after every line it reads.
	 */
	static StringBuffer titleBuffer = new StringBuffer("");

	/**
	 * Set by extractTitles when a title line can't be sliced; readRTF then stores a placeholder
	 * title and clears the flag.
	 */
	static boolean titleException = false;

	/**
	 * Upper-case extension of the input path, e.g. TEX for talk.tex; main and later methods branch
	 * on it, and it becomes PDF when an empty RTF is swapped for its PDF.
	 */
	static String inputFileExtension = null;

	static boolean pdfAndRtfBothExist = false;

	/**
	 * Holds the Ghostscript include option with a leading blank, " -I" followed by args[2], so it
	 * can be appended directly after gsPath in each command line.
	 */
	static String gsDirectory = "";
	static String outputDirectory = ".";
	static String handoutsDirectory = "";
	static String newDirectory = "";
	static String convertDirectory;
	static String gsPath = "";
	static String psnupPath = "";
	static String outputSlidesDirectory = "";
	static String pdfFilePath = null;
	static String psFilePath;
	static String handouts1FilePath;
	static String handouts2FilePath;
	static String inputFileName = null;
	static String localFileName = null;
	static String psFileName = null;

	/**
	 * Digit string from args[4], where each digit selects an output: 0 gives per-page PDFs, 1, 2,
	 * 3 and 6 give n-up handouts, and 8 selects the relabel branch in main. For "016", slides plus
	 * 1-up and 6-up handouts are made.
	 */
	static String outputTypesDesignator = "0";

	static String OSName = "";

	static boolean doPrintStatus = true;

	/**
	 * True when the digit appears anywhere in the designator; order and repeats don't matter.
	 */
	static boolean outputTypesIncludes(char option) {
		return (outputTypesDesignator.indexOf(option) >= 0);
	}

	/**
	 * Uses only the first character of the decimal form, so 6 tests '6'; the callers pass 0 to 8,
	 * where that character is the whole number.
	 */
	static boolean outputTypesIncludes(int option) {
		return (outputTypesIncludes(new Integer(option).toString().charAt(0)));
	}
	

	/**
	 * Size limit in bytes above which a slide PDF is replaced by a JPEG; main sets it to args[6] ×
	 * 1024, so 64 gives 65536.
	 */
	static int maxPdfFileSize = MAXPDFFILESIZE;

	/**
	 * PDF dictionary key whose length is used to step past it when reading the number that follows
	 * it.
	 */
	static String Count_tag = new String("/Count");

	static String moodleShortTruncated = null;

	static boolean OFF = false;

	static boolean ON = true;

	/**
	 * First oversize PDF that makeJPEGSDeleteLargePDFS failed to delete; renameAndPostProcessing
	 * tries once more at its end.
	 */
	static File cantDelete = null;

	/**
	 * Records that main replaced blanks in the input path with ^, so they can be restored after
	 * conversion.
	 */
	static boolean inputFileNameHasBlank = false;
	
	/**
	 * Path of the numbered title file that comes with a PDF made from an empty RTF; readNEWTitles
	 * reads it and then deletes it.
	 */
	static String NEWTitleFileName = "";
	
	static String EnvPropFilename = "";
	
	/**
	 * Set when an empty RTF was replaced by its PDF; makeStudentHandoutsPhase1 then returns
	 * PostscriptFromOpenOffice without inspecting the file.
	 */
	static boolean fromOpenOffice = false;

	/**
	 * Width of the zero-padded page numbers chosen by makePDFs, e.g. 2 for 10 to 99 pages;
	 * makeJPEGSDeleteLargePDFS reads that many leading characters back as the slide number.
	 */
	static int fileNumberDigits;
	
	/**
	 * Kinds of PostScript source returned by makeStudentHandoutsPhase1; they choose the rotation
	 * flag and the input file used in makeStudentHandoutsPhase2.
	 */
	static final int FileTypeUnknown = 0;
	static final int PostscriptFromLatex = 1;
	static final int PostscriptFromPowerPoint = 2;
	static final int PostscriptFromOpenOffice = 3;
	static final int PostscriptFromPDF = 4;

	static void printStatus(String msg) {
		if (doPrintStatus) {
			System.err.println(msg);
		}
	}
	
	/**
	 * Replaced in main by the platform's file.separator property, so paths built with it use the
	 * local separator.
	 */
	static String DirDelimStr = "/";

	/**
	 * Runs the whole conversion from the positional arguments. The input extension decides where
	 * the page count and titles come from. Paths are then derived, the per-presentation slides
	 * directory is recreated, and either the PDF branch or the PostScript branch splits pages,
	 * renames them and makes handouts. Finally the intermediates are removed and the semaphore
	 * file is deleted.
	 */
	public static void main(String[] args) throws IOException {

		String psSource = "";

		String inputPath;
		String tempPDFsize = "";

		File psFileHandle = null;

		int foundtitleFile = 0;

		/*
		 * check number of arguments; print error msg if different than expecting
		 */
		if (args.length != ARGC_NEEDED) {
			// Prints the expected argument list and exits with a nonzero status before any file or
			// directory is touched.
			invoke_msg(args.length);
			System.exit(-1); // flag up nonzero status on exit
		}

		if (args.length > 7) {
			doPrintStatus = true;
		}

		/* get os name */
		Properties currentSystemProperties = System.getProperties();
		OSName = (currentSystemProperties.getProperty("os.name")).trim()
				.toLowerCase();
		
		/* us a platform independent delimiter */
		DirDelimStr = currentSystemProperties.getProperty("file.separator");

		/* args[9]: truncated MOODLE short name */
		if (args.length > 8) {

			moodleShortTruncated = new String(args[9]);
		}
		
		new Properties();
		
		gsPath = args[3];

		// Off Linux and macOS, the psnup executable is taken from the directory given by args[8];
		// elsewhere psnupPath stays empty and phase 2 falls back to a plain psnup command.
		if (!(OSName.equals("linux") | OSName.equals("mac os x"))) {
			psnupPath = new String(args[8]+"\\psnup.exe");
		}
		
		printStatus("NEW MakeSlides PS to PDF process log:");

		if (!(OSName.equals("linux") | OSName.equals("mac os x"))) {
			// Off Linux and macOS, forward slashes become backslashes so the later
			// lastIndexOf(DirDelimStr) calls find the path components.
			inputPath = new String(args[0].trim().replace('/', '\\'));
		}

		else {
			inputPath = new String(args[0].trim());
		}

		printStatus(" file to convert:" + inputPath + " size:"
				+ (new File(inputPath)).length());

		// On OS X and Linux, rename the input file to replace all embedded
		// blanks with ^. These are taken out again at the end.

		if ( (OSName.equals("mac os x") || OSName.equals("linux")) && (inputPath.indexOf(' ') >= 0) ) {
			// replaceCharInPathFileName renames the file, and the blank-containing directories
			// above it except the topmost, on disk and returns the new path. For example, /home/a
			// b/x y.tex becomes /home/a^b/x^y.tex.
			inputFileNameHasBlank = true;
			inputPath = replaceCharInPathFileName(inputPath, ' ','^');
		}
		
		// outputDirectory ends with the separator in every case, so file names can be appended to
		// it directly.
		outputDirectory = new String(args[1] + DirDelimStr);

		if (outputDirectory.equals(".")) {
			outputDirectory = (new File(".")).getName() + DirDelimStr;
		}

		printStatus(" output directory:" + outputDirectory);

		gsDirectory = " -I" + args[2];

		if (gsPath == null) {
			gsPath = args[3];
		}

		printStatus(" directory for ghostscript:" + gsPath);
		printStatus(" directory for ghostscript libraries:" + gsDirectory);

		outputTypesDesignator = args[4];

		printStatus(" output types designator:" + outputTypesDesignator);

		// i is the index just after the last dot, e.g. 11 for /data/talk.tex; it is reused below
		// to swap extensions and to cut out the base name.
		int i = inputPath.lastIndexOf('.') + 1;
		inputFileExtension = inputPath.substring(i).toUpperCase(); // get
														// file type
		if (inputFileExtension.equals("RTF")) {
			/*
			 * check for zero length .rtf
			 */

			long rtfFileLength = -1;
			File rtfFileHandle = new File(inputPath);
			try {
				rtfFileLength = rtfFileHandle.length();
			} catch (SecurityException SE) { /*
										 * can't check length; keep default -1
										 */
			}

			// A zero-length RTF marks the paired case: titles come from a .ttl file and slides
			// from a .pdf with the same base name, so the path and extension switch to the PDF
			// before the branches below run. A length that can't be read stays -1 and takes the
			// normal RTF path.
			if (rtfFileLength == 0) {
				/*
				 * the rtf file we were called on was empty: the titles are in
				 * a .ttl file and the slides in a .pdf file of the same name
				 */
				NEWTitleFileName = new String (inputPath.substring(0, i) + "ttl" );
				System.err.println(" OpenOffice ttl file at |"+NEWTitleFileName+"|");

				inputPath = new String(inputPath.substring(0, i) + "pdf");
				inputFileExtension = inputPath.substring(i).toUpperCase();

				fromOpenOffice = true;

				/*
				 * delete the incoming rtf file, lest anyone be confused it's
				 * still present.
				 */
				try {
					rtfFileHandle.delete();
				} catch (SecurityException SE) {
					System.err.println("MKS: failed to delete empty rtf file \"" + SE + "\"");
				}
			}

			else {
				// The RTF supplies only titles; the slides are expected in the .ps of the same
				// base name, which becomes the source for ^NEW.ps and for the handouts.
				psSource = new String(inputPath.substring(0, i) + "ps");
				readRTF(inputPath);
			}

		}

		else if (inputFileExtension.equals("TEX")) {
			psSource = new String(inputPath.substring(0, i) + "ps");
			readLatex(inputPath);
		} else if (inputFileExtension.equals("PS")) {
			psSource = new String(inputPath);
		} else if (inputFileExtension.equals("PDF"))
			;// do nothing
		else if (foundtitleFile == 0) {
			// Any other extension ends the run here, before the output directories or the
			// semaphore file are touched.
			System.err.println("MKS: nothing to convert; giving up");
			printStatus("no tex, rtf, pdf or ps file found to convert");
			return;
		}

		/*
		 * Get the page count and the title(s) from the TTL file if such exists
		 */
		if (inputFileExtension.equals("PDF")) {
			// For PDF input the page count must be known before readNEWTitles runs, since that
			// method sizes the title array from it and returns at once when there are zero pages.
			getMultiPagePDFPageCount(inputPath);

			if (OSName.indexOf("windows") > -1 ) {
				readNEWTitles(new String(args[5] + DirDelimStr
						+ "CONVERT" + DirDelimStr));
			} else {
				readNEWTitles(".");
			}
		}
		int i2 = inputPath.lastIndexOf(DirDelimStr);
		// Base name between the last separator and the dot: for /data/talk.tex it runs from index
		// 6 up to 10 and gives talk. It names the slides directory and the handout files.
		localFileName = inputPath.substring(i2 + 1, i - 1);

		newDirectory = args[5];

		convertDirectory = new String(newDirectory + DirDelimStr + "CONVERT");
		// The intermediates live under args[5]/CONVERT with fixed names, which every run using
		// that root shares.
		pdfFilePath = new String(convertDirectory + DirDelimStr + "^NEW.pdf");
		psFilePath = new String(convertDirectory + DirDelimStr + "^NEW.ps");

		handouts1FilePath = new String(convertDirectory + DirDelimStr
				+ "^handoutsPPT1.ps");
		handouts2FilePath = new String(convertDirectory + DirDelimStr
				+ "^handoutsPPT2.ps");

		// check if output directory exists; else create directory
		String dirName = new String(outputDirectory);

		File dir = new File(dirName);

		if (!dir.exists())
			dir.mkdir();

		// Slides go in a subdirectory named after the input, e.g. out/talk, while handouts go in
		// its parent directory, computed below.
		outputSlidesDirectory = dirName + localFileName;

		printStatus(" output directory:" + outputSlidesDirectory);
		printStatus(" primary directory for NEW:" + newDirectory);

		int k = -1;

		k = outputSlidesDirectory.lastIndexOf(DirDelimStr);

		handoutsDirectory = outputSlidesDirectory.substring(0, k);

		printStatus(" handouts to be placed in:" + handoutsDirectory);
		printStatus(" intermediate pdf file:" + pdfFilePath);
		printStatus(" intermediate ps file:" + psFilePath);

		// check if output directory exists; else create directory

		dir = new File(outputSlidesDirectory);

		/* remove any preexisting files from the output directory */

		if (dir.exists()) {
			// Removes the files of a previous run and then the directory itself, so the slides
			// directory holds only this run's pages; for output type 0 it is created again below.
			String[] children = dir.list();
			int len = children.length;
			for (int j = 0; j < len; j++) {
				new File(outputSlidesDirectory + DirDelimStr + children[j])
						.delete();
			}
			dir.delete();
		}

		// args[6] is in kilobytes, so 64 becomes 65536 bytes. A non-numeric value throws
		// NumberFormatException and stops the run.
		maxPdfFileSize = (new Integer(args[6])).intValue() * 1024;
		printStatus(" max PDF file size:" + maxPdfFileSize);

		// If the directory still exists here, the cleanup above didn't remove it, so the run stops
		// rather than mixing old and new pages; the semaphore file is still deleted.
		if (outputTypesIncludes(0)) // setup creation of slides in directory
		{
			if (dir.exists()) {
				printStatus("output directory " + dir + " already exists");
				signalCompletion();
				return;
			} else if (dir.mkdir() == false) {
				printStatus("can't create output directory " + dir);
				signalCompletion();
				return;
			}
		}

		System.err.println (" inputFileExtension is: |"+ inputFileExtension+"|");

		boolean havePS2Go = false;
		boolean psWriteable = false;
		String psOutPath = new String(psFilePath);

		if (inputFileExtension.equals("PDF")) {

			// For any output beyond plain slides, a PostScript copy of the PDF is written to
			// ^NEW.ps so the handout phases have PostScript to work on. createNewFile returns
			// false when ^NEW.ps already exists, and then no copy is made.
			if (!outputTypesDesignator.equals("0")) { /*
											 * create .ps derivitive from PDF
											 * for e.g. handouts
											 */
				try {
					psFileHandle = new File(psOutPath);
					havePS2Go = true;
				} catch (NullPointerException NPE) {
					havePS2Go = false;
					System.err.println("MKS: null ps file name: no handouts generated");
				}
				if (havePS2Go) {
					try {

					psWriteable = psFileHandle.createNewFile();

					if ( psWriteable == false ) {
						System.err.println("MKS: can't create new "+psOutPath+" file ");
						havePS2Go = false;
					}
					} catch( IOException IOE) {
						System.err.println("MKS: I/O error creating "+psOutPath+" "+IOE );
						havePS2Go = false;

					} catch( SecurityException SE) {
						System.err.println("MKS: I/O error creating "+psOutPath+" "+SE );
						havePS2Go = false;
					}

						if (havePS2Go) {
							makePSFromPDF(inputPath, psOutPath); /* pdf already exists */
						}
					}

				}

			if (outputTypesIncludes(0)) /* get plain, paged, non-handouts, pdfs */
			{
				// The PDF is split from its own path; makePDFs adds the CONVERT directory only for
				// non-PDF input.
				makePDFs(inputPath);

				/*
				 * do we have both .rtf and .pdf? If yes, read the titles from
				 * the .rtf for renameAndPostProcessing()
				 */

				String maybeRTF = new String(inputPath.substring(0, i - 1)
						+ ".RTF");
				// Looks for a sibling with the upper-case .RTF extension, e.g. /data/talk.RTF; if
				// it exists, readRTF replaces slideTitles with its titles before renaming.
				pdfAndRtfBothExist = (new File(maybeRTF)).exists();

				if (pdfAndRtfBothExist) {
					readRTF(maybeRTF);
				}

				renameAndPostProcessing();

			}

			/* make handouts, if required */
			if (outputTypesIncludes (1) || outputTypesIncludes (2) ||
				 outputTypesIncludes (3)    || (outputTypesIncludes (6) ))	{
				
				// Phase 1 starts from PostscriptFromPDF, so it returns that, PostscriptFromLatex
				// when a dvips creator line is found, or PostscriptFromOpenOffice when
				// fromOpenOffice is set; each of these sends ^NEW.ps to phase 2.
				int psFileType = makeStudentHandoutsPhase1(psOutPath,PostscriptFromPDF);
				
				if (psFileType == PostscriptFromLatex || psFileType == PostscriptFromOpenOffice || psFileType == PostscriptFromPDF) {
					makeStudentHandoutsPhase2(psFilePath, psFileType);
				} 
			}

		} else { /* make up a PDF from ps */

			// Output type 8 skips building ^NEW.ps and ^NEW.pdf and goes straight to renaming.
			if (outputTypesIncludes(8)) /* relabel */

			{
				renameAndPostProcessing();
			}

			else
			{
				// makeNEWps sets or adds to pageCount and writes the ^NEW.ps that makeNEWpdf
				// converts, so both must run before makePDFs.
				makeNEWps(psSource);
				makeNEWpdf();

				if (outputTypesIncludes(0)) /*
										 * get plain, paged, non-handouts, pdfs
										 */
				{
					// Passes the bare name; makePDFs joins it to the CONVERT directory because the
					// input is not a PDF.
					makePDFs("^NEW.pdf");

					// Titles exist only for RTF and TeX input, so bare PostScript input keeps its
					// numbered page files.
					if (!inputFileExtension.equals("PS")
							&& !inputFileExtension.equals("PDF")) {
						renameAndPostProcessing();
					}
				}

			}

			/* make handouts, if required */
			if (outputTypesIncludes (1) || outputTypesIncludes (2) ||
					 outputTypesIncludes (3)    || (outputTypesIncludes (6) )) {
				
				// Phase 1 reads the original source rather than ^NEW.ps. A LaTeX source is then
				// rotated from ^NEW.ps; any other source is returned as PostscriptFromPowerPoint
				// and rotated from the adjusted copy phase 1 wrote to ^handoutsPPT1.ps.
				int psFileType = makeStudentHandoutsPhase1(psSource,FileTypeUnknown);
				
				if (psFileType == PostscriptFromLatex) {
					makeStudentHandoutsPhase2(psFilePath, psFileType);
				} else if (psFileType == PostscriptFromPowerPoint) {
					makeStudentHandoutsPhase2(handouts1FilePath, psFileType);
				}
			}
		}

		if (inputFileExtension.equals("PDF")) // else the next PDF's handouts come from this ^NEW.ps
			(new File(psFilePath)).delete();
		if (!inputFileExtension.equals("PDF")) {
			printStatus(" deleting ^NEW.pdf and ^NEW.ps");
			File intermediateFile;
			intermediateFile = new File(pdfFilePath);
			if (intermediateFile.exists())
				intermediateFile.delete();
			intermediateFile = new File(psFilePath);
			System.err
					.println("DELETING: ^NEW.ps as file |" + intermediateFile.getAbsolutePath() + "|");
			if (intermediateFile.exists()) {
				if (!intermediateFile.delete()) {
					System.err
							.println("NO DELETE: failed to delete |" + intermediateFile.getAbsolutePath() + "|");
				}
			}
		}
		/*
		 * Rename the input file back to its original name if it had blanks
		 */

		if (inputFileNameHasBlank) {
			// Turns ^ back into blanks on disk for the input file and for the slides directory,
			// undoing the rename made at the start.
			replaceCharInPathFileName(inputPath,'^', ' ');
			outputSlidesDirectory = replaceCharInPathFileName(outputSlidesDirectory,'^', ' ');
		}

		signalCompletion();

	} // end main

	
	/**
	 * On Linux and macOS, renames on disk the last component and each parent component containing
	 * oldChar (except the topmost), replacing oldChar with newChar, and returns the new path. On
	 * other systems the path comes back unchanged. An empty string is returned if the path doesn't
	 * exist or a directory rename fails.
	 */
	public static String replaceCharInPathFileName(String path, char oldChar, char newChar) {
		
		if ( ! (OSName.equals("mac os x") || (OSName.equals("linux"))) ) {
			return path;
		}
		else {
			String scratch = "";
			String fixedPath = new String();
			String fileSpec = new String();
			String pathLeft = new String(path);
			
			/* first check to see if last part is a directory or a file */
			File isDirOrFile = new File(path);
			
			if (! isDirOrFile.exists()) {
				System.out.println("*** internal error in MIST/C MakeSlides:"+path+" is not a file or directory");
				return "";
			}
			else {
				fixedPath = "";
				
				// For a file, fileSpec keeps its leading '/', e.g. /x y.tex, so it can be appended
				// to pathLeft as it is; the file is renamed while its directories still have their
				// old names.
				if (! isDirOrFile.isDirectory()){
					int j = pathLeft.lastIndexOf('/');	
					fileSpec = pathLeft.substring(j);
					fileSpec = fileSpec.replace(oldChar,newChar);
					pathLeft = pathLeft.substring(0,j);
					fixedPath = fileSpec;
					
					scratch = new String (pathLeft+fileSpec);						
					
					/* rename the file */
					isDirOrFile = new File(path);
					isDirOrFile.renameTo(new File(scratch));
				}
				
				/* walk up the input path, replacing oldChar with newChar in each directory name */
				while (pathLeft.length() > 1) {
					// Components are renamed from the deepest upward, so each rename goes through
					// ancestors that still carry their original names. The loop stops when the
					// last '/' is at index 0, leaving the topmost component alone.
					String nextPathLeft = new String(pathLeft);
					/* break off the previous component of the path */
					int i = pathLeft.lastIndexOf('/');
					
					if ( i < 1) {
						scratch = "";
						break;
					}
							
					fileSpec = pathLeft.substring(i);
					pathLeft = pathLeft.substring(0, i);
						
					scratch = new String("");
						
					// Index 0 of fileSpec is the '/', so any real occurrence is found at 1 or
					// later; components without oldChar are just carried into fixedPath.
					if ( fileSpec.indexOf(oldChar) > 0 ) {
						fileSpec = fileSpec.replace(oldChar, newChar);
						/* entire path with fileSpec correction so required rename */
						scratch = new String (pathLeft + '/' + fileSpec + '/');					
						if (! new File (nextPathLeft).renameTo(new File (scratch))) {
							System.err.println("*** could not rename directory for conversion in MIST/C MakeSlides:" + nextPathLeft);
							return "";
						}
					}
					fixedPath = fileSpec + fixedPath;
				} /* go up that tree */
			}

			// For /home/a b/x y.tex with ' ' to '^', the walk ends with pathLeft /home and
			// fixedPath /a^b/x^y.tex.
			return new String (pathLeft+fixedPath);
		}
	}

	/**
	 * Deletes the semaphore file CONVERT/^NEW.tmp; main calls this at its normal end and when the
	 * slides directory can't be set up.
	 */
	public static void signalCompletion() { // remove the semaphore file

		File semaphoreFile;

		String semaphorePath = convertDirectory + DirDelimStr + "^NEW.tmp";

		semaphoreFile = new File(semaphorePath);
		semaphoreFile.delete();
		printStatus(" deleted semaphore file:" + semaphorePath);
		printStatus(" conversion complete");
	}

	/**
	 * Starts a CaptureStream thread for each of the child's two output streams, then blocks until
	 * the process in the static field ends. The streams passed must belong to that process;
	 * callers pass the error stream first, labelled Error.
	 */
	public static void makeCaptureThreads(InputStream real_isO,
			String name_isO, InputStream real_isE, String name_isE) { // drains
																		// the
																		// process
																		// output
																		// streams
																		// concurrently

		CaptureStream capOutStream = new CaptureStream(real_isO, name_isO);
		CaptureStream capErrStream = new CaptureStream(real_isE, name_isE);

		capOutStream.start();
		capErrStream.start();

		int exitValue = 0;

		try {
			exitValue = process.waitFor();
		} catch (InterruptedException e) {
			printStatus("Exception in p.waitFor()" + e);
		}
	}

	/**
	 * Decides which kind of PostScript the handouts start from and returns one of the
	 * PostscriptFrom constants. If fromOpenOffice is set it returns PostscriptFromOpenOffice at
	 * once. A dvips creator line in the first ten lines gives PostscriptFromLatex, and an incoming
	 * PostscriptFromPDF is otherwise kept. Any other file becomes PostscriptFromPowerPoint after
	 * an adjusted copy is written to ^handoutsPPT1.ps.
	 */
	public static int makeStudentHandoutsPhase1(String psInputFPath, int incomingPostscriptFileType) {

		String temp = "";
		
		int psFileType = incomingPostscriptFileType;

		printStatus(" generating student handouts");
		printStatus("   handouts phase 1 reading "+psInputFPath);
		
		PrintWriter handouts1 = null;

		try {
			inputFile = new BufferedReader(new FileReader(psInputFPath));
		} catch (FileNotFoundException e) {
			printStatus("*** makeStudentHandoutsPhase1 could not open input file \""+psInputFPath+"\"\n");
		}

		if ( fromOpenOffice ) { /* we have a pdf from OpenOffice */
			return PostscriptFromOpenOffice;
		}
		
		try {
			int found = 0;
			for (int i = 1; i <= 10; i++) { // < 10 lines read down then look for
				temp = inputFile.readLine(); // Latex indicators

				{
					found = -1;
					found = temp.indexOf("%%Creator");
					if (found >= 0) {
						found = -1;	
						found = temp.indexOf("dvips");
						if (found >= 0) {
							found = -1;
							found = temp.indexOf("Radical Eye Software");
							if (found >= 0) {
								psFileType = PostscriptFromLatex;
								break;
							}
						}
					}
				}
			}

			inputFile.close();

			// Anything that is neither LaTeX output nor from a PDF is treated as
			// PostscriptFromPowerPoint.
			if ((psFileType != PostscriptFromLatex) && (psFileType != PostscriptFromPDF) ) // PowerPoint
			{
				psFileType = PostscriptFromPowerPoint;
				
				try {
					/*
					 * create a modified .ps file for ppt, to be used for handouts
					 */
					// first open the PowerPoint ps file.

					try {
						inputFile = new BufferedReader(new FileReader(psInputFPath));
					} catch (FileNotFoundException e) {
						printStatus("*** makeStudentHandoutsPhase1 Exception open stream from input file "+ psInputFPath+"\n");
					}		// ps from ppt

					// make the intermediate file for ppt
					try {
						// read data from PowerPoint .ps and write the intermediate
						handouts1 = new PrintWriter(new FileWriter(
									handouts1FilePath, true), true);
					} catch (IOException IOE) {
						printStatus("*** IOException while creating ^handoutsPPT1.ps:"+ IOE +"\n");
					}

					// The first two source lines are dropped, and a -1900 -800 translate is
					// written before every %%EndPageSetup line; copying stops after %%EOF is
					// written. The target is opened for appending, and phase 2 deletes it when it
					// finishes.
					temp = inputFile.readLine();
					temp = inputFile.readLine();// Reading off % %
					while ((temp = inputFile.readLine()) != null) {
						if (temp.indexOf("%%EOF") >= 0) {
							handouts1.println("%%EOF");
							break;
						} else if (temp.indexOf("%%EndPageSetup") >= 0) {
							handouts1.println("-1900 -800 translate");
							handouts1.println("%%EndPageSetup");
						} else {
							handouts1.println(temp);
						}
					}
					handouts1.close();
					inputFile.close();
				} catch (IOException e) {
					printStatus("\nException reading input Postscript file:"+ e + "\n");
				}
			} // end of if for ppt
		} catch (IOException e) {
			printStatus("\nException reading input Postscript file:"+ e + "\n");
		}

		return psFileType;
		
	}		// end method
		
	// HANDOUTS PHASE 2code
	private static void makeStudentHandoutsPhase2(String psInputFPath, int incomingPostscriptFileType) {

		/*
		 * Phase2 rotates the input .ps file then calls psnup to make n-up
		 * derivitives
		 */
		
		String psnupRotateParams = "";

		String temp;
		String psnupCommand;
	
		int i;

		/*
		 * If the input file was PowerPoint, call ghost to fix it. Otherwise it
		 * has the transforms already included
		 */

		printStatus("   handouts phase 2 reading \""+psInputFPath+"\" type "+incomingPostscriptFileType);

		// Chooses psnup's orientation flag by source type: -r for LaTeX, and -f for
		// PostscriptFromOpenOffice and PostscriptFromPDF. PostscriptFromPowerPoint gets -l, and
		// its file is first rewritten by Ghostscript's ps2write into ^handoutsPPT2.ps in the
		// handouts directory, which then becomes the psnup input. Any other type leaves the flag
		// empty.
		if (incomingPostscriptFileType == PostscriptFromLatex) {
			psnupRotateParams = "-r"; 
		} 
		else if (incomingPostscriptFileType == PostscriptFromPowerPoint) {
			printStatus("   using PowerPoint rotation");
			temp = gsPath + gsDirectory + " -r1000x1000 -sDEVICE=ps2write -sOutputFile="
					+ handoutsDirectory + DirDelimStr
					+ "^handoutsPPT2.ps -sNOPAUSE "
					+ "-sBATCH " + psInputFPath;

			psnupRotateParams = "-l";

			try {
				process = Runtime.getRuntime().exec(temp);
				psInputFPath = handoutsDirectory + DirDelimStr
						+ "^handoutsPPT2.ps";
			} catch (IOException e) {
				System.out.println("\nException while generating PS2PS files:"
						+ e);
				System.out.println("check execution path\n");
				return;
			}
			makeCaptureThreads(process.getErrorStream(), "Error", process
					.getInputStream(), "Output");
			try {
				process.waitFor();
			} catch (InterruptedException ex) {
			}
		}
		else if (incomingPostscriptFileType == PostscriptFromOpenOffice || incomingPostscriptFileType == PostscriptFromPDF) {
			psnupRotateParams = "-f";
		}

		/* only the 1, 2, 3 and 6 up layouts */
		for (i = 1; i <= 6; i++) {
			// The loop visits i = 1, 2, 3 and 6: after 3 the index is set to 5 and the loop
			// increment makes it 6. Each selected layout becomes handoutsDirectory/base-i.ps, e.g.
			// talk-2.ps for 2-up.
			if (outputTypesIncludes(i)) {

				String pspath = new String(handoutsDirectory + DirDelimStr
						+ localFileName + "-" + i + ".ps");

				printStatus("   producing "+i+" up .ps from file "+psInputFPath+" target: "+pspath);

				// An empty psnupPath, as on Linux and macOS, runs a psnup found through the PATH.
				if (psnupPath.length() == 0) {
					psnupPath = "psnup"; //Linux
				}

				// The leading -i sets the slides per page and -pletter the paper; the orientation
				// flag chosen above goes just before -c. For 2-up LaTeX handouts this gives psnup
				// -2 -d -b9 -m36 -pletter -r -c followed by the input and output paths.
				psnupCommand = new String(psnupPath + " -" + i + " -d -b9 -m36 -pletter "+psnupRotateParams+" -c "
						+ psInputFPath + " " + pspath);

				try {
					process = Runtime.getRuntime().exec(psnupCommand);
				} catch (IOException e) {
					System.out.println("\nException while generating PSNUP files \"" + e+"\"");
					System.out.println("check execution path\n");
					return;
				}
				makeCaptureThreads(process.getErrorStream(), "Error", process
						.getInputStream(), "Output");
				try {
					process.waitFor();
				} catch (InterruptedException ex) {
				}

				// For PowerPoint sources, psnup's output is moved to base-i-tmp.ps, and
				// fixHandoutsAlignment writes base-i.ps from it with a translate and rotation per
				// slide.
				if (incomingPostscriptFileType == PostscriptFromPowerPoint) {
					
					/* save for later editing for PPT */
					new File (handoutsDirectory + DirDelimStr + localFileName+ "-" + i+ ".ps").renameTo(
									new File(handoutsDirectory + DirDelimStr+ localFileName + "-" + i + "-tmp.ps"));
					fixHandoutsAlignment(handoutsDirectory + DirDelimStr
							+ localFileName + "-" + i + "-tmp.ps", i);
				}

			}

			try {
				process.waitFor();
			} catch (InterruptedException e) {
			}

			if (i == 3)
				i = 5;
		}
		// Same 1, 2, 3, 6 walk: each base-n.ps made above is turned into base-n.pdf by
		// Ghostscript's pdfwrite.
		int slidesPerPage = 1;
		while (slidesPerPage <= 6) {
			if (outputTypesIncludes(slidesPerPage)) {
				try {
					temp = new String(gsPath+gsDirectory+" -sDEVICE=pdfwrite -dParseDSCComments=false -sOutputFile="+handoutsDirectory+DirDelimStr+localFileName+"-"+slidesPerPage+".pdf "+"-dNOPAUSE -dBATCH "+handoutsDirectory+DirDelimStr+localFileName+"-"+slidesPerPage+".ps");
					process = Runtime.getRuntime().exec(temp);
				} catch (IOException e) {
					System.out.println("\nException while generating handout PDFs:" + e);
					System.out.println("check the Ghostscript path\n");
					return;
				}
				makeCaptureThreads(process.getErrorStream(), "Error", process
						.getInputStream(), "Output");
				try {
					process.waitFor();
				} catch (InterruptedException ex) {
				}

			}

			if (slidesPerPage == 3)
				slidesPerPage = 5;
			slidesPerPage++;
		}

		// Only the handout PDFs are left: the intermediates and each selected base-n.ps and
		// base-n-tmp.ps are removed.
		printStatus(" deleting intermediate files");
		(new File(handouts1FilePath)).delete();
		(new File(handouts2FilePath)).delete();

		slidesPerPage = 1;

		while (slidesPerPage <= 6) {
			if (outputTypesIncludes(slidesPerPage)) {
				(new File(handoutsDirectory + DirDelimStr + localFileName
						+ "-" + slidesPerPage + ".ps")).delete();
				(new File(handoutsDirectory + DirDelimStr + localFileName
						+ "-" + slidesPerPage + "-tmp.ps")).delete();
			}

			if (slidesPerPage == 3)
				slidesPerPage = 5;
			slidesPerPage++;
		}

		printStatus(" completed generating student handouts");

	} // end method

	/**
	 * Copies a psnup output for a PowerPoint source into base-slides.ps in the handouts directory.
	 * After each PStoPSmatrix setmatrix line it adds a translate for the next slot, a 270-degree
	 * rotation and, for 1-up, a scale. Lines up to and including the first %%Page: pass through
	 * unchanged.
	 */
	public static void fixHandoutsAlignment(String psFilename, int slides) {

		String temp;
		PrintWriter handouts1 = null;
		double[] scaleparam = new double[12];

		// Table of x, y translate pairs, one pair per slot on a page: one pair for 1-up, two for
		// 2-up, three for 3-up, and six for 6-up in two columns at x 45 and 310. Other counts
		// leave every value zero.
		if (slides == 1) {
			scaleparam[0] = 8.000;
			scaleparam[1] = 700.235;
			scaleparam[2] = 0.000;
			scaleparam[3] = 0.000;
			scaleparam[4] = 0.000;
			scaleparam[5] = 0.000;
		} else if (slides == 2) {
			scaleparam[0] = 85.294;
			scaleparam[1] = 740.000;
			scaleparam[2] = 85.294;
			scaleparam[3] = 390.000;
			scaleparam[4] = 0.000;
			scaleparam[5] = 0.000;
		} else if (slides == 3) {
			scaleparam[0] = 163.647;
			scaleparam[1] = 748.000;
			scaleparam[2] = 163.647;
			scaleparam[3] = 508.000;
			scaleparam[4] = 163.647;
			scaleparam[5] = 265.000;
		} else if (slides == 6) {
			scaleparam[0] = 45.000;
			scaleparam[1] = 733.636;
			scaleparam[2] = 45.000;
			scaleparam[3] = 493.636;
			scaleparam[4] = 45.000;
			scaleparam[5] = 254.636;
			scaleparam[6] = 310.000;
			scaleparam[7] = 733.636;
			scaleparam[8] = 310.000;
			scaleparam[9] = 493.636;
			scaleparam[10] = 310.000;
			scaleparam[11] = 254.636;
		}

		try {
			inputFile = new BufferedReader(new FileReader(psFilename));
		} catch (FileNotFoundException e) {
			System.out.println("\nException while opening stream:" + e + "\n");
		}

		try {
			// Opened for appending, writing base-slides.ps next to the -tmp.ps input.
			handouts1 = new PrintWriter(new FileWriter(handoutsDirectory + "/"
					+ localFileName + "-" + slides + ".ps", true), true);
		} catch (IOException IE) {
			System.out.println("\nException creating ^handoutsPPT1.ps:" + IE
					+ "\n");
		}

		boolean scale_01 = OFF;
		int lines_skip = 0;
		int counter_scale = 0;
		int counter_lines = 0;

		try {
			while ((temp = inputFile.readLine()) != null) {
				if (scale_01 == OFF) {
					if (temp.indexOf("%%Page:") >= 0) {
						scale_01 = ON;
					}
					handouts1.println(temp);
				} else if (scale_01 == ON) {
					// After an inserted block, the next two source lines are dropped (counted by
					// counter_lines), so the inserted translate and rotate stand in their place.
					if (lines_skip != 0) // exactly skip two lines after the
					{ // tag is printed
						counter_lines++;
						if (counter_lines == 2) {
							lines_skip = 0;
							counter_lines = 0;
						}
					} else if (temp.indexOf("PStoPSmatrix setmatrix") >= 0) // insert
					{ // translate,
						// rotate
						handouts1.println(temp);
						// Java evaluates left to right, so the first increment gives x and the
						// second gives y; on a 2-up page the first slot gets 85.294 740.0 and the
						// second gets 85.294 390.0.
						handouts1.println(scaleparam[counter_scale++] + " "
								+ scaleparam[counter_scale++] + " translate");
						handouts1.println("270 rotate");
						if (slides == 1)
							handouts1.println("0.752941 dup scale");
						lines_skip = 1;
					} else {
						// Each new page starts again from the first slot pair.
						if (temp.indexOf("%%Page:") >= 0) {
							counter_scale = 0;
						}
						handouts1.println(temp);
					}
				}
			}
			handouts1.close();
			inputFile.close();
		} catch (IOException e) {
			System.out
					.println("Exception inserting rotates, translates in the nup .ps files:"
							+ e);
		}

	}

	/**
	 * Sets pageCount from a PDF read line by line as text. For a %PDF-1.3 or later header it
	 * counts lines mentioning MediaBox; for older headers it keeps the largest number following
	 * any /Count, e.g. /Count 12 /Kids gives 12.
	 */
	public static void getMultiPagePDFPageCount(String multipageFilePath) {

		String temp = "";

		try {
			inputFile = new BufferedReader(new FileReader(multipageFilePath));
		} catch (FileNotFoundException e) {
			System.out
					.println("\nException opening multipage input stream named \""+multipageFilePath+"\" ex:\""+e+"\"\n");
		}

		if (inputFile == null) {
			pageCount = 0;
			return;
		}
		
		try {
			boolean isNewPdf = false;
			pageCount = 0;
			
			while ((temp = inputFile.readLine()) != null) {
				int found = -1;
				found = temp.indexOf("%PDF-1.");
				if (found == 0) {
					// Compares the minor version digit as text, e.g. %PDF-1.4 gives 4, which is at
					// least 3; the header line decides how every line after it is counted.
					isNewPdf = (temp.substring(7, 8).compareTo("3") >= 0);
					printStatus("processing "+temp);
				}
				
				if (isNewPdf) {
					found = temp.indexOf("MediaBox");
					if (found >= 0) {
						pageCount++;
					}				
				}
				else // PDF file older than 1.3
				{
					int i;
					
					if ((found = temp.indexOf("/Count")) >= 0) {
						// Steps past the key and trims, then takes the run of leading digits; if
						// there are no digits there, the resulting NumberFormatException is
						// reported and the line is skipped.
						String pageCount_digit = temp.substring(found + Count_tag.length()).trim();
						// count the leading digits
						for (i=0; (i < pageCount_digit.length()) && Character.isDigit(pageCount_digit.charAt(i)); i++);
						try {
							int parseCount = Integer.parseInt(pageCount_digit.substring(0,i));

							if (parseCount > pageCount) {
								pageCount = parseCount;
							}
						} catch (NumberFormatException e) {
							System.err.println("\ncannot determine page count: |" +e+ "| from pageCount = |"	+ pageCount_digit + "| and i = "+i+"\n");
						}
					}
					
				}
			}
		} catch (IOException e) {
			System.out.println("\nException while reading multipage PDF file:"
					+ e + "\n");
		}

		printStatus(" found "+pageCount+" pages in "+multipageFilePath);
	}

	// TO READ THE LATEX FILE FROM WHICH .PS was generated. Need to read this in
	// order to get titles. corresponds to ppt.rtf.
	public static void readLatex(String latex_filename) {

		// Collects one title per slide from a LaTeX source with a three-state scan. Nothing counts
		// before a line that is exactly \begin{document}. After that, each \begin{slide} adds one
		// to pageCount, and the first slidehead line that follows supplies the title, or
		// \end{slide} supplies a placeholder.
		printStatus(" reading the Latex file to fetch the slide titles");

		String temp = "";

		final int startSearchTeX = 1;
		final int searchMainTag = 2;
		final int searchSubTag = 3;
		int state = startSearchTeX;

		int i;
		int k = -1;
		int j = -1;

		int slideheadTag = 0;

		String title;
		Vector titles = new Vector();

		try {
			inputFile = new BufferedReader(new FileReader(latex_filename));
		} catch (FileNotFoundException e) {
			System.out
					.println("\nException opening input stream to Latex file:"
							+ e + "\n");
		}

		try {
			while ((temp = inputFile.readLine()) != null) {
				if (state == startSearchTeX) {
					if (temp.equals("\\begin{document}")) {
						state = searchMainTag;
						continue;
					}
				}

				if (state == searchMainTag) {
					if (temp.indexOf("\\begin{slide}") >= 0) {
						pageCount++;
						state = searchSubTag;

						// A title on the \begin{slide} line falls through into the searchSubTag
						// block below with the same line; otherwise the next line is read first.
						if (temp.indexOf("slidehead") >= 0) // flag if title on
						{ // same line as
							// \begin{slide}
							slideheadTag = 1;
						} else {
							continue;
						}
					}
				}
				if (state == searchSubTag) {
					i = -1;
					j = -1;
					if ((i = temp.indexOf("slidehead")) >= 0) {
						int titleStart = 0;
						int titleEnd = 0;

						// With the title on the same line, the braces are searched after
						// \begin{slide}, so \begin{slide}\slidehead{Intro} yields Intro rather
						// than slide.
						if (slideheadTag != 0) {
							slideheadTag = 0;
							k = temp.indexOf("\\begin{slide}")
									+ (new String("\\begin{slide}")).length(); // index
							// where
							// \begin{slide}
							// ends
							titleStart = temp.indexOf("{", k); // start of title
							titleEnd = temp.indexOf("}", k); // end of title
						}

						else {
							// Otherwise the title lies between the first { and the first } on the
							// line, e.g. \slidehead{Results} gives Results.
							titleStart = temp.indexOf("{");
							titleEnd = temp.indexOf("}");
						}

						title = new String(temp.substring(titleStart + 1, titleEnd));
						state = searchMainTag;
						titles.add(title.trim());
					} else if (temp.indexOf("\\end{slide}") >= 0) {
						// A slide that ends without a slidehead still gets a title, so titles stay
						// in step with counted slides.
						title = new String("Latex Slide");
						state = searchMainTag;
						titles.add(title);
					}
				}
			}

			inputFile.close();

			titles.trimToSize();
			// The array is sized by pageCount, which this method adds to. The last slot gets "" so
			// it is not null when one title fewer than slides was found; with no slide there is none.
			slideTitles = new String[pageCount];
			
			if (pageCount > 0 && slideTitles[pageCount-1] == null) {
				slideTitles[pageCount-1] = new String ("");
			}

			titles.copyInto(slideTitles);

			printStatus(" number of titles = "+slideTitles.length);

		}

		catch (IOException e) {
			System.out.println("\nException reading LaTeX file:" + e + "\n");
		}
		cleanupTitles();
	} // end method
	// END TO READ THE LATEX FILE

	// copy the input .ps to ^NEW.ps
	public static void makeNEWps(String psFile) { // generates
																				// ^NEW.ps
																				// from
																				// PS
																				// info
																				// in
																				// file

		PrintWriter newPsWriter = null;
		String temp;

		// Copies the source PostScript to ^NEW.ps in two passes. The first pass looks for a dvips
		// creator line and, if it finds one, takes pageCount from %%Pages:, e.g. %%Pages: 12 gives
		// 12. The second pass copies every line for LaTeX output; for other sources it drops the
		// page marker lines and adds one to pageCount for each %%EndPageSetup.
		int filetype = PostscriptFromPowerPoint;
				
		if (!(new File(psFile)).exists()) {
			System.out.println("\n .ps file entered does not exist");
			return;
		}

		try {
			inputFile = new BufferedReader(new FileReader(psFile));
		} catch (FileNotFoundException e) {
			System.out.println("\nException opening postscript input:" + e
					+ "\n");
		}

		// ^NEW.ps is opened for appending below, so a leftover copy must be removed first or the
		// new output would be added to its end.
		File pfp = new File(psFilePath);
		if (pfp.exists()) {
			pfp.delete();
			printStatus(" previous version of ^NEW.ps \""+pfp+"\"  found and deleted");
		}

		printStatus(" generating ^NEW.ps");

		try {
			// write the intermediate
			newPsWriter = new PrintWriter(new FileWriter(psFilePath, true), true);
		} catch (IOException IOE) {
			System.out.println("\nException creating ^NEW.ps:" + IOE + "\n");
		}

		/*
		 * detect Latex output and take the number of pages from it
		 */
		try {
			int found = 0;

			while ((temp = inputFile.readLine()) != null) {

				if (temp.indexOf("%%Creator") >= 0) {
					found = -1;
					found = temp.indexOf("dvips");
					if (found >= 0) {
						found = -1;
						found = temp.indexOf("Radical Eye Software");
						if (found >= 0) {
							filetype = PostscriptFromLatex;
							continue;
						}

					}

				}

				// Checked only once the creator line has marked the file as LaTeX output; the
				// second token is the page count, and the scan stops there.
				if (filetype == PostscriptFromLatex
						&& temp.indexOf("%%Pages:") >= 0) {
					StringTokenizer st = new StringTokenizer(temp);
					st.nextToken();
					String pageCount_str = new String(st.nextToken().trim());
					pageCount = Integer.parseInt(pageCount_str);

					break;
				}
			} // end while

			inputFile.close();
		} catch (IOException e) {
			System.out.println("\nException reading input Postscript file:" + e
					+ "\n");
		}

		try {
			inputFile = new BufferedReader(new FileReader(psFile));
		} catch (FileNotFoundException e) {
			System.out.println("\nException reopening stream input file:" + e
					+ "\n");
		}

		try {
			int page_cnt = 1; // PowerPoint tags pages from one

			// For LaTeX output every line is copied unchanged.
			if (filetype == PostscriptFromLatex) { // ps from latex

				int slidecnt = 0;
				while ((temp = inputFile.readLine()) != null) {
					if (temp.equals("%%Page: " + page_cnt + " " + page_cnt)) {
						newPsWriter.println(temp);
						page_cnt++;
					} else {
						newPsWriter.println(temp);
					}
				}

			}

			else if (filetype == PostscriptFromPowerPoint) { // powerpoint

				while ((temp = inputFile.readLine()) != null) {

					// A marker line is dropped only when it names the next expected page, e.g.
					// (%%[Page: 3]%%) = after pages 1 and 2 were dropped; the last-page marker is
					// dropped wherever it appears.
					if (temp.equals("(%%[Page: " + page_cnt + "]%%) = ")
							|| temp.equals("(%%[LastPage]%%) = ")) {
						page_cnt++;
						continue;
					}

					else if (temp.equals("%%EndPageSetup")) {
						pageCount++;
						newPsWriter.println(temp);

					} else {
						newPsWriter.println(temp);
					}
				}

			}

			inputFile.close();
			newPsWriter.close();

		} catch (IOException e) {
			System.out.println("\nException reading input ps file:" + e + "\n");
		}

		newPsWriter.close();

		printStatus(" number of pages = "+pageCount);
		printStatus(" completed generating ^NEW.ps "+(new File(psFilePath)).length()+" bytes");

	}

	/*
	 * make ^NEW.pdf from ^NEW.ps with ghostscript
	 */
	
	public static void makeNEWpdf() {
		String NEWpath;	
		String PDFpath;

		// Runs Ghostscript's pdfwrite on ^NEW.ps to make a letter-size ^NEW.pdf unless the input
		// already was a PDF. In both cases it then opens the target only to report its size,
		// returning early if the file is missing.
		printStatus(" generating ^NEW.pdf");

		if ((OSName.indexOf("windows") > -1)) {

			NEWpath = new String(psFilePath);
			PDFpath = pdfFilePath;
		}

		else {
			NEWpath = new String(psFilePath);
			PDFpath = new String(pdfFilePath);
		}

		/*
		 * convert unless the input already was a PDF
		 */

		if (!(inputFileExtension.equals("PDF"))) {

			
			File NEWpathFile = new File(NEWpath);
			
			
			try {
				System.err.println("MKS_2PDF: input ps file is |"+ NEWpathFile.getCanonicalPath() + "|");
			} catch( IOException IOE ) {
				System.err.println( "SNAFU: couldn't get my own filename");
			}
			
			if (!NEWpathFile.exists()) {

				System.err.println("MakeSlides():makeNEWpdf(): input ps file does not exist: \""+NEWpath+"\"");
																					
				return;
			}
			
			try {
				// create pdf file
				String gsCommand;

				gsCommand = gsPath+gsDirectory+" -sDEVICE=pdfwrite -sPAPERSIZE=letter -sOutputFile="
							+PDFpath+" -sNOPAUSE -sBATCH "+ NEWpath;

				System.err.println("MKS_2PDF: do \""+gsCommand+"\"");

				process = Runtime.getRuntime().exec(gsCommand);
			}//end of try
			
			catch (IOException e) {
				System.out
						.println("\nException generating ^NEW.pdf; check Ghostscript path:"
								+ e + "\n");
				return;
			}//end of catch

			makeCaptureThreads(process.getErrorStream(), "Error", process
					.getInputStream(), "Output");

			try {
				process.waitFor();
			} catch (InterruptedException ex) {
			}
		}

		FileInputStream target = null;
		long sizetarget = -1;
		
		/* check that the pdf was generated */
		try {
			target = new FileInputStream (PDFpath);
		} catch (FileNotFoundException FNFE ) {
			System.err.println("makeNEWPDF(): PDF output file \""+PDFpath+"\" not found");
			return;
		} 
		
		try {
			sizetarget = target.getChannel().size();
		} catch (IOException IOE ) {

			System.err.println("makeNEWPDF(): unexpected IO exception sizing pdf output file \""+PDFpath+"\": "+IOE);
		}

		try {
			target.close();
		} catch (IOException IOE ) {
			/* only opened for sizing */
		}

		printStatus(" completed generating the ^NEW.pdf \""+PDFpath+"\" size: "+sizetarget);
		printStatus(" generating the individual slide pdf files");

	}

	/**
	 * Splits the presentation into one PDF per page in the slides directory, with one Ghostscript
	 * run per page that sets both first and last page to i; files are named by zero-padded page
	 * number. Each result is then read as text, and if its largest /Count exceeds 1, every /Count
	 * value in it is rewritten to 1.
	 */
	public static void makePDFs(String presentationPDFFilePrefix) {

		
		String temp = "";

		printStatus("makePDFS(): paginating |"+presentationPDFFilePrefix+"| with "+ pageCount+" pages");

		try {
			String commandMakePDFs = null;
			String singlePDFPath = null;

			// For non-PDF input a bare name such as ^NEW.pdf is joined to the CONVERT directory;
			// on Windows the full path is quoted so blanks survive the command line.
			if (!(inputFileExtension.equals("PDF"))) {

				if ((OSName.indexOf("windows") > -1)) {
					presentationPDFFilePrefix = "\"" + convertDirectory
							+ DirDelimStr + presentationPDFFilePrefix + "\"";

				} else {
					presentationPDFFilePrefix = convertDirectory + DirDelimStr
							+ presentationPDFFilePrefix;
				}
			} else if ((OSName.indexOf("windows") > -1)) {

				presentationPDFFilePrefix = "\"" + presentationPDFFilePrefix
						+ "\"";
			}

			// Pads page numbers so names sort in page order: with 42 pages, page 7 becomes 07.pdf;
			// with 120 pages it becomes 007.pdf.
			NumberFormat nf = NumberFormat.getNumberInstance();
			if (pageCount >= 100) {
				nf.setMinimumIntegerDigits(3);
			} else if (pageCount >= 10) {
				nf.setMinimumIntegerDigits(2);

			} else {
				nf.setMinimumIntegerDigits(1);
			}

			fileNumberDigits = nf.getMinimumIntegerDigits();
			
			for (int i = 1; i <= pageCount; i++) {

				temp = nf.format(i);

				if ((OSName.indexOf("windows") > -1)) {
					singlePDFPath = new String(
							"\""+outputSlidesDirectory + DirDelimStr + temp + ".pdf"+"\"");
				} else {
					singlePDFPath = new String(outputSlidesDirectory
							+ DirDelimStr + temp + ".pdf");
				}

				commandMakePDFs = gsPath
						+ gsDirectory
						+ " -dPDFSETTINGS=/screen -sDEVICE=pdfwrite -sPAPERSIZE=letter -sOutputFile="
						+ singlePDFPath + " -dFirstPage=" + i
						+ " -dLastPage=" + i + " -dBATCH -dNOPAUSE "
						+ presentationPDFFilePrefix;

				process = Runtime.getRuntime().exec(commandMakePDFs);

				makeCaptureThreads(process.getErrorStream(), "Error", process
						.getInputStream(), "Output");

				try {
					process.waitFor();
				} catch (InterruptedException ex) {
				}
			
				long sizetarget = 0; 
				String singlepagePath;
				// On Windows the name was quoted for the command line, so the quotes are stripped
				// before it is used as a file path.
				if ( (OSName.equals("linux")) | (OSName.equals("mac os x") ) ) {
					sizetarget = (new File(singlePDFPath)).length();
					singlepagePath = new String (singlePDFPath);
				}
				else {
					sizetarget = (new File(singlePDFPath.substring(1,singlePDFPath.length()-1))).length();
					singlepagePath = new String (singlePDFPath.substring(1,singlePDFPath.length()-1));
				}

				printStatus(" making "+singlePDFPath+" size:"+sizetarget);
				
				// Get number of pages in resulting pdf file
				// reopen output file

				temp = "";
				int count = 0;
				int i2 = 0;
				int k = -1;

				String pageCount_digit = "";

				BufferedReader reader;

				try {			

					reader = new BufferedReader(new FileReader(singlepagePath));
				}

				catch (FileNotFoundException e) {
					System.out.println("\nException opening singlepage input stream named "+singlepagePath+":" + e + "\n");
					continue; /* press on */

				}

				// Keeps the largest number that follows any /Count in the single-page file; a
				// value above 1 triggers the rewrite below.
				try {
					while ((temp = reader.readLine()) != null) {
						if ((i2 = temp.indexOf("/Count")) >= 0) {

							pageCount_digit = temp.substring(i2 + Count_tag.length()).trim();
							int i4;

							for (i4 = 0; (i4 < pageCount_digit.length()) && Character.isDigit(pageCount_digit.charAt(i4)); i4++);
							try {

								int parseCount = Integer.parseInt(pageCount_digit.substring(0,i4));

								if (parseCount > count) {
									count = parseCount;
								}
							}

							catch (NumberFormatException e) {
								System.err.println("\ncannot determine PDF page count from |"+pageCount_digit);
							}
						}
					}
				}

				catch (IOException e) {
					System.out.println("\nException while reading singlepage PDF file:" + e + "\n");
				}
				
				if (count > 1) {

				// Correct the incorrect /Count tags: rewrite the file with
				// every /Count value set to 1

				System.out.println("found bad /Count correcting to 1 in "+singlepagePath +"\n");
					reader.close();
					// The original is renamed to .old and copied back into a new file under the
					// original name, one line at a time.
					File oldSingleFile = new File(singlepagePath);
					String oldSingle = singlepagePath + ".old";
					oldSingleFile.renameTo(new File(oldSingle));
					oldSingleFile = new File(oldSingle);
					File pdfFoutput = new File(singlepagePath);
					// The FileWriter creates or truncates the file under the original name before
					// RandomAccessFile reopens it for writing.
					new BufferedWriter(new FileWriter(pdfFoutput));

					byte buf[] = new byte[100000]; //The count tag can be in any
											// where. We cannot blindly
											// assume
											// it is at the beginning So
											// we copy the whole file.
					RandomAccessFile read = null;
					RandomAccessFile write = null;
					int bufLen = 0;
					int c = -1;

					try {
						read = new RandomAccessFile(oldSingleFile, "r");
					}

					catch (FileNotFoundException e) {
						System.out.println("\nException reopening singlepage input file named \""+oldSingle+"\" ex:\""+e+"\"\n");
					}

					try {
						write = new RandomAccessFile(pdfFoutput, "rw");
					}

					catch (FileNotFoundException e) {
						System.out.println("\nException reopening singlepage output file named \""+singlepagePath+"\" ex:\""+e+"\"\n");
					}

					try {

						// Bytes are collected one line at a time; a line of 100000 bytes or more
						// ends the copy with a message.
						while ((c = read.read()) >= 0) {
							buf[bufLen++] = (byte) c;
							if (bufLen >= buf.length) {
								System.out
										.println("Copy buffer inadequate - cannot correct singlepage "+singlepagePath);
								break;
							}

							// At each newline, the buffered line is checked for /Count and then
							// written out.
							if (c == '\n') {
								String temp1 = new String(buf, 0, bufLen);
								if ((k = temp1.indexOf("/Count")) >= 0) {

									// The digits are blanked in place and a 1 is written just
									// after them. With one blank after the key, /Count 3 becomes
									// /Count 1 and /Count 12 becomes /Count followed by two blanks
									// and 1, so the line length is unchanged.
									pageCount_digit = temp1.substring(k	+ Count_tag.length()).trim();
									int j3;
									for (j3 = 0;(j3 < pageCount_digit.length()) && Character.isDigit(pageCount_digit.charAt(j3));j3++) {
										/* replace the digits with blanks */
										buf[k + Count_tag.length() + j3] = ' ';
									}
									buf[k + Count_tag.length() + j3] = '1';
								}

								write.write(buf, 0, bufLen);
								bufLen = 0;// reset buffer pointer
							}
						} // end write while

					} // end try

					catch (IOException e) {
						System.out
								.println("\nException while reading singlepage PDF file:" + e + "\n");
					}

					read.close();
					write.close();
					(new File(oldSingle)).delete();
			
				} // end if
				else {
					reader.close();
				}
			}

		}

		catch (IOException e) {
			System.out.println("\nException generating ^NEW.pdf:" + e + "\n");
		}

		printStatus(" completed generating the slide pdf files");
	}

	// end makePDFs

	
	public static void makePSFromPDF (String pdffile, String psfile) {
		
		// Writes a letter-size PostScript version of a PDF with Ghostscript's ps2write and waits
		// for it; main uses it to give the handout phases their ^NEW.ps.
		System.err.println("makePSFromPDF(): generating ps file \""+psfile+"\" from \""+pdffile+"\"");
		
		try {
			String commandMakePS = gsPath+gsDirectory;

			/*
			 * letter paper size
			 */

			commandMakePS = commandMakePS
					+ " -sDEVICE=ps2write -sPAPERSIZE=letter -sOutputFile="
					+ psfile + " -dQUIET -dBATCH -dNOPAUSE " 
					+((OSName.indexOf("windows") > -1) ? "\""+pdffile+"\"" : pdffile); /* quoted on Windows for paths with blanks */
		
			System.err.println("MKPSFROMPDF: trying |"+commandMakePS+"|");

			process = Runtime.getRuntime().exec(commandMakePS);

			makeCaptureThreads(process.getErrorStream(), "Error", process.getInputStream(), "Output");

			try {

				process.waitFor();

			} catch (InterruptedException ex) {
			}

		} catch (IOException e) {
			System.out.println("\nException generating ps from pdf file:" + e	+ "\n");
		}
		printStatus("makePSFromPDF(): completed generating ps file from pdf");
	}
	
	/**
	 * When titles are usable, renames each page PDF in the slides directory to number_title.pdf,
	 * e.g. 07.pdf to 07_Intro.pdf. It also records pages over maxPdfFileSize and passes them to
	 * makeJPEGSDeleteLargePDFS. Titles are usable only if their total length isn't zero and their
	 * count, after allowing for an empty first slot, equals pageCount.
	 */
	public static void renameAndPostProcessing() {

		printStatus(" reviewing files in directory "+ outputSlidesDirectory);

		String temp = "";
		long pdfsize = 0;
		int oversize = 0;
		String[] files_conv_presentation = null;
		int j = 0;
		int i = -1;
		int tmpTitleCount = -1;
		int titleIndex = 0;

		files_conv_presentation = (new File(outputSlidesDirectory)).list(); //list
																				// the
																				// files
																				// in
																				// the
																				// directory

		i = -1;

		/* were any NEW pdf files made to rename?. If not we are all done. */
		
		
		if (pageCount == 0) {
			return;
		}

		tmpTitleCount = slideTitles.length;
		titleIndex = 0; /* start with first page */

		/* do we have a blind title (formatted just like other content) */
		
		int presentedTitles;

		// An empty first title marks the array from readNEWTitles, which has pageCount + 1 slots
		// with slot 0 unused: with 12 pages, its 13 slots give a count of 12, and titles are taken
		// from index 1.
		if (tmpTitleCount > 0 && slideTitles[0].length() == 0) {
			tmpTitleCount--; /*
							 * one short as we know there should be more
							 * slides/
							 */
			titleIndex = 1; /* first title is empty: start with the next one */
		}
		// presentedTitles totals the title lengths; zero means there are no usable titles and
		// pages keep their numbers.
		presentedTitles=0;
		for (i=0;i<tmpTitleCount;++i) {
			System.err.println("title ["+i+"] is |"+slideTitles[i]+"|");
			presentedTitles += slideTitles[i].length();
		}
		if ( presentedTitles==0) {
			System.err.println("there are NO titles");
		}
			Arrays.sort(files_conv_presentation); // zero-padded page numbers: name order is page order

			for (i = 0; i < files_conv_presentation.length; ++i) {

			int i2 = 0;
			int i3 = 0;

			i2 = files_conv_presentation[i].lastIndexOf('.');

			// Only names with a dot that is neither first nor last and a .pdf extension in any
			// letter case are considered, and ^NEW.pdf is excluded.
			if (i2 > 0 && (i2 < files_conv_presentation[i].length() - 1)) {
				i3 = files_conv_presentation[i].substring(i2 + 1).toLowerCase()	
						.compareTo("pdf");

				if (i3 == 0 && !(files_conv_presentation[i].equals("^NEW.pdf"))) {

					/* we have a pdf file that we want to process */
					
						pdfsize = (new File(outputSlidesDirectory + DirDelimStr+ files_conv_presentation[i])).length();
						
						int k = files_conv_presentation[i].lastIndexOf(".pdf");

						String pdf_file_prefix = files_conv_presentation[i]	.substring(0, k);

						if (((presentedTitles!=0)) && slideTitles != null && (tmpTitleCount == pageCount)) {

							
							// An oversize page is listed under its titled name, the name it is
							// about to receive, so the JPEG step finds it after the copy.
							if (pdfsize > maxPdfFileSize) { /*
																 * is the job too
																 * big?
																 */
								oversize++;
								oversizeFilesWithExtension.append(pdf_file_prefix + "_"+ slideTitles[titleIndex] + ".pdf"+ ",");
								oversizeFilesNoExtension.append(pdf_file_prefix	+ "_" + slideTitles[titleIndex] + ",");
							}

							if (!outputTypesIncludes(8)) {
								if (titleIndex<slideTitles.length){
									// Titles are given out one per PDF, in page order. The
									// list was taken before copying, so
									// renamed files are not visited again.
									fileCopy(files_conv_presentation[i], pdf_file_prefix+ "_" + slideTitles[titleIndex++] + ".pdf");
								}
							}
						} 
						else if (pdfsize > maxPdfFileSize) { /* titles unusable: keep the numbered file name */
							// Without usable titles, an oversize page is listed under its numbered
							// name.
							oversize++;
							if (i < files_conv_presentation.length) {
								oversizeFilesWithExtension.append(files_conv_presentation[i]+ ",");
								oversizeFilesNoExtension.append(pdf_file_prefix+ ",");
							}
						}

					} // end if pdf ext. in lower case
				} // end if pdf ext. exist also
			} // end for

		// A zero titleIndex means no page received a title; for non-PDF input the possible causes
		// are printed.
		if ((((titleIndex) == 0) && (!inputFileExtension.equals("PDF")))) {
			System.out.println("\n PDFS were not renamed for one of these reasons:");
			System.out.println("  1. appropriate titles may not have been found in the .rtf or .tex file");
			System.out.println("  2. mismatch between the number of titles in .rtf or .tex and number of slide in ps");
			System.out.println("  3. PDFs were extracted from a .ps or .pdf file with no .rtf or .tex\n");

		} else {
			printStatus(" PDF renaming completed");
		}
		
		printStatus(" number of pdf files exceeding the size limit = "+oversize);

		if (oversize > 0) {
			System.out.println( " List of pdf files exceeding the size limit "+ maxPdfFileSize+ " to be converted to JPEG:\n");

			StringTokenizer st = new StringTokenizer(oversizeFilesWithExtension.toString(), ",");

			while (st.hasMoreTokens()) {
				String pdfJpeg = st.nextToken();
				printStatus(" "+pdfJpeg);
			}

			makeJPEGSDeleteLargePDFS();// converts pdfs exceeding the size limit
			/*
			 * to JPEGS and delete the pdfs exceeding the size limit
			 */

			/*
			 * the PowerPoint JPEG files are no longer needed; delete them.
			 */
			if (inputFileExtension.equals("RTF")) {
				// For RTF input, the slide images left in CONVERT/^JPEG that weren't moved into
				// place are deleted, followed by the directory itself.
				File lotsoffiles[] = (new File(convertDirectory+"/^JPEG")).listFiles();
				for (i=0;i<lotsoffiles.length;++i) {
					if ( ! lotsoffiles[i].delete()) {
						System.out.println("unable to delete unneeded JPEG files from PowerPoint");
					}
				}
				(new File(convertDirectory+"/^JPEG")).delete();

			} /* get rid of PPT conversion remnants */
		}

		if (cantDelete != null) {
			System.out.println("*** FINAL DELETE TRY:" + cantDelete.delete());
		}
	}
	
	// end renameAndPostProcessing()

	public static void fileCopy(String fromFileName, String toFileName) {

		// Moves a file within the slides directory by copying it one byte at a time and then
		// deleting the source; an IOException is reported and leaves the source in place.
		byte buf[] = new byte[1];
		int cur = 1; // set to non-zero so as to enter the while loop

		try {
			File from = new File(outputSlidesDirectory, fromFileName);
			File to = new File(outputSlidesDirectory, toFileName);

			RandomAccessFile inputstream = new RandomAccessFile(from, "rw");
			RandomAccessFile outputstream = new RandomAccessFile(to, "rw");

			cur = inputstream.read(buf);
			while (cur > 0) {
				outputstream.write(buf);
				cur = inputstream.read(buf);

			} // end of while

			outputstream.close();
			inputstream.close();

			from.delete();

		} // try

		catch (IOException e) {
			System.out.println("renaming of file " + fromFileName	+ " failed due to IOException");
		}

	}

	/**
	 * Replaces each listed oversize PDF with a JPEG of the same base name. For RTF input it first
	 * tries to move the matching slide image out of CONVERT/^JPEG. Otherwise, or if that fails,
	 * Ghostscript renders the PDF at 800x600 with quality 100. The PDF is then deleted.
	 */
	public static void makeJPEGSDeleteLargePDFS() {

		printStatus(" converting the PDF files exceeding the " + maxPdfFileSize
				+ " limit to JPEG files and deleting those PDF files\n");
		// convert the oversize .pdf files into corresponding jpeg files

		StringTokenizer st = new StringTokenizer(oversizeFilesWithExtension
				.toString(), ",");
		StringTokenizer st2 = new StringTokenizer(oversizeFilesNoExtension
				.toString(), ",");
		String str_out;
		String str_in;

		// Walks both lists in step; cleanupTitles has turned commas in titles into underscores, so
		// each comma-separated token is one whole file name.
		while (st.hasMoreTokens() && st2.hasMoreTokens()) {
			str_out = new String(st2.nextToken().trim());

			str_in = new String(st.nextToken().trim());

			str_out = str_out + ".jpg";
			String str_gs_out = new String (outputSlidesDirectory + DirDelimStr + str_out);
			
			boolean mustUseGhostscript = true;
			
			if (inputFileExtension.equals("RTF")  ) // reuse the slide
															// images PowerPoint
															// left in ^JPEG
			{
				Integer slideNumber = null;
				mustUseGhostscript = false; // till you can't use it.
				try {
					/* the slide number is in the first digits of the name */
					String baseName = str_out.substring(0, fileNumberDigits );
					slideNumber = new Integer(baseName);
					
				} catch (NumberFormatException NFE) {
					System.out.println("number conversion error in filename "+str_out);
					mustUseGhostscript = true;
				}
					
				if (! mustUseGhostscript) {
	
							if (new File(convertDirectory + "/^JPEG/Slide" + slideNumber.toString() + ".jpg").renameTo(new File(str_gs_out) )) {
									
		
							} else {
								System.out.println("rename of "+convertDirectory + "/^JPEG"+"/Slide"+slideNumber.toString()+".jpg"+" to "+str_gs_out+" failed");
								mustUseGhostscript = true;
							}
					}
			} // PPT
			
			if (mustUseGhostscript) {


				try {
						
						String jpegCmd = new String(gsPath+ gsDirectory+" -sDEVICE=jpeg -g800x600 -dJPEGQ=100 -sOutputFile="+str_gs_out+" -dNOPAUSE -dBATCH "+outputSlidesDirectory + DirDelimStr+str_in);
						
						process = Runtime.getRuntime().exec(jpegCmd);

				} catch (IOException e) {
					System.out.println("\nException in JPEG processing:"+ e + "\n");
					return;
				}
	
				makeCaptureThreads(process.getErrorStream(), "Error", process
						   .getInputStream(), "Output");
	
				try {
					process.waitFor();
				} catch (InterruptedException ex) {
				}

				printStatus(" made " + str_out + "\r");
				} // mustUseGhostscript == true

				File pdfFileToDelete = new File(outputSlidesDirectory + "/"+ str_in);
				
			if (pdfFileToDelete.exists()) {
				
				if (!pdfFileToDelete.delete()) {

					// Only the first PDF that can't be deleted is remembered, for a last retry in
					// renameAndPostProcessing.
					if (cantDelete == null) {
						cantDelete = (new File(outputSlidesDirectory + "/" + str_in));
					} 
				}
			}

		} // end while

		printStatus(" completed converting oversize PDF file to JPEG");

	} // end method

	/**
	 * Builds slideTitles from an RTF in two passes. The first finds the first line mentioning
	 * heading 1, takes its style control word as the marker, and counts the later lines containing
	 * the marker. The second extracts the text of each such line, and cleanupTitles then makes the
	 * titles file-name safe.
	 */
	public static void readRTF(String rtf_filename) {

		printStatus(" reading the RTF file to fetch the slide titles");

		String temp = "";
		String pointer = null;
		String tempStrTokenVar = "";

		int i;
		int k = -1;
		int j = -1;
		int titleCountSearchPhase = 0;

		// Reading .rtf file to get the pointer ie. 'heading 1' or
		// 'Heading 1:'

		try {
			inputFile = new BufferedReader(new FileReader(rtf_filename));

		} catch (FileNotFoundException e) {
			System.out.println("\nException opening input stream to RTF file:"
					+ e + "\n");
			printStatus("no .rtf file found; no titles for slides");
			return;
		}

		try {
			while ((temp = inputFile.readLine()) != null) {
				if (temp.indexOf("heading 1") >= 0 && headingFound == false) {
					headingFound = true;
					StringTokenizer st = new StringTokenizer(temp, " ");
					pointer = new String(((st.nextToken()).trim()));
					// The marker is the first token without its first character, up to its last
					// backslash: for {\s1\sbasedon0 this gives \s1.
					pointer = pointer.substring(1, pointer.lastIndexOf("\\"));
					continue;
				}

				/*
				 * every line containing the pointer starts a slide title
				 */

				if ((headingFound) && temp.indexOf(pointer) >= 0) {
					// Each counted line sizes one slot of slideTitles, which the second pass fills
					// in the same order.
					titleCountSearchPhase++;
				}
			}

			inputFile.close();

			printStatus(" number of titles = "+titleCountSearchPhase);

		} catch (IOException e) {
			System.out
					.println("\nException reading .rtf file to get pointer:"
							+ e + "\n");
		}

		slideTitles = new String[titleCountSearchPhase];

		try {
			inputFile = new BufferedReader(new FileReader(rtf_filename));
		} catch (FileNotFoundException e) {
			System.out.println("\nException opening input stream .rtf file:"
					+ e + "\n");
		}

		if (headingFound) {
			try {
				int titlesInSlide = 0; 
				int pointerEncountered = 0; // flag to skip first line of
										// heading in rtf
				while ((temp = inputFile.readLine()) != null) {
					// The first line containing the marker is skipped, matching the first pass,
					// which took the marker from the heading 1 line without counting that line.
					if (((temp.indexOf(pointer)) >= 0)
							&& pointerEncountered == 0) { // this takes care of
						// the
						pointerEncountered = 1;// non-unique nature of the
						// first heading in the
					} else {
						i = temp.indexOf(pointer); // rtf.
						if (i >= 0) {

							int j1 = temp.indexOf(" ",i);
							tempStrTokenVar = temp.substring(i);

							// The title candidate runs from the first { after the marker through
							// the end of \par; if either is missing, the candidate is an empty
							// string, which extractTitles flags as an exception.
							int k1 = tempStrTokenVar.indexOf('{');

							int i3 = tempStrTokenVar.indexOf("\\par");

							if ((k1 >= 0) && (i3 >= 0)) {
								tempStrTokenVar = tempStrTokenVar.substring(k1,i3 + 4);
							}

							else
								tempStrTokenVar = "";

							extractTitles(tempStrTokenVar);
							if (titleException) {
								titleException = false;
								slideTitles[titlesInSlide] = new String("PowerPoint Slide");
								titlesInSlide++;
								continue;
							}

							else {
								String theTitle = new String(
										titleBuffer.toString());
								// A failed or empty extraction stores a placeholder title, so
								// every counted line still yields a title.
								if (theTitle.length() == 0) {
									slideTitles[titlesInSlide] = new String("PowerPoint Slide");
								} else {
									slideTitles[titlesInSlide] = theTitle;
								}
								titlesInSlide++;
							}
						}
					}

					// Reset after every line so the next title doesn't carry over this one's text.
					titleBuffer = new StringBuffer("");
				}

				inputFile.close();

			} catch (IOException e) {
				System.out.println("\nException reading .rtf file for titles:"+ e + "\n");
			}

			printStatus(" completed fetching the titles");
			cleanupTitles();

		} else {
			printStatus("\nheading not found; cannot collect the titles\n");
		}
	}

	/**
	 * Appends the text of one brace group at a time to titleBuffer. Without a }, it takes the text
	 * from the first blank up to \par. With one, it takes the text from the first blank up to the
	 * character before the }, adds a blank, and recurses on what follows the }. searchLine runs
	 * after each piece; any exception, such as from a missing blank, sets titleException.
	 */
	private static void extractTitles(String line) {
		try {

			if (line.length() == 0) {
				titleException = true;
				return;
			}

			int i = -1;
			int k = -1;
			int j = -1;

			String tempStrTokenVar = null;

			i = line.indexOf(" ");
			k = line.indexOf("}");
			j = line.indexOf("\\par");

			if (k == -1) {
				titleBuffer = titleBuffer.append(new String((line.substring(
						i, j)).trim()));

				searchLine();
			} else {
				titleBuffer = titleBuffer.append(new String((line.substring(i,
						k - 1)).trim())
						+ " ");

				searchLine();

				tempStrTokenVar = new String((line.substring(k + 1)).trim());

				extractTitles(tempStrTokenVar);
			}

		} catch (Exception e) {
			System.out.println("\nException: " + e + "\nwhile processing line:"	+ line);
			titleException = true;
		}

	} // end method

	/**
	 * Loads titles from the numbered title file, whose lines have the form number:title, e.g.
	 * 3:Results puts Results in slot 3. Lines without a colon are reported and skipped. The title
	 * file is deleted afterwards and the titles are cleaned.
	 */
	public static void readNEWTitles(String dir) {

		int i = 0;
		
		String temp = "";
		String titleTextFilename = "";
		String titleKey = "";
		String pdfPath = "";

		// Returns with slideTitles untouched when no pages were counted, so this must run after
		// getMultiPagePDFPageCount.
		if ((pageCount <= 0)) { //No titles - why bother
			return;
		}

		printStatus(" reading slide titles file to get titles");
		
		titleTextFilename = NEWTitleFileName;

		// Slides are numbered from 1, so one extra slot is allocated and slot 0 stays empty;
		// renameAndPostProcessing relies on that empty first entry.
		slideTitles = new String[pageCount+1];

		/* slide nos indexed from 1 */

		for (i = 0; i <= pageCount; i++) {
			slideTitles[i] = new String("");
		}

		/* read the .ttl file: lines of "number:title" */

		int i2 = 0;
		try {
			inputFile = new BufferedReader(new FileReader(titleTextFilename));
			i2 = 1;
		} catch (FileNotFoundException e) {
			System.err.println("readNEWTitles(): title file not found");
			return;
		}

		try {
			while ((temp = inputFile.readLine()) != null) {
				int i3 = temp.indexOf(":");
				if ( i3 < 0) {
					System.err.println("readNEWTitles(): malformed line \""+temp+"\"");
					continue;
				}
				
				int i4 = Integer.parseInt(temp.substring(0,i3));
				slideTitles[i4] = new String (temp.substring(i3+1));
	
			}
		} catch( IOException e ) {
			System.err.println("readNEWTitles(): I/O X \""+e+"\"");
		};

		printStatus(" completed loading titles; next:filtering");

		try {
			inputFile.close();
		} catch( IOException e ) {
			System.err.println("readNEWTitles(): failed to close titles file IOX: \""+e+"\"");
		};
			
		if ( ! new File(NEWTitleFileName).delete() ){
			System.err.println("MKS: failed to delete title file "+NEWTitleFileName);
		}
		
		cleanupTitles();
		return;
		
	}

	/**
	 * Replaces the first \line in titleBuffer with a single blank between the trimmed halves, so
	 * Part one\line two becomes Part one two; a buffer without \line is left as it is.
	 */
	private static void searchLine() {

		int i = 0;

		String tempStrTokenVar = new String(titleBuffer.toString().trim());

		i = tempStrTokenVar.indexOf("\\line");

		if (i >= 0) {
			tempStrTokenVar = new String((tempStrTokenVar.substring(0, i)
					.trim())
					+ " " + tempStrTokenVar.substring(i + "\\line".length()).trim());
			titleBuffer = new StringBuffer(tempStrTokenVar);

		}

	} // end method

	/**
	 * Makes each title usable in a file name. Characters outside printable ASCII 33 to 126 become
	 * _, as do the listed reserved characters (the blank among them), and the result is cut to 15
	 * characters and trimmed. For example, Hello World: Intro becomes Hello_World__In.
	 */
	private static void cleanupTitles() {

		printStatus(" cleaning up the titles");

		int i;
		char badFileNameChars[] = { '\\', '/', ':', '*', '?', '"', '<', '>',
				'|', ' ', '&', ',' };

		for (i = 0; i < slideTitles.length; ++i) {

			String temp = new String(slideTitles[i]);
			String temp2;

			int j = 0;

			for (j = 0; j < temp.length(); j++) {
				char c = temp.charAt(j);
				// String.replace changes every occurrence of that character at once, so later
				// positions holding it are already fixed.
				if ((c < 33) || (c > 126)) {
					temp = new String(temp.replace(temp.charAt(j), '_'));
				}
			}

			
			for (j = 0; j < badFileNameChars.length; ++j) {
				temp2 = new String(temp.replace(badFileNameChars[j], '_'));
				// The 15-character cut is applied after each replacement, so the title is already
				// short before later reserved characters are replaced.
				if (temp2.length() > 15) {
					temp = new String((temp2.substring(0, 15))).trim();
				} else {
					temp = new String(temp2);
				}
				
				slideTitles[i] = new String(temp);
			}

		} /* for each slide */

		printStatus(" completed processing the titles");

	} // end cleanupTitles

	/**
	 * Prints the number of arguments received and the expected positional arguments to standard
	 * error; main exits right after it.
	 */
	public static void invoke_msg(int actualArgCount) {

		System.err.println("MakeSlides got "+actualArgCount+" but needs exactly "+ARGC_NEEDED+" arguments:");
		System.err.println("\t 0: name of file to process of type: rtf, tex, ppt, ps or pdf");
		System.err.println("\t 1: path to output directory");
		System.err.println("\t 2: path (list) for -I argument of ghostscript, location of lib and fonts");
		System.err.println("\t 3: full path to ghostscript executable");
		System.err.println("\t 4: digit string indicating actions to perform");
		System.err.println("\t 5: path to NEWROOT");
		System.err.println("\t 6: max size in kilobytes of per-page pdf slide files; standard is 64K");
		System.err.println("\t 7: generated printed output flag");	
		System.err.println("\t 8: full path to NEWProperties file");

	}

}
