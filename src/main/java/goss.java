/*
 * Converts a spreadsheet into a PDF by driving an OpenOffice process over a UNO socket bridge.
 * main reads the command-line arguments, records the path separator and OS name in static fields,
 * builds the launch command and calls importXLS. importXLS gets a hidden document from
 * loadDocument, which connects to a running office or launches one and retries, and then has
 * exportPDFDocument store it with the PDF filter. It then polls for the PDF and re-exports it
 * periodically for as long as the sentinel file exists. The connection is cached in
 * mxRemoteContext by getRemoteServiceManager, and main reads IStartedOO and OOProc to kill an
 * office process that loadDocument launched.
 */
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.JOptionPane;

public class goss {
    /**
     * Counted in one-second sleeps: it bounds both the wait for a launched office to accept
     * connections and the wait for the PDF to appear, so each wait lasts about 20 seconds at most.
     */
    private int ooStartupTimeout = 20;
    /**
     * Milliseconds between re-exports in the watchdog loop; with its 500 ms sleep, 3000 means a
     * re-export on every sixth pass.
     */
    private int ooOutputCycle = 3000;
    private XMultiComponentFactory mxRemoteServiceManager = null;
    /**
     * Once set, getRemoteServiceManager skips bootstrapping and reuses this remote context.
     */
    private XComponentContext mxRemoteContext = null;
    /**
     * Port 8100 here must match the -accept port in OOCommand, or a launched office would never be
     * reached.
     */
    private String unoURL = "uno:socket,host=127.0.0.1,port=8100;urp;StarOffice.ServiceManager";
    /**
     * Appended after the output directory and separator by exportHTMLDocument, e.g. "/out" becomes
     * "/out/./NEWtmp/".
     */
    private String tmpDirName = "./NEWtmp/";
    /**
     * Relative to the working directory; makeSlideTitles overwrites it on each run.
     */
    private static String slideTitleFileName = "./NEWtitles.ttl";
    /**
     * Compared by identity with the True constant in main, so it must only ever be assigned the
     * shared True/False objects, never a new Boolean.
     */
    private static Boolean IStartedOO = new Boolean(false);
    /**
     * Default launch command; main replaces it with the soffice path from args[3] plus the same
     * flags before any conversion.
     */
    private static String OOCommand =
        "/usr/local/OpenOffice-1.1.4/program/soffice.bin -headless -accept=socket,port=8100;urp;";
    /**
     * Handle on the office process that loadDocument launched; main destroys it at exit.
     */
    private static Process OOProc = null;
    /**
     * Filled from file.separator in main; it stays empty if other methods run before main sets it.
     */
    private static String DirDelimStr = "";
    private static String SofficePath = null;
    private static String EnvPropFilename = "";
    /**
     * Set from args[4]; the watchdog in importXLS keeps running only while this file exists.
     */
    private static String SentinelFileName = "";
    final static Boolean True = new Boolean(true); // to make compares uniform
    final static Boolean False = new Boolean(false); // to make compares uniform
    /**
     * Lower-cased os.name; methods match the substrings "windows" and "mac os x" against it to
     * pick the file-URL format.
     */
    private static String OSName = "";
    /**
     * Turned on only when a sixth argument equal to "1" is given.
     */
    private static boolean CMSDEBUG = false;

    /* Process an excel spreadsheet into pdf */
    public int importXLS(String filename, String outputDirName) {
        // Uses the spreadsheet name as the PDF name, so "/data/q1.xls" with output "/out" yields
        // "/out/q1.pdf".
        return importXLS(filename, filename, outputDirName);
    }

