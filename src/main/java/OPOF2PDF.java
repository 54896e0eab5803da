import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import javax.swing.JOptionPane;

/****************************************************************
 * Java class OPOF2PDF : converts a presentation file to PDF through
 * a running (or newly started) OpenOffice.org instance.
 *
 * Usage: java OPOF2PDF pptfilename target_directory path_to_semaphore_file
 *                      path_to_soffice binaryMakeFullPDFs
 *
 * The semaphore file is written once processing is finished.
 *****************************************************************/

public class OPOF2PDF 
{
	private XMultiComponentFactory mxRemoteServiceManager = null;
	private XComponentContext mxRemoteContext = null;

	
	/**
	 * Port 8100 must match the -accept port in OOCommand (default and main).
	 */
	private String unoURL = "uno:socket,host=127.0.0.1,port=8100;urp;StarOffice.ServiceManager";	
	private String tmpDirName = "./TEMP/";
	private static String slideTitleFileName = "./NEWtitles.ttl";
	private static Boolean IStartedOO = new Boolean(false);
	private static boolean debugV = false;
	// Default command; replaced by the soffice path given on the command line
	private static String OOCommand = 
		"/usr/local/OpenOffice-1.1.4/program/soffice.bin -headless -accept=socket,port=8100;urp;";
	private static Process OOProc = null;
	private static String DirDelimStr = "";
	private static String SofficePath = null;
	private static String EnvPropFilename = "";
	
	/**
	 * Shared Boolean constants; flags such as IStartedOO, success and locatedTitleFlag are
	 * compared to these by reference, so only these two objects may be assigned to them.
	 */
	static final Boolean True = new Boolean(true);
	static final Boolean False = new Boolean(false);
	private static String OSName="";
	
	public int exportPPT(String pptPath, String targetDir, 
		String semaphorePath, String makeFullPDFs,
		String targetSubDirName)
	{
	  XComponent xDoc = null;

		if(debugV) 
			System.err.println("exportPPT URL: \""+pptPath+"\" running on \""+OSName+"\"");
	
		if(debugV) System.err.println("exportPPT targetdir is |"+targetDir+"|");

	  try{
		// xDoc is null if OpenOffice could not be reached or started
	  	xDoc = loadDocument(pptPath); 

		if(xDoc != null) {
		// Export to PDF file for user to download
		if(makeFullPDFs.equals("1")){
			// Export runs only when the flag is exactly "1". Any other value loads and disposes
			// the document and still returns 0.
			if(exportFullPDFDocument(xDoc, pptPath, targetDir) != 0){
				String msg = 
				"Failed to export PDF file.\nno slides will be available";
				if(debugV) System.err.println(msg);
				javax.swing.JOptionPane.showMessageDialog(null, msg, "PDF not generated",
							javax.swing.JOptionPane.ERROR_MESSAGE);
				// Must return to avoid processing something that's not there
				xDoc.dispose();
				return(-1);
			}
		}
		}
		else {
			/* Loading PPT failed; complain and clean up */
			String msg = "Could not load file \""+pptPath+"\"\n"
				+ "could not find file or could not start OpenOffice to process file";
			if(debugV) System.err.println("exportPPT: did not load \"" + pptPath 
				+ "\" or failed to start OpenOffice executable");
			JOptionPane.showMessageDialog(null, msg, "PPT File not read", JOptionPane.ERROR_MESSAGE);
			return(-1);
		} 
	  }
	  catch(IOException x1) {
		String msg = "IO Exception \""+x1+"\"\nno slides will be available";
		if(debugV) System.err.println(msg);
		JOptionPane.showMessageDialog(null, msg, "IO Exception", JOptionPane.ERROR_MESSAGE);
		return(-1);
          } catch(Exception x) {
		String msg = "Exception \""+x+"\"\nno slides will be available";
		if(debugV) System.err.println(msg);
		JOptionPane.showMessageDialog(null, msg, "Exception", JOptionPane.ERROR_MESSAGE);
		return(-1);
	  }

	  // Reached only with a loaded document; every failure path above has already returned.
	  xDoc.dispose();

	if(debugV) System.err.println("exportPPT: DONE.");
	  return(0);
	}

