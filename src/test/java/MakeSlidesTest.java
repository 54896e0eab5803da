/*
 * Checks MakeSlides by running it as a separate Java process on inputs built in a temporary
 * folder, then reading its output with pdftotext, pdfinfo and ImageIO; the last two tests instead
 * call its static methods in this JVM and read the static fields they set. deck writes a
 * PostScript deck and turns it into a PDF with gs, makeSlides runs the program into dir/out, and
 * text and slides read back one output file or the sorted listing of a per-deck folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** MakeSlides jobs run as the program (needs gs, psnup, pdftotext), then the rules they rest on. */
@Timeout(120)
class MakeSlidesTest {

	/**
	 * JUnit gives each test a fresh folder, so no test sees another's output or root/CONVERT
	 * files.
	 */
	@TempDir
	Path dir;

	/** Writes a PDF of landscape slides "<word> k", slide big gets a 200x200 noise image. */
	Path deck(String name, String word, int n, int big) throws Exception {
		// A 720 by 540 point page is landscape, and each page draws only its label, so pdftotext
		// of slide k reads exactly "word k".
		StringBuilder ps = new StringBuilder("%!PS-Adobe-3.0\n<< /PageSize [720 540] >> setpagedevice\n");
		for (int k = 1; k <= n; k++) {
			ps.append("/Helvetica findfont 40 scalefont setfont 60 440 moveto (" + word + " " + k + ") show\n");
			// The image is 200 by 200 pixels of 8-bit RGB read inline by colorimage, so 200 * 200
			// * 3 = 120000 bytes follow; seeding Random with 1 gives the same bytes on every run,
			// and random bytes compress poorly, which makes that slide's output large.
			if (k == big) {
				ps.append("260 100 translate 300 300 scale 200 200 8 [200 0 0 -200 0 200] currentfile false 3 colorimage\n");
				byte[] noise = new byte[200 * 200 * 3];
				new java.util.Random(1).nextBytes(noise);
				// ISO-8859-1 maps each byte 0-255 to one char and back, so the binary noise passes
				// through the StringBuilder and the write below unchanged.
				ps.append(new String(noise, "ISO-8859-1")).append('\n');
			}
			ps.append("showpage\n");
		}
		Path src = dir.resolve(name + ".ps"), pdf = dir.resolve(name + ".pdf");
		Files.write(src, ps.toString().getBytes("ISO-8859-1"));
		exec("gs", "-q", "-sDEVICE=pdfwrite", "-sOutputFile=" + pdf, "-dNOPAUSE", "-dBATCH", src.toString());
		return pdf;
	}