    /**
     * Returns -1 when loading fails or any exception escapes, 1 when the first export throws
     * DisposedException, and 0 otherwise, including after the watchdog ends.
     */
    public int importXLS(String filename, String pdfOutFile, String outputDirName) {
        int success = 0;
        String storeUrl = "";
        if (CMSDEBUG) {
            System.err.println("importXLS URL: \"" + filename + "\" running on \"" + OSName + "\"");
            System.err.println("importXLS targetdir is |" + outputDirName + "| targetfile is |" + pdfOutFile + "|");
        }

        /* open the xls file; get something to export it to pdf */
        XComponent xComponent = null;
        try {
            // May launch an office process and block for up to ooStartupTimeout seconds while it
            // starts.
            xComponent = loadDocument(filename);
            if (xComponent == null) { // either the file does not exist or OO did not start
                String message = "Could not load file \"" + filename + "\"\n" +
                    "could not find file or could not start OpenOffice to process file";
                System.err.println("importXLS: did not load \"" + filename + "\" or failed to start OpenOffice executable");
                JOptionPane.showMessageDialog(null, message, "PPT File not read", JOptionPane.ERROR_MESSAGE);
                return -1;
            }
            File watchdogTmpFile = new File(SentinelFileName);


            try { // get a pdf file
                // The return code is ignored here; the file poll below is what detects whether
                // output appeared.
                exportPDFDocument(xComponent, pdfOutFile, outputDirName);
            }
            catch (com.sun.star.lang.DisposedException dox) {
                success = 1;
                System.err.println("Failed to export PDF file:" + dox);
                xComponent.dispose();
                return success;
            }

            // wait for the pdf output to show up.
            // presumes enough time for ridiculously large pdf files
            storeUrl = outputDirName + DirDelimStr + new File(pdfOutFile).getName().replaceFirst("\\.[^.]*$", "") + ".pdf";
            // Mirrors exportPDFDocument's naming: the regex drops the last dot and what follows,
            // so "a/report.tar.xls" into "/out" gives "/out/report.tar.pdf", and a name without a
            // dot is kept whole. When outputDirName is not a directory, exportPDFDocument writes
            // into the current directory instead, so this check then looks at a different path.
            int i = 0;
            // Returns early as soon as the file exists, otherwise after ooStartupTimeout
            // one-second sleeps.
            while (i < ooStartupTimeout && !new File(storeUrl).exists()) {
                i++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }

            // watchdog to make sure we quit if OpenOffice dies (or does not begin)
            int counter = 0;
            // counter accumulates this sleep so a re-export fires when it reaches ooOutputCycle.
            int sleep_value = 500;

            // i below the timeout means the PDF appeared; after a full wait without it, the
            // watchdog is skipped and the method falls through to dispose and return 0.
            if (i < ooStartupTimeout) {
                // success becomes nonzero only when the sentinel is gone, a re-export throws
                // DisposedException, or a re-export returns an error.
                while (success == 0) {
                    if (!watchdogTmpFile.exists()) {
                        success = 1;
                        break;
                    }
                    counter = counter + sleep_value;
                    // With 500 and 3000, counter reads 500, 1000 … 3000, so the re-export happens
                    // on the sixth pass, about every three seconds.
                    if (counter >= ooOutputCycle) { // reprint, in case it died
                        counter = 0;
                        try {
                            // Stores to the same URL again, overwriting the PDF produced earlier.
                            success = exportPDFDocument(xComponent, pdfOutFile, outputDirName);
                        } catch (com.sun.star.lang.DisposedException dox) {
                            success = 1;
                            break;
                        }
                        if (success != 0) {
                            System.err.println("Failed to export PDF file.");
                            xComponent.dispose();
                            break;
                        }
                    }
                    // An InterruptedException here reaches the generic handler below and makes the
                    // method return -1.
                    Thread.sleep(sleep_value);
                }
            }
        }
        catch (com.sun.star.io.IOException iox) {
            String message = "IO Exception \"" + iox + "\"\n" +
                "no slides will be available";
            System.err.println(message);
            JOptionPane.showMessageDialog(null, message,
                "IO Exception", JOptionPane.ERROR_MESSAGE);
            return -1;
        } catch (Exception e) {
            String message = "Exception \"" + e + "\"\n" +
                "no slides will be available";
            System.err.println(message);
            JOptionPane.showMessageDialog(null, message,
                "Exception", JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        /* req'd by openoffice.org */
        xComponent.dispose();
        if (CMSDEBUG)
            System.err.println("importXLS: DONE.");
        return 0;
    }

    /**
     * Returns a hidden loaded document, or null when OOCommand holds the placeholder or no service
     * manager was obtained. It first tries an existing office; on NoConnectException it launches
     * OOCommand and retries the connection once per second up to ooStartupTimeout times.
     * Exceptions other than NoConnectException propagate to importXLS.
     */
    private XComponent loadDocument(String filename) throws Exception {
        // Compared by identity with True/False below, so only those constants are assigned to it.
        Boolean success = False; // success will be true when we can connect to OpenOffice.org
        // to make sure we are starting clean:
        OOProc = null;

        /* a placeholder command means OpenOffice is not available */
        if (OOCommand.indexOf("blorfle") != -1) {
            System.err.println("loadDocument(): do not have Open Office; giving up");
            return null;
        }

        /* launch ooffice binary? */
        if (CMSDEBUG)
            System.err.println("\nCommand to run OO:|" + OOCommand + "|");
        try {
            mxRemoteServiceManager = getRemoteServiceManager(unoURL);
        } catch (com.sun.star.connection.NoConnectException e) {
            /* can not connect to any existing instance of soffice.bin */
            System.err.println("No OO to connect with. Trying to start one...");

            // Runtime.exec(String) splits the command on whitespace into program and arguments.
            OOProc = Runtime.getRuntime().exec(OOCommand);
            if (OOProc == null) {
                System.err.println(" failed to launch; giving up.");
                return null;
            }
            // Tells main that this run owns the process and must destroy it.
            IStartedOO = True;
            int i = ooStartupTimeout;
            if (CMSDEBUG)
                System.err.println("Starting: IStartedOO is \"" + IStartedOO + "\" and success is \"" + success + "\" and i is " + i);
            // success is set to True before each attempt and reset only on NoConnectException, so
            // the first attempt that connects ends the loop.
            while (i > 0 && success == False) {
                i--;
                Thread.sleep(1000);
                if (CMSDEBUG)
                    System.err.print("Counter: " + i + " \r");
                success = True;
                try {
                    mxRemoteServiceManager = getRemoteServiceManager(unoURL);
                } catch (com.sun.star.connection.NoConnectException e2) {
                    // we are presuming the connection took a bit to launch
                    success = False;
                }
            }
        }
        if (CMSDEBUG)
            System.err.print("\n");
        // Covers retries running out without a connection, which leaves the service manager unset.
        if (mxRemoteServiceManager == null) {
            System.err.println("unable to launch mxRemoteServiceManager in goss");
            return null;
        }
        // The Desktop service supplies the XComponentLoader used to open files.
        Object oDesktop = mxRemoteServiceManager.createInstanceWithContext(
            "com.sun.star.frame.Desktop", mxRemoteContext);
        XComponentLoader oComponentLoader =
            UnoRuntime.queryInterface(XComponentLoader.class, oDesktop);
        File ssfile = new File(filename);
        String ssUrl = "";
        if (OSName.indexOf("windows") > -1) // windoze
            { ssUrl = "file://" + dosify((ssfile).getCanonicalPath()); }
        else if (OSName.indexOf("mac os x") > -1) // macos x
            { ssUrl = "file://" + (ssfile).getCanonicalPath(); }
        else
            { ssUrl = "file://" + (ssfile).getCanonicalPath(); }

        if (CMSDEBUG)
            System.err.println("\nloadDocument: loading \"" + ssUrl + "\"");

        // load the document as invisible.  (Otherwise is confusing.)
        PropertyValue args[] = new PropertyValue[1];
        args[0] = new PropertyValue();
        args[0].Name = "Visible";
        args[0].Value = new Boolean(false);

        // "_blank" opens the file in a new frame; search flags are 0.
        XComponent xComponent = oComponentLoader.loadComponentFromURL(
            ssUrl, "_blank", 0, args);
        return xComponent;
    }


    /**
     * Stores the document as PDF with the writer_pdf_Export filter, named after pdfOutfileName's
     * base name with its extension replaced by ".pdf". Returns 0 when the store succeeds and -2 on
     * a UNO IOException; DisposedException is not caught here and reaches the caller.
     */
    private int exportPDFDocument(XComponent xComponent, String pdfOutfileName, String outputDirName) {
        String storeUrl = "";
        String storePath = "";
        String outputBase = "";
        XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);
        PropertyValue args[] = new PropertyValue[1];
        args[0] = new PropertyValue();
        args[0].Name = "FilterName";
        args[0].Value = "writer_pdf_Export";

        File sourceFile = new File(pdfOutfileName);
        File targetDir = new File(outputDirName); // Make sure target directories exist
        try {
            if (!targetDir.isDirectory()) {
                if (CMSDEBUG)
                    System.err.println("\nexportPDFDocument(): bogus target dir |" + outputDirName + "| using current dir instead");
                // Any existing directory is used as given; only a non-directory target falls back
                // to the current directory.
                targetDir = new File("." + DirDelimStr); // always use current dir
            }
        } catch (SecurityException se) {
            System.err.println("exportPDFDocument(): security exception \"" + se + "\"; using current dir for target instead");
        }

        try {
            // If this fails, outputBase stays "", so storePath becomes the separator plus the
            // name, e.g. "/q1.xls".
            outputBase = targetDir.getCanonicalPath();
        } catch (java.io.IOException e) {
            System.err.println("exportPDFDocument(): can't get cpath for \"" + targetDir.getName() + "\"");
        }
        storePath = outputBase + DirDelimStr + sourceFile.getName();
        if (CMSDEBUG)
            System.err.println("exportPDFDocument(): Canonical path outputfile |" + storePath + "|");

        // For "/out/q1.xls" the dot at 7 yields "/out/q1.pdf"; for "/out.d/README" the dot at 4
        // lies before the separator at 6, giving "/out.d/README.pdf".
        int storePathIndex = storePath.lastIndexOf(".");
        // With no dot in the file name, the whole path is kept and ".pdf" is appended.
        if (storePathIndex <= storePath.lastIndexOf(DirDelimStr)) {
            storePathIndex = storePath.length();
        }

        // Same URL scheme as loadDocument, so on Windows the drive path gains a leading "/" and
        // escaped spaces.
        if (OSName.indexOf("windows") > -1) // windoze
            { storeUrl = "file://" + dosify(storePath.substring(0, storePathIndex) + ".pdf"); }
        else if (OSName.indexOf("mac os x") > -1) // macos x
            { storeUrl = "file://" + storePath.substring(0, storePathIndex) + ".pdf"; }
        else
            { storeUrl = "file://" + storePath.substring(0, storePathIndex) + ".pdf"; }
        try {
            if (CMSDEBUG)
                System.err.println("exportPDFDocument(): about to store \"" + storeUrl + "\"");
            // storeToURL writes a copy while the document stays loaded, which is why the watchdog
            // can call this repeatedly.
            xStorable.storeToURL(storeUrl, args);
            return 0;
        } catch (com.sun.star.io.IOException e) {
            System.err.println("exportPDFDocument(): com.sun.star.io.IOException: \"" + e + "\"");
            return -2;
        }
    }



    /**
     * Recreates the temp directory under outputDirName and stores the document into it with the
     * impress_html_Export filter. Returns -2 when the old directory can't be removed or the new
     * one can't be made, and 0 otherwise, even if the store itself fails.
     */
    private int exportHTMLDocument(XComponent xComponent, String pdfOutfileName, String outputDirName) {
        String storeUrl = "";
        XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);
        PropertyValue args[] = new PropertyValue[1];
        args[0] = new PropertyValue();
        args[0].Name = "FilterName";
        args[0].Value = "impress_html_Export";

        File outputPath = new File(outputDirName + DirDelimStr + tmpDirName);
        try {
            if (outputPath.exists() && outputPath.isDirectory()) {
                System.err.println("exportHTMLDocument(): deleting previously exisint temp dir");
                // deleteHTMLDocument returns its count of failures, so any nonzero count aborts
                // the export.
                if (deleteHTMLDocument(outputPath.getAbsolutePath()) != 0) {
                    return -2;
                }
            }
            // mkdir creates only the last level, so it fails if outputDirName itself is missing.
            if (!outputPath.mkdir()) {
                System.err.println("exportHTMLDocument(): can't make temp dir \"" + outputDirName + DirDelimStr + tmpDirName + "\"");
                return -2;
            }
        } catch (SecurityException e) {
            System.err.println("exportHTMLDocument(): security exception creating tmp dir \"" + e + "\"");
            return -2;
        }

        // The trailing separator makes the URL name the directory itself as the export target.
        if (OSName.indexOf("windows") > -1) { // windoze
            storeUrl = "file://" + dosify(outputPath.getAbsolutePath() + DirDelimStr);
        } else if (OSName.indexOf("mac os x") > -1) { // macos x
            storeUrl = "file://" + outputPath.getAbsolutePath() + DirDelimStr;
        } else {
            storeUrl = "file://" + outputPath.getAbsolutePath() + DirDelimStr;
        }

        try {
            System.err.println("exportHTMLDocument(): about to store \"" + storeUrl + "\"");
            xStorable.storeToURL(storeUrl, args);
        } /* store the (tentative) html file */
        catch (com.sun.star.io.IOException e) {
            System.err.println("exportHTMLDocument(): IOException: \"" + e + "\"");
        }

        return 0;
    }