	private XComponent loadDocument(String pptPath) throws Exception {
		Boolean success = False;


		OOProc = null;
		
		// A command containing this marker means no office is available; no connection or launch
		// is attempted.
		if(OOCommand.indexOf("blorfle") != -1){
			if(debugV) System.err.println("loadDocument(): do not have Open Office; giving up");
			return(null);
		}	

		try{
			mxRemoteServiceManager = getRemoteServiceManager(unoURL);
		}
		catch(NoConnectException x) {
			if(debugV) System.err.println("No OO to connect with. Trying to start one...");
			// Ok, no running version of OO.org to grab; try to start one
			OOProc = Runtime.getRuntime().exec(OOCommand );
			if(OOProc == null) {
				if(debugV) System.err.println(" failed to launch; giving up.");
				return(null);
			}
			IStartedOO = True;
			// Up to 30 attempts with one second of sleep before each gives about 30 seconds for
			// the new office to start accepting connections.
			int i = 30;
			if(debugV) System.err.println("Staring: IStartedOO is \""+IStartedOO+"\" and success is \""+success+"\" and i is "+i);
			// Try to connect and get an OO instance up to 30 seconds
			while(i > 0 && success==False){
				i--;
				// sleep so OO client has a chance to start
				Thread.sleep(1000);
				if(debugV) System.err.print("Counter: "+i+" \r");
				// Assume this attempt will succeed; the catch below resets it, so the loop ends on
				// the first connection that does not throw NoConnectException.
				success = True;
				try{
					mxRemoteServiceManager = getRemoteServiceManager(unoURL);
				}
				catch(NoConnectException y) {
					success = False;
				}
			}
		}
		
		// If every attempt failed, mxRemoteServiceManager keeps its initial null and loadDocument
		// returns null, which exportPPT reports as a load failure.
		if(debugV) System.err.print("\n");
		
		// I'm giving up now
		if(mxRemoteServiceManager ==null) return(null);
		
		Object desktop = mxRemoteServiceManager.createInstanceWithContext(
		  "com.sun.star.frame.Desktop", mxRemoteContext);
		    
		XComponentLoader xComponentLoader =
		UnoRuntime.queryInterface(XComponentLoader.class, desktop);

		// Convert the PPT form to a URL form
		File file=new File(pptPath);

		if(OSName.indexOf("windows") > -1){
			pptPath = "file://"+OPOF2PDF.dosify(file.getCanonicalPath());
		}
		else {
			pptPath = "file://"+file.getCanonicalPath(); 
		}

		if(debugV) System.err.println("loadDocument: loading \""+pptPath+"\"");
		
		PropertyValue propertyValues[] = new PropertyValue[1];
		// Load the document hidden
		propertyValues[0] = new PropertyValue();
		// Visible=false loads the presentation without opening a window.
		propertyValues[0].Name = "Visible";
		propertyValues[0].Value = new Boolean(false);
		
		return xComponentLoader.loadComponentFromURL(pptPath, "_blank", 0, propertyValues);
    	}
	  
	private int exportFullPDFDocument(XComponent xComp, String infileName, String targetdir) 
	{
		File file;
		String outPDFFile="";
		String cpath="";

		/* first, make the xStorable object to handle writes */
		   
		XStorable xStorable = 
			UnoRuntime.queryInterface(XStorable.class,xComp);

		PropertyValue propertyValues[] = new PropertyValue[1];
		propertyValues[0] = new PropertyValue();
		propertyValues[0].Name = "FilterName";
		propertyValues[0].Value = "impress_pdf_Export";
		
		/* Make the output PDF file name */
		
		/* Check the given directory name */
		file = new File(infileName);
		File target=new File(targetdir);
		
		// see if the name given is malformed
		try{
			if(!target.isDirectory()) {
				if(debugV) System.err.println("exportFullPDFDocument(): bogus target dir; using current dir instead");
				target = new File("."+ DirDelimStr);
			}
		}
		catch(SecurityException x){
			System.err.println("exportFullPDFDocument(): security exception \""+x+"\"; using current dir for target instead");
		}
		

		try{
			// On failure, cpath stays empty and the output path starts with the bare separator.
			cpath = target.getCanonicalPath();
		}
		catch(java.io.IOException x2){
			System.err.println("exportFullPDFDocument(): can't get cpath for \""+target.getName()+"\"");
		}

		outPDFFile = cpath+DirDelimStr+file.getName();

		if(debugV) System.err.println("exportFullPDFDocument(): Canonical path outputfile \""+outPDFFile + "\"");
	
		int i=0;
		// The dot found may lie in the directory part. -3 comes only when the whole path has no
		// dot.
		i = outPDFFile.lastIndexOf(".");
		if(i < 0) {
			if(debugV) System.err.println("exportFullPDFDocument(): malformed outfilename \""+outPDFFile+"\"");
			return(-3);
		}


		if(OSName.indexOf("windows") > -1){
			infileName = "file://"+OPOF2PDF.dosify(outPDFFile.substring(0,outPDFFile.lastIndexOf("."))+".pdf");
		}
		else {
			infileName = "file://"+outPDFFile.substring(0,outPDFFile.lastIndexOf("."))+".pdf";
		}

		/* Store the output file, a single PDF holding the entire document */
		
		try{
			System.err.println("exportFullPDFDocument(): about to store \""+infileName+"\"");
			xStorable.storeToURL(infileName, propertyValues);	
		}
		catch(IOException x1) {
			System.err.println("exportFullPDFDocument(): IOException: \""+x1+"\"");
			return(-2);
		}
		
		return(0);
		} /* end of exportFullPDFDocument */
	  