	/**
	 * Merges stderr into stdout and reads it all before waiting, so a process with much output
	 * cannot stall on a full pipe; the exit code is not checked, only that the process ends within
	 * 60 s.
	 */
	String exec(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	/** Runs MakeSlides as its callers do: ^NEW.tmp made first, which the run must delete. */
	void makeSlides(Path input, String actions, int maxKB) throws Exception {
		// The arguments are positional: input, output folder, Ghostscript library folder, gs
		// command, action string, root, size limit in KB, then three more values passed as they
		// stand.
		Path convert = Files.createDirectories(dir.resolve("root/CONVERT"));
		Files.write(convert.resolve("^NEW.tmp"), new byte[0]);
		exec("java", "-cp", System.getProperty("java.class.path"), "MakeSlides", input.toString(),
				dir.resolve("out").toString(), "/usr/share/ghostscript", "gs", actions,
				dir.resolve("root").toString(), "" + maxKB, "0", ".", "cs101");
		assertFalse(Files.exists(convert.resolve("^NEW.tmp")));
	}

	String text(String outFile) throws Exception {
		return exec("pdftotext", dir.resolve("out/" + outFile).toString(), "-");
	}

	/**
	 * Names sort as strings, which is the order the expected arrays use; a missing folder gives
	 * null and fails the test in the sort.
	 */
	String[] slides(String base) {
		String[] names = dir.resolve("out/" + base).toFile().list();
		Arrays.sort(names);
		return names;
	}

	@Test
	void pdfDeckGivesOnePdfPerSlide() throws Exception {
		makeSlides(deck("talk", "Slide", 3, 0), "0", 64);
		assertArrayEquals(new String[] { "1.pdf", "2.pdf", "3.pdf" }, slides("talk"));
		for (int k = 1; k <= 3; k++) {
			assertEquals("Slide " + k, text("talk/" + k + ".pdf").trim());
		}
	}

	@Test
	void openOfficeDeckGivesTitledSlides() throws Exception {
		String[] titles = { "Intro", "Methods", "Results", "Graphs", "Summary" };
		deck("oo", "Slide", 5, 0);
		// The .rtf is empty: the run takes its pages from the oo.pdf deck wrote beside it and its
		// names from oo.ttl, whose "k:Title" lines become "k_Title.pdf".
		Files.write(dir.resolve("oo.rtf"), new byte[0]);
		StringBuilder ttl = new StringBuilder();
		for (int k = 1; k <= 5; k++) {
			ttl.append(k + ":" + titles[k - 1] + "\n");
		}
		Files.write(dir.resolve("oo.ttl"), ttl.toString().getBytes());
		makeSlides(dir.resolve("oo.rtf"), "0", 64);
		String[] names = slides("oo");
		for (int k = 1; k <= 5; k++) {
			assertEquals(k + "_" + titles[k - 1] + ".pdf", names[k - 1]);
			assertTrue(text("oo/" + names[k - 1]).startsWith("Slide " + k + "\n"), names[k - 1]);
		}
	}

	@Test
	void handoutsCarryTheDecksSlidesNUp() throws Exception {
		makeSlides(deck("first", "Alpha", 2, 0), "2", 64);
		// Runs after a run on another deck; every handout checked below must hold Beta slides and
		// no Alpha.
		makeSlides(deck("talk", "Beta", 7, 0), "12036", 64);
		assertFalse(Files.exists(dir.resolve("root/CONVERT/^NEW.ps")));
		// Handout number and expected page count, one pair per digit of "12036" but 0: seven
		// slides n-up take ceil(7 / n) pages, so 3-up gives 3 and 6-up gives 2.
		int[][] pages = { { 1, 7 }, { 2, 4 }, { 3, 3 }, { 6, 2 } };
		for (int[] np : pages) {
			String t = text("talk-" + np[0] + ".pdf");
			// pdftotext ends each page with a form feed; split with limit -1 keeps the trailing
			// empty piece, so length - 1 counts the form feeds.
			assertEquals(np[1], t.split("\f", -1).length - 1, "pages of talk-" + np[0]);
			assertTrue(t.contains("Beta 7") && !t.contains("Alpha"), t);
		}
	}

	@Test
	void oversizeSlideBecomesJpeg() throws Exception {
		deck("ph", "Photo", 3, 2);
		Files.write(dir.resolve("ph.rtf"), new byte[0]);
		Files.write(dir.resolve("ph.ttl"), "1:Opening\n2:Photo\n3:End\n".getBytes());
		// With a 20 KB limit only slide 2, the one carrying the noise image, is written as a JPEG.
		makeSlides(dir.resolve("ph.rtf"), "0", 20);
		assertArrayEquals(new String[] { "1_Opening.pdf", "2_Photo.jpg", "3_End.pdf" }, slides("ph"));
		BufferedImage jpeg = ImageIO.read(dir.resolve("out/ph/2_Photo.jpg").toFile());
		// 800 by 600 keeps the 4:3 shape of the 720 by 540 page.
		assertEquals(800, jpeg.getWidth());
		assertEquals(600, jpeg.getHeight());
		makeSlides(deck("plain", "Photo", 3, 2), "0", 20);    // untitled: the numbered name is kept
		assertArrayEquals(new String[] { "1.pdf", "2.jpg", "3.pdf" }, slides("plain"));
	}

	@Test
	void latexWithoutSlideEnvironmentsKeepsNumberedSlides() throws Exception {
		Files.write(dir.resolve("l.tex"), "\\begin{document}\nNo slides\n\\end{document}\n".getBytes());
		// as "dvips -t landscape" writes it: the slides turned on portrait pages, Orientation Landscape
		String page = "/Helvetica findfont 40 scalefont setfont -90 rotate -700 300 moveto (Slide %d) show showpage\n";
		Files.write(dir.resolve("l.ps"), ("%!PS-Adobe-2.0\n%%Creator: dvips(k) 2022.1 Copyright 2022 Radical Eye Software\n"
				+ "%%Title: l.dvi\n%%Pages: 2\n%%PageOrder: Ascend\n%%Orientation: Landscape\n%%BoundingBox: 0 0 596 842\n"
				+ "%%DocumentPaperSizes: a4\n%%EndComments\n%%Page: 1 1\n" + String.format(page, 1)
				+ "%%Page: 2 2\n" + String.format(page, 2) + "%%Trailer\n%%EOF\n").getBytes());
		// With no slide environments in the .tex, the slides come from the l.ps beside it, and its
		// Landscape orientation comment must not turn the handout page.
		makeSlides(dir.resolve("l.tex"), "02", 64);
		assertArrayEquals(new String[] { "1.pdf", "2.pdf" }, slides("l"));
		String handout = exec("pdfinfo", dir.resolve("out/l-2.pdf").toString());
		assertTrue(handout.contains("Page rot:        0"), handout);   // upright, not turned by the Landscape comment
	}

	@Test
	void titlesAreReadAndCleaned() throws Exception {
		Path tex = dir.resolve("l.tex");
		Files.write(tex, ("\\slidehead{before the document}\n\\begin{document}\n"
				+ "\\begin{slide}\\slidehead{Same line}\n\\end{slide}\n"
				+ "\\begin{slide}\n\\slidehead{Intro: part 2/3 & more}\n\\end{slide}\n"
				+ "\\begin{slide}\nno head\n\\end{slide}\n\\end{document}\n").getBytes());
		// pageCount is static and shared across tests, so it is reset before readLatex counts into
		// it.
		MakeSlides.pageCount = 0;
		MakeSlides.readLatex(tex.toString());
		// The head before \begin{document} is ignored, one on the \begin{slide} line counts,
		// punctuation becomes underscores, text from the ampersand on is dropped, and a slide
		// without a head is named Latex_Slide.
		assertArrayEquals(new String[] { "Same_line", "Intro__part_2_3", "Latex_Slide" }, MakeSlides.slideTitles);
		assertEquals(3, MakeSlides.pageCount);

		Path ttl = dir.resolve("d.ttl");
		Files.write(ttl, "2:\"Why?\" <now>\n3:\n1:A\tb\n".getBytes());
		MakeSlides.NEWTitleFileName = ttl.toString();
		MakeSlides.readNEWTitles(".");
		// The array has pageCount + 1 entries with index 0 empty; lines go to their number
		// whatever their order, "3:" gives an empty title, and the title file is deleted once
		// read.
		assertArrayEquals(new String[] { "", "A_b", "_Why____now_", "" }, MakeSlides.slideTitles);
		assertFalse(Files.exists(ttl));
		Files.write(ttl, "1:A\n".getBytes());    // no line for the last slide
		MakeSlides.readNEWTitles(".");
		// A shorter second file leaves the missing slides empty instead of keeping the earlier
		// titles.
		assertArrayEquals(new String[] { "", "A", "", "" }, MakeSlides.slideTitles);
	}

	@Test
	void pagesAreCounted() throws Exception {
		MakeSlides.getMultiPagePDFPageCount(deck("c", "Count", 4, 0).toString());
		assertEquals(4, MakeSlides.pageCount);
		Path old = dir.resolve("old.pdf");
		// Of the two /Count entries, the one in the /Type /Pages object gives the count, 12, not
		// the 3.
		Files.write(old, "%PDF-1.2\n1 0 obj << /Type /Pages /Count 12/Kids [] >>\n2 0 obj << /Count 3 >>\n".getBytes());
		MakeSlides.getMultiPagePDFPageCount(old.toString());
		assertEquals(12, MakeSlides.pageCount);

		MakeSlides.psFilePath = dir.resolve("^NEW.ps").toString();
		Path dvips = dir.resolve("d.ps");
		// A dvips file is counted from its %%Pages header, 5, though it has only one page section.
		Files.write(dvips, ("%!PS-Adobe-2.0\n%%Creator: dvips(k) 2022.1 Copyright 2022 Radical Eye Software\n"
				+ "%%Pages: 5 0\n%%Page: 1 1\n").getBytes());
		MakeSlides.makeNEWps(dvips.toString());
		assertEquals(5, MakeSlides.pageCount);
		Path other = dir.resolve("p.ps");
		// Other PostScript is counted by its %%EndPageSetup lines, three here, and the page marker
		// text is taken out of the ^NEW.ps written at psFilePath.
		Files.write(other, "%!PS\n%%EndPageSetup\n(%%[Page: 1]%%) = \n%%EndPageSetup\n%%EndPageSetup\n".getBytes());
		MakeSlides.pageCount = 0;
		MakeSlides.makeNEWps(other.toString());
		assertEquals(3, MakeSlides.pageCount);
		assertFalse(new String(Files.readAllBytes(dir.resolve("^NEW.ps"))).contains("[Page: 1]"));
	}
}