    /* scans the slide text files in a directory, extracts the titles, and saves them to the slide title file */
    private int makeSlideTitles(String imageDir) {
        // Builds one "number:title" line per slide text file in imageDir. The slide number is cut
        // from between "text" and "html" in the file name: "text3.html" gives nstart 4 and nend 5,
        // so "3". The titles array is sized by the file count, so numbers must run from 0 to
        // count-1; index 0 is written as line "1:".
        int success = 0;
        String num = "", lastTitle = "";
        PrintWriter slideFile = null;
        File ssdir = new File(imageDir);
        File[] Files = ssdir.listFiles(new TextFile_Filter());
        if (CMSDEBUG)
            System.err.println("slideTitleFileName is |" + slideTitleFileName + "|");

        try {
            slideFile = new PrintWriter(new FileWriter(slideTitleFileName));
        } catch (java.io.IOException e) {
            System.err.println("makeSlideTitles(): cannot create output title file \"" + e + "\"");
        }

        // start every title out empty
        int maxSlide = Files.length;
        String[] slideTitle = new String[maxSlide];
        for (int i = 0; i < maxSlide; i++) {
            slideTitle[i] = "";
        }

        for (int i = 0; i < maxSlide; i++) {
            // get the slide number
            String slideName = Files[i].getName();
            int nstart = slideName.indexOf("text") + 4;
            int nend = slideName.indexOf("html") - 1;
            try {
                num = slideName.substring(nstart, nend);
            } catch (java.lang.IndexOutOfBoundsException e) {
                System.err.println("makeSlideTitles(): malformed filename: \"" + slideName + "\" (" + nstart + "," + nend + ")");
            }
            lastTitle = getSlideTitle(Files[i]);
            // The parsed number indexes slideTitle directly; a number that is not numeric or is
            // outside 0..count-1 throws out of this method.
            slideTitle[(new Integer(num)).intValue()] = lastTitle;
        }
        for (int i = 0; i < maxSlide; i++) {
            slideFile.println((i + 1) + ":" + slideTitle[i]);
        }
        slideFile.close();
        return (0);
    }