	private int exportSinglePDFSlides(XComponent xComp, String infileName, String targetdir) 
	{
		File file;
		String outPDFFile="";
		String cpath="";
		int i=1;

		/* first, make the xStorable object to handle writes */
		   
		XStorable xStorable = 
			UnoRuntime.queryInterface(XStorable.class,xComp);

		// One PDF per slide; stops once storing a page fails (end of document)
		while(true){
			/* This PropertyValue includes a FilterData property. This type of property is */
			/* itself another array of PropertyValue objects, so we use an inner set */
			/* to hold the values */

			PropertyValue storePropertyValues[] = new PropertyValue[2];
			PropertyValue filterPropertyValues[] = new PropertyValue[2];

			filterPropertyValues[0] = new PropertyValue();
			filterPropertyValues[0].Name = "CompressMode";
			filterPropertyValues[0].Value = "1";

			filterPropertyValues[1] = new PropertyValue();
			filterPropertyValues[1].Name = "PageRange";
			// The current page number is used as the range, then i advances, so the path below names the
			// file with i-1. The first pass exports page "1" to "<dir>/1.pdf".
			filterPropertyValues[1].Value = ""+(i++)+"";

			storePropertyValues[0] = new PropertyValue();
			storePropertyValues[0].Name = "FilterName";
			storePropertyValues[0].Value = "impress_pdf_Export";

			storePropertyValues[1] = new PropertyValue();
			storePropertyValues[1].Name = "FilterData";
			storePropertyValues[1].Value = filterPropertyValues;
		
		/* Make the output PDF file name */
		
		/* Check the given directory name */
		file = new File(infileName);
		File target=new File(targetdir);
		
		// see if the name given is malformed
		try{
			if(!target.isDirectory()) {
				if(debugV) System.err.println("exportSinglePDFSlides(): bogus target dir; using current dir instead");
				target = new File("."+ DirDelimStr);
			}
		}
		catch(SecurityException x){
			System.err.println("exportSinglePDFSlides(): security exception \""+x+"\"; using current dir for target instead");
		}
		

		try{
			cpath = target.getCanonicalPath();
		}
		catch(java.io.IOException x2){
			System.err.println("exportSinglePDFSlides(): can't get cpath for \""+target.getName()+"\"");
			return(-2);
		}

		outPDFFile = cpath+DirDelimStr+(i-1)+".pdf";

		if(debugV) System.err.println("exportSinglePDFSlides(): Canonical path outputfile \""+outPDFFile + "\"");
	
		
		int dot = outPDFFile.lastIndexOf(".");
		if(dot < 0) {
			if(debugV) System.err.println("exportSinglePDFSlides(): malformed outfilename \""+outPDFFile+"\"");
			return(-3);
		}
		if(OSName.indexOf("windows") > -1){
			infileName = "file://"+OPOF2PDF.dosify(outPDFFile.substring(0,outPDFFile.lastIndexOf("."))+".pdf");
		}
		else {
			infileName = "file://"+outPDFFile.substring(0,outPDFFile.lastIndexOf("."))+".pdf";
		}
		/* Store the current slide to its own PDF file */
		
		try{
			if(debugV) System.err.println("exportSinglePDFSlides(): about to store \""+infileName+"\"");
			xStorable.storeToURL(infileName, storePropertyValues);	
			if(debugV) System.err.println("Reached here....");
		}
		catch(Exception x1) {
			// Any exception from storing a page, not only IOException, is taken as the end of the
			// document and returns 0. A real write failure also ends the loop silently.
			if(debugV) System.err.println("exportSinglePDFSlides(): IOException: \""+x1+"\"" +
		                                  " End of document reached");
			return(0);
		}
	}
	} /* end of exportSinglePDFSlides */

