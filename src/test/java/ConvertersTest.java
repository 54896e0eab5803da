/*
 * Runs the converters as separate JVMs on files in a temporary folder and checks their results
 * from outside. soffice turns small text inputs into the office formats the converters take, and
 * pdftotext reads back what a PDF shows. officeListening checks that no office is still on port
 * 8100 afterwards. arialPdf builds, byte by byte and with a matching cross-reference table, the
 * PDF that pdf_resizer must shrink. Each run writes its merged output to <main>.log in the temp
 * folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** OPOF2PDF, goss and pdf_resizer run as their own programs (their mains end in System.exit). */
class ConvertersTest {
    /**
     * Office program path given to OPOF2PDF and goss as an argument; the converting tests need it
     * installed there.
     */
    static final String SOFFICE = "/usr/lib/libreoffice/program/soffice.bin";
    /**
     * A flat presentation document with one page holding one text frame; convert turns it into an
     * .odp.
     */
    static final String FODP = "<?xml version=\"1.0\"?><office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
        + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
        + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\" office:version=\"1.2\""
        + " office:mimetype=\"application/vnd.oasis.opendocument.presentation\"><office:body><office:presentation>"
        + "<draw:page draw:name=\"p1\"><draw:frame svg:x=\"2cm\" svg:y=\"2cm\" svg:width=\"20cm\" svg:height=\"3cm\">"
        + "<draw:text-box><text:p>Welcome Slide</text:p></draw:text-box></draw:frame></draw:page>"
        + "</office:presentation></office:body></office:document>";

    /**
     * Accented text written as single ISO-8859-1 bytes into both a page line and the /Info title,
     * to check that those bytes survive rewriting.
     */
    static final String LATIN = "Caf\u00e9 cr\u00e8me br\u00fbl\u00e9e";

    @TempDir Path dir;