    /* look through a slide text file to find the title */
    private String getSlideTitle(File slideFile) {
        // Reads lines until one contains "<h1>", takes the text between "<h1>" and "</h1>" on that
        // same line, then keeps only the part inside "<b>…</b>" when present. "<h1><b>Q1
        // Sales</b></h1>" becomes "Q1 Sales". Returns "" when the file can't be opened or read, or
        // has no h1 line.
        String slideTitle = "";
        String inLine = "";
        Boolean foundTitle = False;
        BufferedReader stream = null;

        try {
            stream = new BufferedReader(new FileReader(slideFile));
        } catch (java.io.IOException e) {
            System.err.println("getSlideTitle(): I/O exception \"" + e + "\"");
            return slideTitle;
        }

        try {
            while (foundTitle != True && (inLine = stream.readLine()) != null) {
                if (inLine.indexOf("<h1>") >= 0) {
                    foundTitle = True;
                    break;
                }
            }
        } catch (java.io.IOException e) {
            System.err.println("getSlideTitle(): I/O error processing \"" + slideFile.getName() + "\"");
            return slideTitle;
        }

        // could not find a title; a blank title will be returned
        if (foundTitle != True) {
            try {
                stream.close();
            } catch (java.io.IOException e) {
                System.err.println("getSlideTitle(): cannot close file \"" + slideFile.getName() + "\" iox: \"" + e + "\"");
            }
            return slideTitle;
        }

        // we must have a good line with the title on it
        int h1start = inLine.indexOf("<h1>") + 4;
        // If "</h1>" is not on the same line, h1end is -1, substring throws and the title stays
        // "".
        int h1end = inLine.indexOf("</h1>");
        try {
            slideTitle = inLine.substring(h1start, h1end);
        } catch (java.lang.IndexOutOfBoundsException e) {
            System.err.println("getSlideTitle(): malformed filename: \"" + slideFile.getName() + "\" (" + h1start + "," + h1end + ")");
        }

        // if h1 is the wrapper, there's bound to be a b inside it.
        // When it's there, we want to return what's inside it:
        int bstart = slideTitle.indexOf("<b>") + 3;
        // Without "<b>", bstart is 2 and bend is -1, so the substring below throws and the catch
        // leaves the h1 text as the title.
        int bend = slideTitle.indexOf("</b>");
        if (bstart >= 0) {
            try {
                slideTitle = slideTitle.substring(bstart, bend);
            } catch (java.lang.IndexOutOfBoundsException e) { /* shrug */ }
        }

        try {
            stream.close();
        } catch (java.io.IOException e) { // can't think of what else to do
            System.err.println("getSlideTitle(): cannot close file \"" + slideFile.getName() + "\" iox: \"" + e + "\"");
        }
        return slideTitle;
    }