	private int exportHTMLDocument(XComponent xComp, String infileName, String outSuff)
	{
		File file;
		String outPath="";

		   
		XStorable xStorable = 
			UnoRuntime.queryInterface(XStorable.class,xComp);

		PropertyValue propertyValues[] = new PropertyValue[1];
		propertyValues[0] = new PropertyValue();
		propertyValues[0].Name = "FilterName";
		propertyValues[0].Value = "impress_html_Export";
		  	
		/* The HTML output goes to a fresh temp dir inside outSuff */

		file = new File(outSuff+DirDelimStr+tmpDirName);
		try{
			if(file.exists() && file.isDirectory()) {
		    		if(debugV) System.err.println("exportHTMLDocument(): deleting previously exising temp dir");
		    		// Any file left undeleted in the old temp dir aborts the HTML export with -2.
		    		if(deleteHTMLDocument(file.getAbsolutePath()) != 0) {
					return(-2);
		    		}
	  		}
	  		// mkdir creates a single level, so outSuff must already exist. A leftover temp dir
	  		// that could not be removed also fails here.
	  		if(!file.mkdir()) {
		    		if(debugV) System.err.println("exportHTMLDocument(): can't make temp dir \""+outSuff+DirDelimStr+tmpDirName+"\"");
		    		return(-2);
	  		}
		}
		catch(SecurityException x){
			System.err.println("exportHTMLDocument(): security exception creating tmp dir \""+x+"\"");
			return(-2);
		}

		if(OSName.indexOf("windows") > -1)
		{
			outPath = "file://"+OPOF2PDF.dosify(file.getAbsolutePath()+DirDelimStr);
		}
		else
		{
			outPath = "file://"+file.getAbsolutePath()+DirDelimStr;
		}

		try{
			if(debugV) System.err.println("exportHTMLDocument(): about to store \""+outPath+"\"");
			xStorable.storeToURL(outPath, propertyValues);	
		}
		catch(IOException x1) {
			System.err.println("exportHTMLDocument(): IOException: \""+x1+"\"");
		}
		
		// A failed HTML store is only logged; the method still returns 0.
		return(0);
	}

 	private int makeSlideTitles(String path)
	{
		int i=0, count=0;
		String iStr="";
		PrintWriter outputStream=null;

		// collect the text files of the HTML export
		File dirFile = new File(path);
		File files[] = dirFile.listFiles(
					new TextFile_Filter());
		if(debugV) System.err.println("slideTitleFileName is |"+slideTitleFileName+"|");
		try{
			outputStream = new PrintWriter(new FileWriter(slideTitleFileName));
		}
		catch(java.io.IOException x1) {
			System.err.println("makeSlideTitles(): cannot create output title file \""+x1+"\"");
		}
		
		// create an array big enough to hold outputStrings corresponding to the number of input files
		int len = files.length;
		String fileNameNum="";
		String slideTitles[] = new String[len];

		// first, initialize all outputStrings to the empty string
		for(i=0; i< len; i++){
			slideTitles[i] = "";
		}

		// now, process output, putting slide titles in the array
		for(i=0; i< len; i++){
			String name = files[i].getName();
			int startlen = name.indexOf("text");
			startlen += 4; // this is the start of the part of the string we want
			// Pulls the number from a name like "text3.html": "text" ends at 4 and "html" starts
			// at 6, so substring(4, 5) is "3".
			int endlen = name.indexOf("html")-1;
			try{
				fileNameNum = name.substring(startlen, endlen);
			}
			catch(IndexOutOfBoundsException x){
				System.err.println("makeSlideTitles(): malformed filename: \""+files[i].getName()+"\" ("+startlen+","+endlen+")");
			}
			if(debugV) System.err.println("File "+i+" is \""+files[i].getName()+"\" num is \""+fileNameNum+"\"");
			String title = getSlideTitle(files[i]);
			// The number from the file name is the array index, so the numbers must lie in
			// 0..len-1. Any gap or offset throws ArrayIndexOutOfBoundsException, which is not
			// caught here.
			slideTitles[(new Integer(fileNameNum)).intValue()] = title;
		}
		// Write the array of slide titles out to file for high-level program to use
		for(int j=0; j< len; j++){
			// Titles are written one-based as "N:title", so index 0 becomes "1:...". This is the
			// format rename_files parses.
			outputStream.println((j+1)+":"+slideTitles[j]);
		}
		outputStream.close();
		return(0);
	}