    static Process start(Path dir, String main, String... args) throws Exception {
        // Location of the jar or folder holding UnoRuntime, added to the child's class path beside
        // target/classes.
        String uno = new File(com.sun.star.uno.UnoRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", "target/classes" + File.pathSeparator + uno, main));
        cmd.addAll(Arrays.asList(args));
        // The working folder is the current one, so the relative target/classes resolves; output
        // and errors share one log.
        return new ProcessBuilder(cmd).directory(new File(".")).redirectErrorStream(true)
            .redirectOutput(dir.resolve(main + ".log").toFile()).start();
    }

    /** Runs a program to its end; kills it and what it started when it overruns. */
    static String run(Path dir, int seconds, String main, String... args) throws Exception {
        Process p = start(dir, main, args);
        boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
        // Descendants are killed first, so an office the program started does not outlive it.
        if (!ended) { p.descendants().forEach(ProcessHandle::destroyForcibly); p.destroyForcibly(); }
        String log = Files.readString(dir.resolve(main + ".log"));
        assertTrue(ended, main + " did not end: " + log);
        return log;
    }

    static String pdftotext(Path pdf) throws Exception {
        // "-" sends the text to standard output; trim drops the trailing whitespace.
        Process p = new ProcessBuilder("pdftotext", pdf.toString(), "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    /** soffice (the wrapper, which restarts after making a fresh profile) converts a test input. */
    static Path convert(Path in, String ext) throws Exception {
        Process p = new ProcessBuilder("soffice", "--headless", "--convert-to", ext, "--outdir", in.getParent().toString(), in.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly();
        String name = in.getFileName().toString();
        // Same base name with the new extension: deck.fodp with odp gives deck.odp.
        Path out = in.resolveSibling(name.substring(0, name.lastIndexOf('.') + 1) + ext);
        assertTrue(Files.exists(out), "soffice made no " + out);
        return out;
    }

    static boolean officeListening() {
        // A successful connection to local port 8100 is taken as an office still running.
        try (Socket s = new Socket("127.0.0.1", 8100)) { return true; } catch (Exception e) { return false; }
    }

    static void awaitOfficeGone() throws Exception {
        // Allows up to 20 checks 500 ms apart, about 10 s, for the office to shut down.
        for (int i = 0; i < 20 && officeListening(); i++) Thread.sleep(500);
        assertFalse(officeListening(), "the office started for the run still listens");
    }

    @Test @Timeout(240)
    void presentationBecomesPdfAndSemaphore() throws Exception {
        Files.writeString(dir.resolve("deck.fodp"), FODP);
        Path odp = convert(dir.resolve("deck.fodp"), "odp");
        Path out = Files.createDirectory(dir.resolve("out"));
        // Arguments are the input, the output folder, the semaphore file, the office program and
        // "1"; the run must end within 120 s.
        run(dir, 120, "OPOF2PDF", odp.toString(), out.toString(), out + "/done.sem", SOFFICE, "1");
        // The semaphore must hold exactly one zero byte.
        assertArrayEquals(new byte[] {0}, Files.readAllBytes(out.resolve("done.sem")));
        assertEquals("Welcome Slide", pdftotext(out.resolve("deck.pdf")));
        awaitOfficeGone();
    }

    @Test @Timeout(240)
    void spreadsheetIsExportedWhileTheSentinelExists() throws Exception {
        Files.writeString(dir.resolve("sheet.csv"), "Name,Score\nAlice,10\n");
        Path xls = convert(dir.resolve("sheet.csv"), "xls");
        // Each pair is an output folder and a name argument; both must yield sheet.pdf, the second
        // with a dot only in the folder name.
        for (String[] target : new String[][] {{"out", "sheet.pdf"}, {"out.d", "sheet"}}) { // a dot in the folder name only
            // createFile fails if the sentinel already exists, so the delete below must happen
            // before the next pass.
            Path out = Files.createDirectory(dir.resolve(target[0])), sentinel = Files.createFile(dir.resolve("sentinel"));
            Process p = start(dir, "goss", xls.toString(), out.toString(), target[1], SOFFICE, sentinel.toString());
            try {
                Path pdf = out.resolve("sheet.pdf");
                for (int i = 0; i < 120 && !Files.exists(pdf); i++) Thread.sleep(500);
                assertTrue(Files.exists(pdf), "no PDF");
                long first = Files.getLastModifiedTime(pdf).toMillis();
                // Waits up to 30 s for a newer modification time, showing that goss exports again
                // while the sentinel is there.
                for (int i = 0; i < 60 && Files.getLastModifiedTime(pdf).toMillis() == first; i++) Thread.sleep(500);
                assertNotEquals(first, Files.getLastModifiedTime(pdf).toMillis(), "not exported again");
                assertTrue(pdftotext(pdf).contains("Alice"));
                assertTrue(p.isAlive());
                // Removing the sentinel must make goss end by itself within 30 s.
                Files.delete(sentinel);
                assertTrue(p.waitFor(30, TimeUnit.SECONDS), "goss did not end with the sentinel gone");
            } finally {
                // Runs even on success, so no child process is left for the next pass.
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
            }
            awaitOfficeGone();
        }
    }

    /** A PDF as older office exports wrote it: subset TrueType ArialMT, ToUnicode map, <hex>Tj; a Helvetica line below; an /Info title; CRLF in the header and /Info. */
    static byte[] arialPdf(String text, boolean flateContent) throws Exception {
        // Each new character gets the next one-based code. For "Zebra": Z is 01, e 02, b 03, r 04
        // and a 05, so hex becomes 0102030405, Z's width is 500 + 90 = 590, and its map line is
        // <01> <005A>.
        String codes = "", hex = "", widths = "0", cmap = "";
        for (char c : text.toCharArray()) {
            int k = codes.indexOf(c);
            if (k < 0) { codes += c; k = codes.length() - 1; widths += " " + (500 + c); cmap += String.format("<%02X> <%04X>\n", k + 1, (int) c); }
            hex += String.format("%02X", k + 1);
        }
        // Pseudo-random bytes from a fixed seed make the file the same on every run and do not
        // compress, which keeps the embedded font stream large.
        byte[] font = new byte[6000];
        new Random(1).nextBytes(font);
        // The F1 line draws the hex codes; the F2 line is a literal string of LATIN, one byte per
        // accented character.
        byte[] content = ("BT\n/F1 12 Tf\n72 700 Td\n<" + hex + ">Tj\nET\nBT\n/F2 12 Tf\n72 680 Td\n(" + LATIN + ")Tj\nET\n").getBytes(StandardCharsets.ISO_8859_1);
        // Ordered as the objects containing "/Length " appear: page content (6), font file (10),
        // ToUnicode map (11); object 7 holds the content length.
        byte[][] streams = {flateContent ? flate(content) : content, flate(font),
            flate(("/CIDInit/ProcSet findresource begin\n1 begincodespacerange\n<00> <FF>\nendcodespacerange\n"
                + codes.length() + " beginbfchar\n" + cmap + "endbfchar\nendcmap\n").getBytes())};
        // objs[n - 1] is object n, so this gives objects 1 to 13; object 13 is the /Info
        // dictionary ending in CRLF.
        String[] objs = {"<</Type/Catalog\n/Pages 2 0 R\n>>\n", "<</Type/Pages\n/Kids[ 3 0 R ]\n/Count 1\n>>\n",
            "<</Type/Page\n/Parent 2 0 R\n/Resources 4 0 R\n/MediaBox[ 0 0 612 792 ]\n/Contents 6 0 R\n>>\n",
            "<</Font 5 0 R\n>>\n", "<</F1 8 0 R\n/F2 12 0 R\n>>\n", "<</Length 7 0 R\n" + (flateContent ? "/Filter/FlateDecode\n" : "") + ">>\n", streams[0].length + "\n",
            "<</Type/Font\n/Subtype/TrueType\n/BaseFont /BAAAAA+ArialMT\n/FirstChar 0\n/LastChar " + codes.length()
                + "\n/Widths[ " + widths + " ]\n/FontDescriptor 9 0 R\n/ToUnicode 11 0 R\n>>\n",
            "<</Type/FontDescriptor\n/FontName /BAAAAA+ArialMT\n/Flags 32\n/FontFile2 10 0 R\n>>\n",
            "<</Length " + streams[1].length + "\n/Filter/FlateDecode\n/Length1 6000\n>>\n",
            "<</Length " + streams[2].length + "\n/Filter/FlateDecode\n>>\n",
            "<</Type/Font\n/Subtype/Type1\n/BaseFont /Helvetica\n/Encoding/WinAnsiEncoding\n>>\n", "<</Title (" + LATIN + ")\r\n>>\r\n"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\r\n%\u00e2\u00e3\u00cf\u00d3\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // Fourteen entries: the free entry 0 and objects 1 to 13, each offset taken just before
        // its object is written.
        String xref = "xref\n0 14\n0000000000 65535 f \n";
        for (int n = 1, s = 0; n <= objs.length; n++) {
            xref += String.format("%010d 00000 n \n", out.size());
            out.write((n + " 0 obj\n" + objs[n - 1]).getBytes(StandardCharsets.ISO_8859_1));
            if (objs[n - 1].contains("/Length ")) { out.write("stream\n".getBytes()); out.write(streams[s++]); out.write("\nendstream\n".getBytes()); }
            out.write("endobj\n\n".getBytes());
        }
        int start = out.size();
        // startxref holds start, the offset where the xref table begins.
        out.write((xref + "trailer\n<</Size 14\n/Root 1 0 R\n/Info 13 0 R\n>>\nstartxref\n" + start + "\n%%EOF\n").getBytes());
        return out.toByteArray();
    }

    static byte[] flate(byte[] b) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(out)) { d.write(b); }
        return out.toByteArray();
    }

    @Test @Timeout(60)
    void msTrueTypePdfIsRewrittenSmallerWithTheSameText() throws Exception {
        for (boolean flateContent : new boolean[] {true, false}) { // the page content stored compressed, then as it is
            Path pdf = dir.resolve("arial.pdf");
            Files.write(pdf, arialPdf("Zebra jumps, 42% (draft)!", flateContent));
            long before = Files.size(pdf);
            String text = "Zebra jumps, 42% (draft)!\n" + LATIN;
            assertEquals(text, pdftotext(pdf));
            run(dir, 30, "pdf_resizer", pdf.toString());
            assertTrue(Files.size(pdf) < before / 2, "not reduced: " + Files.size(pdf));
            String pdfText = new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1);
            // ArialMT must now be a plain font with WinAnsiEncoding and no ToUnicode map.
            assertTrue(pdfText.contains("/BaseFont /ArialMT") && pdfText.contains("/WinAnsiEncoding") && !pdfText.contains("/ToUnicode"));
            assertEquals(text, pdftotext(pdf));
            assertTrue(pdfText.contains("/Title (" + LATIN + ")"), "the /Info title's bytes");
            // The greedy (?s).* makes the capture the number after the last startxref.
            int startxref = Integer.parseInt(pdfText.replaceAll("(?s).*startxref\\s+(\\d+).*", "$1"));
            assertTrue(pdfText.startsWith("xref", startxref), "startxref " + startxref);
            String[] xref = pdfText.substring(startxref).split("\n");
            for (int n = 1; n <= 13; n++) {
                assertTrue(pdfText.startsWith(n + " 0 obj", Integer.parseInt(xref[n + 2].substring(0, 10))), "xref entry " + n);
            }
        }
    }

    @Test
    void hexStringIsMappedOnlyAtItsOwnTj() {
        // fontHashMap is static and filled directly: code 01 maps to 0041 under F1 and to 0042
        // under F3.
        pdf_resizer.fontHashMap.put("F1", new HashMap<>(Map.of("01", "0041")));
        pdf_resizer.fontHashMap.put("F3", new HashMap<>(Map.of("01", "0042")));
        // Only the hex string under F1 changes, from <01> to <41>; the F3 literal (x) stays as it
        // is.
        assertEquals("BT /F1 9 Tf <41>Tj ET BT /F3 9 Tf (x)Tj ET", pdf_resizer.doConversion(null, "BT /F1 9 Tf <01>Tj ET BT /F3 9 Tf (x)Tj ET"));
    }

    @Test @Timeout(60)
    void otherPdfsAndMissingFilesAreLeftAlone() throws Exception {
        Path pdf = dir.resolve("plain.pdf");
        // Renaming the font makes this a file that pdf_resizer must not reduce; its bytes must
        // stay equal.
        String s = new String(arialPdf("Hello", true), StandardCharsets.ISO_8859_1).replace("ArialMT", "Verdana");
        Files.writeString(pdf, s, StandardCharsets.ISO_8859_1);
        assertTrue(run(dir, 30, "pdf_resizer", pdf.toString()).contains("Not reducing"));
        assertEquals(s, Files.readString(pdf, StandardCharsets.ISO_8859_1));
        assertTrue(run(dir, 30, "pdf_resizer", dir.resolve("none.pdf").toString()).contains("Error reading input file"));
    }

    @Test @Timeout(60)
    void wrongArgumentCountsStartNoOffice() throws Exception {
        assertTrue(run(dir, 30, "OPOF2PDF", "deck.odp", "out").contains("Usage: OPOF2PDF"));
        assertTrue(run(dir, 30, "goss", "sheet.xls", "out").contains("needs 5 parameters"));
        // No office port is open after the usage errors.
        assertFalse(officeListening());
    }
}