    /**
     * Joins the directory and the name with the separator, then deletes that path as a directory.
     */
    private int deleteHTMLDocument(String name, String origPPTname) {
        String filename = new String(name + DirDelimStr + origPPTname);
        if (CMSDEBUG)
            System.err.println("deleteHTMLDocument_2: built dirname \"" + filename + "\"");
        return deleteHTMLDocument(filename);
    }


    // deletes the files the filter accepts in a directory, then the directory itself;
    // returns the number of failures
    private int deleteHTMLDocument(String name) {
        // Deletes each entry accepted by Null_Filter and then the directory, returning the number
        // of failed deletes, or 0 when all succeeded.
        int success = 0, numSlideFiles = 0;
        String filename = "";
        File fn = new File(name);

        File[] Files = fn.listFiles(new Null_Filter());
        int maxFile = Files.length;
        for (int i = 0; i < maxFile; i++) {
            try {
                if (!Files[i].delete()) {
                    System.err.println("deleteHTMLDocument(): failed to delete \"" + Files[i].getName() + "\"");
                    success++;
                }
            } catch (SecurityException e) {
                System.err.println("deleteHTMLDocument(): SecurityException \"" + e + "\" on \"" + Files[i].getName() + "\"");
                success++;
            }
        }
        try {
            // A directory delete succeeds only when it is empty, so an entry left behind counts
            // once there and again here.
            if (!fn.delete()) {
                System.err.println("deleteHTMLDocument(): failed to delete dir \"" + fn.getName() + "\"");
                success++;
            }
        } catch (SecurityException e) {
            System.err.println("deleteHTMLDocument(): SecurityException \"" + e + "\" on \"" + fn.getName() + "\"");
            success++;
        }
        return success;
    }