	private String getSlideTitle(File filename)
	{
		BufferedReader inputStream=null;
		String titleStr="";
		String inputStr="";
		boolean doneFlag=false;

		Boolean locatedTitleFlag=False;
		/* now, open the input file */
		try{
			inputStream = new BufferedReader(new FileReader(filename));
		}
		catch(java.io.IOException x1) {
			System.err.println("getSlideTitle(): I/O exception \""+x1+"\"");
			return(titleStr);
		}
		      
		// now, search the input file for the title
		try{
			// The loop stops when a line containing "<h1>" is found. inputStr is then that line,
			// and doneFlag is True.
			for(doneFlag=locatedTitleFlag; doneFlag != True; doneFlag=locatedTitleFlag) {
				inputStr = inputStream.readLine();
				// End of file without a title leaves doneFlag False, so the method returns an
				// empty title.
				if(inputStr == null) break;
				if(inputStr.indexOf("<h1>") >= 0) {
					locatedTitleFlag = True;
				}
			}
		}
		catch(java.io.IOException x) {
			System.err.println("getSlideTitle(): I/O error processing \""+filename.getName()+"\"");
			return(titleStr);
		}
		if(doneFlag != True) {
			try{
				inputStream.close();
			}
			catch(java.io.IOException x1) {
				System.err.println("getSlideTitle(): cannot close file \""+filename.getName()+"\" iox: \""+x1+"\"");
			}
			return(titleStr);
		}
		
		// now, get the title apart from the title line
		int startlen = inputStr.indexOf("<h1>");
		startlen += 4; // this is the start of the part of the string we want
		int endlen = inputStr.indexOf("</h1>");
		try{
			titleStr = inputStr.substring(startlen, endlen);
		}
		catch(IndexOutOfBoundsException x){
			System.err.println("getSlideTitle(): malformed filename: \""+filename.getName()+"\" ("+startlen+","+endlen+")");
		}
		// indexOf returns -1 when "<b>" is absent, so startlen is at least 2 and the guard always
		// passes. Missing bold tags show up as IndexOutOfBoundsException below, which keeps the h1
		// text. Example: "<h1><b>Intro</b></h1>" gives "Intro".
		startlen = titleStr.indexOf("<b>")+3;
		endlen = titleStr.indexOf("</b>");
		try{
			if(startlen >= 0) {
				titleStr = titleStr.substring(startlen, endlen);
			}
		}
		catch(IndexOutOfBoundsException x){
			// no bold part; keep the title as it is
		}
		try{
			inputStream.close();
		}
		catch(java.io.IOException x1) {
			System.err.println("getSlideTitle(): cannot close file \""+filename.getName()+"\" iox: \""+x1+"\"");
		}
		
		return(titleStr);
	}


	// delete all files in the chosen directory, then the directory
	private int deleteHTMLDocument(String parentPath, String docName)
	{
		String path = new String (parentPath + DirDelimStr + docName);

		if(debugV) System.err.println("deleteHTMLDocument_2: built dirname \""+path+"\"");
	
		return(deleteHTMLDocument(path));
	}
	
	// delete all files in the chosen directory, then the directory
	private int deleteHTMLDocument(String path)
	{
	  int i=0, fail=0;


	  File dirFile = new File(path);
	  File files[] = dirFile.listFiles(
		new Null_Filter());
	  int len = files.length;
	  for(i=0; i< len; i++){
	    	try{
			if(debugV) System.err.println("Trying to delete \""+files[i].getName()+"\"");
			if(!files[i].delete()) {
		  		if(debugV) System.err.println("deleteHTMLDocument(): failed to delete \""+files[i].getName()+"\"");
		  		fail++;
			}
	    	}
	    	catch(SecurityException x){
	      		System.err.println("deleteHTMLDocument(): SecurityException \""+x+"\" on \""+files[i].getName()+"\"");
	      		fail++;
	    	}
	  }

	  try{
	    	// The directory delete succeeds only once it is empty, so one undeleted file makes
	    	// this fail too.
	    	if(!dirFile.delete()){
	      		if(debugV) System.err.println("deleteHTMLDocument(): failed to delete dir \""+dirFile.getName()+"\"");
	      		fail++;
	    	}
	  }
	  catch(SecurityException x){
	    	System.err.println("deleteHTMLDocument(): SecurityException \""+x+"\" on \""+dirFile.getName()+"\"");
	    	fail++;
	  }

	  // The count of items that could not be deleted; 0 means the directory and all its files are
	  // gone.
	  return(fail);
	} /* end of deleteHTMLDocument */

	private int do_rtf(String infileName, String targetdir) 
	{
		File file;
		String outRTFFile="";
		String cpath="";
		PrintWriter rtfFile=null;

		/* Make the output RTF file name */

		/* Check the given directory name */
		file = new File(infileName);
		File target=new File(targetdir);

		// see if the name given is malformed
		try{
			if(!target.isDirectory()) {
		  	if(debugV) System.err.println("do_rtf(): bogus target dir; using current dir instead");
		  	target = new File("."+DirDelimStr);
			}
		}
		catch(SecurityException x){
			System.err.println("do_rtf(): security exception \""+x+"\"; using current dir for target instead");
		}

		try{
			cpath = target.getCanonicalPath();
		}
		catch(java.io.IOException x2){
			System.err.println("do_rtf(): can't get cpath for \""+target.getName()+"\"");
		}

		outRTFFile = cpath+DirDelimStr+file.getName();

		if(debugV) System.err.println("do_rtf(): Canonical path outputfile \""+outRTFFile+"\"");


		int i=0;
		i = outRTFFile.lastIndexOf(".");
		if(i < 0) {
			if(debugV) System.err.println("do_rtf(): malformed outfilename \""+outRTFFile+"\"");
			return(-3);
		}

		// Creates an empty file with the extension swapped: "talk.ppt" gives "<dir>/talk.rtf".
		outRTFFile = outRTFFile.substring(0,outRTFFile.lastIndexOf("."))+".rtf";

		/* Create the (empty) RTF output file */
		try{
			if(debugV) System.err.println("do_rtf(): about to create \""+outRTFFile+"\"");
			rtfFile = new PrintWriter(new FileWriter(outRTFFile));
		}
		catch(java.io.IOException x1) {
			System.err.println("do_rtf(): IOException: \""+x1+"\"");
			return(-2);
		}

		rtfFile.close();	
		return(0);
	} /* end do_rtf */