    // create an empty rtf file in the target directory
    private int do_rtf(String pdfOutfileName, String outputDirName) {
        // Creates an empty .rtf file named after pdfOutfileName in the target directory, using the
        // same fallback to the current directory as exportPDFDocument. Returns -3 when the path
        // has no dot, -2 when the file can't be created, and 0 otherwise. The dot is searched in
        // the whole path, so "/out.d/README" gives "/out.rtf".
        String storeUrl = "";
        String outName = "";
        String outputBase = "";
        Object filterData = null;
        File sourceFile = new File(pdfOutfileName);
        File targetDir = new File(outputDirName); // Make sure target directories exist
        try {
            if (!targetDir.isDirectory()) {
                System.err.println("do_rtf(): bogus target dir; using current dir instead");
                targetDir = new File("." + DirDelimStr); // always use current dir
            }
        } catch (SecurityException se) {
            System.err.println("do_rtf(): security exception \"" + se + "\"; using current dir for target instead");
        }
        try {
            outputBase = targetDir.getCanonicalPath();
        } catch (java.io.IOException e) {
            System.err.println("do_rtf(): can't get cpath for \"" + targetDir.getName() + "\"");
        }
        outName = outputBase + DirDelimStr + sourceFile.getName();
        if (CMSDEBUG)
            System.err.println("do_rtf(): Canonical path outputfile \"" + outName + "\"");
        int outnameIndex = outName.lastIndexOf(".");
        if (outnameIndex < 0) {
            System.err.println("do_rtf(): malformed outfilename \"" + outName + "\"");
            return -3;
        }
        String rtfName = outName.substring(0, outnameIndex) + ".rtf";
        PrintWriter rtfFile = null;
        try {
            System.err.println("do_rtf(): about to create \"" + rtfName + "\"");
            // FileWriter creates or truncates the file; closing it straight away leaves it empty.
            rtfFile = new PrintWriter(new FileWriter(rtfName));
        } catch (java.io.IOException e) {
            System.err.println("do_rtf(): IOException: \"" + e + "\"");
            return -2;
        }
        rtfFile.close();
        return 0;
    }