	private XMultiComponentFactory getRemoteServiceManager(String unoUrl) throws Exception {
        // The remote context is resolved once and cached; later calls reuse it and return its
        // service manager without reconnecting.
        if(mxRemoteContext == null) {
                // First step: create the local component context,
                // get the remote office component context,
                // get the remote office service manager
                XComponentContext xLocalContext = Bootstrap.createInitialComponentContext( null );

                Object urlResolver  = xLocalContext.getServiceManager().createInstanceWithContext(
                                "com.sun.star.bridge.UnoUrlResolver", xLocalContext );
                                Object initialObject = UnoRuntime.queryInterface(
				XUnoUrlResolver.class,urlResolver ).resolve( unoUrl );
                XPropertySet xPropertySet = UnoRuntime.queryInterface(
                                        XPropertySet.class, initialObject);
                // The resolved object is the office service manager; its DefaultContext property
                // gives the remote component context used for creating the Desktop.
                Object context = xPropertySet.getPropertyValue("DefaultContext");
                mxRemoteContext =
                        UnoRuntime.queryInterface(
                                        XComponentContext.class, context );
        }

        return mxRemoteContext.getServiceManager();
	}
  
	/**
	 * Renames "<subDir>/N.pdf" to "NNN_<title>.pdf" using the "N:title" lines of the title file.
	 * The slide number counts lines read, not the N before the colon. A line without ':' throws,
	 * and the catch below stops all remaining renames.
	 */
	public static void rename_files(String path, String subDirPath)
	{
		String originalName = "";
		String title_file_path = path;
		String dir_path = subDirPath + "/";
		
		try{
			File title_file = new File(title_file_path);
			FileReader fr = new FileReader(title_file);
			BufferedReader br = new BufferedReader(fr);
			String line = br.readLine();
			String fileNames = "";
			String slideTitle = "";
			String newFileName = "";
			String oldFileName = "";
			int slide_number = 1;
			while(line != null){
				// Everything after the first ':' is the title, so later colons reach the filter
				// and are dropped there.
				int position = line.indexOf(":");
				slideTitle = line.substring(position+1, line.length());
				slideTitle = slideTitle.replace(' ', '_');
	
				/*
				 * Go through the slideTitle to see if any invalid
				 * characters exist. If so, remove them.
				 */
				originalName = line.substring(0, position);
				originalName += ".pdf";
				StringBuffer titleBuffer = new StringBuffer(slideTitle);

				int ind = 0;
				while(ind < titleBuffer.length()){
					char c = titleBuffer.charAt(ind);

					// Keeps only '(', ')', '-', digits, '@' and A-Z (64-90), and '_', '`' and a-z
					// (95-122). Spaces became '_' above, so "Intro (Part 2)!" becomes
					// "Intro_(Part_2)".
					if(c == '(' || c == ')' || c == '-' || 
					(c >= 48 && c <= 57) || (c >= 64 && c<= 90) || 
					(c >= 95 && c <= 122)){
						//valid character. Do not remove it.
						ind++;
					}	
					else{
						titleBuffer.deleteCharAt(ind);
					}
				}

				slideTitle = titleBuffer.toString();
				oldFileName = dir_path + originalName;

				// Open the old file
				File oldFile = new File(oldFileName);
				fileNames = fileNames + "\n" + originalName;

				// Computing new file paths
				int num_characters_to_extract = 0;
				if(slideTitle.length() > 15)
				{
					num_characters_to_extract = 15;
				}
				else
				{
					num_characters_to_extract = slideTitle.length();
				}
				// Zero padding to three digits keeps slides in order when sorted by name: 7 gives
				// "007_", 42 gives "042_", 123 gives "123_". From 1000 on, the width grows and
				// sorting breaks.
				if(slide_number < 10)
				{
				// Name padded with zeros for lexicographic sorting
					newFileName = "00"+ 
						slide_number+"_"+
						slideTitle.substring(0,num_characters_to_extract)+
						".pdf";
				}
				else if(slide_number < 100)
				{
					newFileName = "0"+ 
						slide_number+"_"+
						slideTitle.substring(0,num_characters_to_extract)+
						".pdf";
				}
				else
				{
					newFileName = slide_number+"_"+
						slideTitle.substring(0,num_characters_to_extract)+
						".pdf";
				}
				if(debugV) System.out.println("New file name : "+newFileName);

				newFileName = dir_path + newFileName;

				// Open the new file
				File newFile = new File(newFileName);

				slide_number++;
				
				// Rename the pdf file

				boolean success = oldFile.renameTo(newFile);
				
				line = br.readLine();

			} // Renaming of files complete

		
		}
		catch(FileNotFoundException e){
			System.out.println("There was a problem opening the file. Either the pathname or file does not exist.");
			System.out.println("The error is : "+e);
		}
		catch(Exception e){
			System.out.println("Unexpected exception.");
			System.out.println("The error is : "+e);
		}
	
	}/*.... end of rename_files ......*/

 /*********************************  START of get_file_names() *************************************/
	public static String[] get_file_names(String path)
	{
		// If listing throws, callers get two placeholder names instead of an exception.
		String[] file_list = null;
		try
		{
			File dir_file = new File(path);
			file_list = dir_file.list();

			if(debugV)
				for(int index = 0; index < file_list.length; index++)
				{
					System.out.println(file_list[index]);
				}
		}
		catch(Exception e)
		{	
			System.out.println("File path Improper or unable to access directory");
			System.out.println("Error is : "+e);

			file_list = new String[2];
			file_list[0] = "abc";
			file_list[1] = "xyz";
		} 
		
		return file_list;
	}/*.... end of get_file_names ......*/


	public static 
	void call_pdf_resizer(String[] file_paths, String dirPath, String infileName)
	{
	//	Call the PDF resizer on every PDF file in dirPath

	String file_name_without_extension = "";

	int position = infileName.lastIndexOf("/");
	if(position < 0) {
		position = infileName.lastIndexOf("\\");
	}
	file_name_without_extension = infileName.substring(position+1, infileName.length());
	file_name_without_extension = file_name_without_extension.substring(0, 
		file_name_without_extension.length() - 4);

	position = 0;

	try{
		for(int i=0; i<file_paths.length; i++)
	{
		String infile = dirPath+"/"+file_paths[i];

		String classPath = 
			System.getProperty("java.class.path").replace('\\','/').trim();

		// The child JVM gets this process's class path with '/' separators, so pdf_resizer must be
		// on it.
		String executePdfResizer =
		"java.exe "+
		"-cp \""+classPath+"\" " +
		"pdf_resizer "+infile+" 1 1 "; //pdf resizer

		if(debugV) System.out.println(executePdfResizer);

		// Only entries whose name contains ".pdf" are resized. Each resizer run is waited for
		// before the next starts.
		if(file_paths[i].indexOf(".pdf") >= 0) {

			Process execute_pdf_resizer=null;

			execute_pdf_resizer = Runtime.getRuntime().exec(executePdfResizer);
			BufferedInputStream bis = 
			new BufferedInputStream(execute_pdf_resizer.getInputStream());

			byte[] fileIn = new byte[bis.available()];

			bis.read(fileIn,0,fileIn.length);
			bis.close();

			execute_pdf_resizer.waitFor();
			}
		}
	}
	catch (Exception e) {
		System.out.println("Error calling pdf_resizer : "+e);
	}
	} /*************** End of function call_pdf_resizer() ********************/