    /* returns the remote service manager, accepts a uno Url for connecting to an
     * already running instance of OpenOffice.org
     */
    private XMultiComponentFactory getRemoteServiceManager(String unoUrl) throws Exception {
        // Bootstraps a local UNO context, resolves unoUrl through UnoUrlResolver and caches the
        // remote DefaultContext. If resolve throws NoConnectException, mxRemoteContext stays null,
        // so the next call redoes the whole bootstrap; loadDocument's retry loop relies on that.
        if (mxRemoteContext == null) {
            // First step: create local component context
            XComponentContext localContext = Bootstrap.createInitialComponentContext(null);

            // Initial serviceManager
            XMultiComponentFactory localServiceManager = localContext.getServiceManager();

            // Create a new UrlResolver
            Object urlResolver = localServiceManager.createInstanceWithContext(
                "com.sun.star.bridge.UnoUrlResolver", localContext);
            XUnoUrlResolver xUrlResolver = UnoRuntime.queryInterface(XUnoUrlResolver.class, urlResolver);

            // Resolve the given Uno URL string
            Object rContext = xUrlResolver.resolve(unoUrl);

            // Get Remote Uno Server Component context
            XPropertySet xPropertySet = UnoRuntime.queryInterface(XPropertySet.class, rContext);
            Object defaultContext = xPropertySet.getPropertyValue("DefaultContext");
            mxRemoteContext = UnoRuntime.queryInterface(XComponentContext.class, defaultContext);
        }
        return mxRemoteContext.getServiceManager();
    }

    /**
     * Arguments: spreadsheet, target directory, PDF file name, soffice path, sentinel file, plus
     * an optional sixth "1" for debug output. Exits with 1 when fewer than five arguments are
     * given, and with 0 otherwise.
     */
    public static void main(String[] args) {
        goss lgoss;

        if (args.length < 5) {
            System.err.print("impApp needs 5 parameters, received " + args.length + ":|");
            for (int i = 0; i < args.length; i++)
                System.err.print(args[i] + "|");
            System.err.print("\n");
            System.exit(1);
        }
        if (args.length == 6)
            CMSDEBUG = args[5].equals("1");

        if (CMSDEBUG) {
            System.err.println(args.length + " args to goss:");
            for (int i = 0; i < args.length; i++)
                System.err.println("goss arg[" + i + "] is |" + args[i] + "|");
        }

        if (args.length < 5) {
            System.err.println("Usage: goss xlsfilename target_directory pdf_file_name path_to_soffice_bin sentinel_file_name");
        } else {
            lgoss = new goss();

            // where are we, what system is it
            Properties sprops = System.getProperties();
            DirDelimStr = sprops.getProperty("file.separator");
            OSName = sprops.getProperty("os.name").trim().toLowerCase();

            SofficePath = args[3];
            SentinelFileName = args[4];

            // On Windows a soffice path shorter than 12 characters is replaced by the default
            // install location.
            if (OSName.indexOf("windows") > -1) { // windoze
                if (SofficePath == null) {
                    SofficePath = "C:/Program Files/OpenOffice.org 2.0/program/soffice.exe";
                } else if (SofficePath.length() < 12) {
                    SofficePath = "C:/Program Files/OpenOffice.org 2.0/program/soffice.exe";
                }
            }
            if (SofficePath == null || SofficePath.length() == 0) {
                JOptionPane.showMessageDialog(null,
                    "Cannot locate OpenOffice\n" + "cannot convert",
                    "OpenOffice not found: check path in file \"NEW_Properties\"", JOptionPane.ERROR_MESSAGE);
                System.err.println("goss: Cannot locate OpenOffice; cannot convert");
            } else {
                int err;
                // The port here must equal the one in unoURL, or loadDocument's connection retries
                // never reach the launched process.
                OOCommand = SofficePath + " -headless -accept=socket,port=8100;urp;";

                if (CMSDEBUG)
                    System.err.println("OOCOMMAND became \"" + OOCommand + "\"");
                // importXLS takes (spreadsheet, PDF name, output directory), hence args 0, 2, 1.
                err = lgoss.importXLS(args[0], args[2], args[1]);
                if (err != 0) {
                    System.err.println("goss: failed to convert [" + err + "]");
                }
            }
        }

        // Only a process launched by loadDocument is killed; an office that was already running is
        // left alone.
        if (IStartedOO == True) { // Shutdown Open Office if it was started by us
            try {
                OOProc.destroy();
            } catch (IllegalThreadStateException ex) {
                System.err.println("Exception shutting down OO instance I created \"" + ex + "\"");
            }
        }
        if (CMSDEBUG)
            System.err.println("main trying to exit.");
        // Exit status is 0 even when conversion failed; the failure is reported only on stderr.
        System.exit(0);
    }

    /* Makes a path usable in an OOo file URL on Windows:
       converts '\' to '/', escapes spaces as %20 and prefixes a '/'
       when the path does not already begin with one. */
    public static String dosify(String inString) {
        // "C:\Program Files\x.xls" becomes "/C:/Program%20Files/x.xls". Only spaces are escaped;
        // other URL-reserved characters pass through. An empty input makes charAt throw, and "" is
        // returned.
        String dosString = "";
        String tmpString = "";
        try {
            // In Java source "\\\\" is the regex \\, which matches a single backslash.
            tmpString = inString.replaceAll("\\\\", "/");
        } catch (java.util.regex.PatternSyntaxException pse) {
            System.err.println("dosify(1): bad pattern syntax exception \"" + pse + "\"");
            return dosString;
        }
        try {
            dosString = tmpString.replaceAll(" ", "%20");
        } catch (java.util.regex.PatternSyntaxException pse) {
            System.err.println("dosify(2): bad pattern syntax exception \"" + pse + "\"");
            return dosString;
        }
        try {
            if (dosString.charAt(0) != '/')
                dosString = "/" + dosString;
        } catch (java.lang.IndexOutOfBoundsException iob) {
            System.err.println("dosify(3): bad index \"" + iob + "\"");
            return "";
        }
        return dosString;
    }
}