	/*************** Main Function Begins here ************/
	public static void main(String[] args)
	{
	  int status=0;

	  if(debugV) {
		for(int i=0; i < args.length; i++) {
			System.err.println("OPOF2PDF arg["+i+"] is |"+args[i]);
		}
	  }

	  if( args.length != 5) {
		System.err.println("Usage: OPOF2PDF pptfilename target_directory path_to_semaphore_file path_to_properties_file binaryMakeFullPDFs");
	  }
	  else {
		OPOF2PDF xPPT2PDF = new OPOF2PDF();
		// Get the directory separator and OS name from the system properties
		Properties envProps =  System.getProperties();
		// DirDelimStr and OSName are set only here; every path builder and Windows check depends
		// on main running first.
		DirDelimStr= envProps.getProperty("file.separator");

		OSName = envProps.getProperty("os.name");
		OSName = OSName.trim().toLowerCase();

		SofficePath = args[3];
		// The third argument is both the semaphore path and the slide-title output path, so
		// makeSlideTitles would write titles to the same file that main later overwrites with
		// the completion byte.
		slideTitleFileName = args[2];
		
		// On Windows, a soffice path shorter than 12 characters is replaced by the default install
		// path. Elsewhere, a short path is used as given.
		if(SofficePath == null || SofficePath.length() < 12)
		{
			if(OSName.indexOf("windows") > -1) {
				if(SofficePath == null){ SofficePath = "C:/Program Files/OpenOffice.org 3/program/soffice.exe";}
				else if(SofficePath.length() < 12){SofficePath = "C:/Program Files/OpenOffice.org 3/program/soffice.exe";}
			}
		}

		if((SofficePath == null) || ( SofficePath.length() == 0)) {
			String msg = "Cannot locate OpenOffice\n"+"cannot convert";
			javax.swing.JOptionPane.showMessageDialog(null, msg, "OpenOffice not found: check path in file \"NEW_Properties\"",
							javax.swing.JOptionPane.ERROR_MESSAGE);
			if(debugV) System.err.println("OPOF2PDF: Cannot locate OpenOffice; cannot convert");
		}
		else {
			// The port here must stay equal to the port in unoURL; otherwise the launched office
			// listens where loadDocument never connects.
			OOCommand = SofficePath+" -headless -accept=socket,port=8100;urp;";
			if(debugV) System.err.println("OOCOMMAND became \""+OOCommand+"\"");

			// Strip the directory and the extension from the input file name
			int position = args[0].lastIndexOf("/");
			if(position < 0)
			{
				position = args[0].lastIndexOf("\\");
			}
			// Drops the directory part and exactly four trailing characters: "/in/talk.ppt" gives
			// "talk". A longer extension leaves part of it in the name.
			String pptBaseName = args[0].substring(position+1, args[0].length()-4);
	
			String subDirPath = new String(args[1]);
			position = subDirPath.lastIndexOf("/");
			if(position < 0)
			{
				position = subDirPath.lastIndexOf("\\");
			}
		
			// the subdirectory is the target directory followed by the basename
			subDirPath = subDirPath+"/"+pptBaseName;
			// mkdir makes one level and fails if the directory exists. Failure is only logged and
			// conversion continues.
			boolean created = new File(subDirPath).mkdir();
			if(!created){
				if(debugV) System.err.println("OPOF2PDF could not create subdirectory inside CONVERT");
			}

			status = xPPT2PDF.exportPPT(args[0], args[1], args[2], args[4], subDirPath);

			if(status != 0) {
				if(debugV) System.err.println("OPOF2PDF: failed to convert "+pptBaseName);
			}
		}
	  }

	// IStartedOO is compared by identity, so this holds only because loadDocument assigns the shared
	// True constant. Any new assignment must use True or False, not a new Boolean. A soffice that
	// was already running when this program started is left alone.
	if(IStartedOO == True) {
		try{
			OOProc.destroy();
		}
		catch(java.lang.IllegalThreadStateException x) {
			System.err.println("Exception shutting down OO instance I created \""+x+"\"");
		}
	}
	//	Signal the other guy that I am done
	      try{
	        // The semaphore is written whatever the conversion status, and only after the office
	        // process has been shut down. Its content is one zero byte.
	        FileOutputStream _out = new FileOutputStream(args[2]);
	        _out.write(0);
	        _out.close();
	      }
	      catch (Exception e){
			System.out.println("Exception making signal file");
	      }

	if(debugV) System.err.println("main exit");
	// Exit status is always 0; failures are reported only on stderr or in dialogs. exit also ends
	// the JVM while AWT threads from those dialogs are still alive.
	System.exit(0);
	}


/*
 * This function is for converting slashes & spaces to that which
 * is sane to certain OO.org functions
 */
public static
String dosify(String path)
{
	String retStr="";
	String retStr2="";

	try{
		// The regex "\\\\" matches one backslash. Spaces become %20 for the file URL, and a
		// leading '/' is added so "C:/x" becomes "/C:/x". Empty input returns "".
		retStr2=path.replaceAll("\\\\", "/");
	}
	catch(PatternSyntaxException x1) {
		System.err.println("dosify(1): bad pattern syntax exception \""+x1+"\"");
		return(retStr);
	}
	try{
		retStr=retStr2.replaceAll(" ", "%20");
	}
	catch(PatternSyntaxException x1) {
		System.err.println("dosify(2): bad pattern syntax exception \""+x1+"\"");
		return(retStr);
	}
	try{
		if(retStr.charAt(0) !='/'){
			retStr = "/"+retStr;
		}
	}
	catch(IndexOutOfBoundsException x) {
		System.err.println("dosify(3): bad index \""+x+"\"");
		return("");
	}

	return(retStr);
}



}
