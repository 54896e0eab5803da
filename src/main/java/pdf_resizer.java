/*
 * Shrinks a PDF by rewriting text that is drawn with fonts carrying a /ToUnicode map and naming
 * one of the twelve fonts listed in compressable, so that the text uses single-byte codes and the
 * embedded font data can be dropped. loadFile reads the file into fileDump. loadObjects splits it
 * into a preamble, the numbered objects and the trailing xref section. main then works page by
 * page: it decodes the content stream, builds a code map for each font from its ToUnicode CMap,
 * rewrites hex Tj operands in doConversion and edits the font objects in makeModifications.
 * makeOutFile writes the objects back in file order with recomputed xref offsets. All state lives
 * in static fields, so these steps depend on running in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

//############################
// Base class for pdf reducing
//############################

public class pdf_resizer
{
	/**
	 * Chunk size used by the copy loops in compress and decompress, and also passed to
	 * DeflaterOutputStream as its internal buffer size.
	 */
	private static final int COPY_BLOCK_SIZE=65536;

	/**
	 * Raw bytes of the whole input file. loadFile fills it, and loadObjects and main's precheck
	 * read it.
	 */
	static byte[] fileDump;
	/**
	 * preamble holds the bytes before the line that carries the first object header. xref holds
	 * everything from the first "xref" text to the end of the file, including the trailer and
	 * startxref, which makeOutFile rewrites.
	 */
	static byte[] preamble,xref;
	/**
	 * Maps an object number (as an Integer) to the pdf_object that gets modified and written out.
	 * A repeated object number replaces the earlier entry here, but objectVector still lists the
	 * number twice.
	 */
	static HashMap objectHashMap=new HashMap();
	/**
	 * A second set of pdf_object instances, built in file order from the same text and stream
	 * bytes. getPageList and getObjectNumber search this set.
	 */
	static Vector objectHashMapCopyVector=new Vector();
	/**
	 * Object numbers in the order they appear in the file. makeOutFile writes the objects in this
	 * order.
	 */
	static Vector objectVector=new Vector();
	/**
	 * Maps a font resource name such as "F1" to its code map from makeCharMap. It grows across
	 * pages, and a name reused on a later page replaces the earlier map. If it is still empty at
	 * the end, no output file is written.
	 */
	static HashMap fontHashMap=new HashMap();
	static boolean debug=false,debugVV=false;


	//#######################################
	// Load file, read the file into byte buffer
	//#######################################
	static void
	loadFile(String name)
	{
		// The whole file is read with a single read call into an array sized from File.length(),
		// so the size must fit in an int. Any failure prints a message and ends the process with
		// status -1.
		try{
			// read from file
			File fl_in=new File(name);
			fileDump=new byte[(int)fl_in.length()];

			FileInputStream fi=new FileInputStream(fl_in);
			fi.read(fileDump,0,fileDump.length);
			fi.close();
		}
		catch(Exception e) {System.out.println("Error reading input file - loadFile():"+e);System.exit(-1);}
	}


	//#####################
	// Fill hashmaps and vectors with objects
	//#####################
	static void
	loadObjects()
	{
		// String offsets are used as byte offsets into fileDump: ISO-8859-1 decodes each byte to one char
		String fileDumpString=new String(fileDump,java.nio.charset.StandardCharsets.ISO_8859_1);
		int obj_pos=0,pos=0,objectNumber=0;

		// extract preamble
		int obj_end=fileDumpString.indexOf(" 0 obj",0);
		// The preamble runs through the line break in front of the first " 0 obj" header. For
		// example, "%PDF-1.4\n1 0 obj" puts pos at index 8 and copies 9 bytes. Only headers with
		// generation 0 are ever matched.
		pos=fileDumpString.lastIndexOf("\n",obj_end);
		preamble=new byte[pos+1];
		System.arraycopy(fileDump,0,preamble,0,pos+1);

		// extract xref_portion fast
		pos=fileDumpString.indexOf("xref",0);
		// The copy starts at the first occurrence of "xref" and runs to the end of the file.
		xref=new byte[fileDump.length-pos];
		System.arraycopy(fileDump,pos,xref,0,fileDump.length-pos);

		int objectCount=0;

		// Each pass handles one " 0 obj" header. obj_pos is moved past the keyword further down,
		// so the next search starts after it.
		while(((obj_pos=fileDumpString.indexOf(" 0 obj",obj_pos))!=-1))
		{
			// the object number starts after the last line break, which may be '\r' instead of '\n'
			int obj_offset_begin=fileDumpString.lastIndexOf("\n",obj_pos);
			// If the nearest '\n' is more than 7 characters back, the line is taken to start after
			// a '\r' instead. For "\n12 0 obj" the gap is 3, so the '\n' is kept. The threshold
			// leaves room for object numbers of up to six digits.
			if(obj_pos-obj_offset_begin>7)
			obj_offset_begin=fileDumpString.lastIndexOf("\r",obj_pos);
			// Step past the line-break character so the offset points at the first digit of the
			// object number.
			obj_offset_begin++;

			// maybe objects can also be like:  5 0 obj,
			try{objectNumber=Integer.parseInt(fileDumpString.substring(obj_offset_begin,fileDumpString.indexOf(" ",obj_offset_begin)));}
			catch(Exception e){e.printStackTrace();}
			obj_pos+=6;

			// The chunk runs from the object number up to, but not including, "endobj". Because of
			// the ISO-8859-1 decoding, objectChunk and objectChunkBinary cover the same bytes.
			int obj_offset_end=fileDumpString.indexOf("endobj",obj_offset_begin+6);
			String objectChunk=fileDumpString.substring(obj_offset_begin,obj_offset_end);
			byte[] objectChunkBinary=new byte[obj_offset_end-obj_offset_begin];
			System.arraycopy(fileDump,obj_offset_begin,objectChunkBinary,0,obj_offset_end-obj_offset_begin);

			// extract stream from the chunk
			int stream_start=objectChunk.indexOf("stream");
			int stream_end=-1;
			// The match with the preceding '\n' is preferred, so the line break in front of
			// "endstream" stays out of the stream data. A bare "endstream" is the fallback.
			if((objectChunk.indexOf("\nendstream",stream_start+6))!=-1)
			stream_end=objectChunk.indexOf("\nendstream",stream_start+6);
			else
			stream_end=objectChunk.indexOf("endstream",stream_start+6);

			byte[] streamKernel;
			// The chunk is treated as having no stream only when neither "stream" nor "endstream"
			// is found. Since "endstream" itself contains "stream", stream_start is set whenever
			// either keyword is present.
			if(stream_end!=-1 || stream_start!=-1)
			{
				// The byte at stream_start+7 tells "stream\r\n" from "stream\n". For
				// "stream\r\nABC", the data starts 8 bytes after the keyword; otherwise it starts
				// 7 bytes after.
				if(objectChunkBinary[stream_start+6+1]=='\n')
				{
					streamKernel=new byte[stream_end-stream_start-8];	//removing linefeeds at end
					System.arraycopy(objectChunkBinary,stream_start+8,streamKernel,0,stream_end-stream_start-8);
				}
				else
				{
					streamKernel=new byte[stream_end-stream_start-7];	//removing line feeds at end
					System.arraycopy(objectChunkBinary,stream_start+7,streamKernel,0,stream_end-stream_start-7);
				}

				// The attributes are the chunk text before the "stream" keyword: the "N 0 obj"
				// header plus the dictionary. The stream bytes are stored separately.
				objectHashMap.put(new Integer(objectNumber),new pdf_object(objectNumber,objectChunk.substring(0,stream_start),streamKernel));
				objectVector.add(new Integer(objectNumber));

				// The copy vector gets its own pdf_object built from the same attribute text and
				// the same streamKernel array.
				objectHashMapCopyVector.add(new pdf_object(objectNumber,objectChunk.substring(0,stream_start),streamKernel));
			}
			else	//if valid chunk does not contain stream
			{
				// Without a stream, the whole chunk text, header included, becomes the object's
				// attributes.
				objectHashMap.put(new Integer(objectNumber),new pdf_object(objectNumber,objectChunk));
				objectVector.add(new Integer(objectNumber));

				objectHashMapCopyVector.add(new pdf_object(objectNumber,objectChunk));
			}
			objectCount++;
		}
	}


	//################
	// Util function to write bytes to file
	//################
	static void
	debugFileOut(byte[] array,String file)
	{
		// Writes the array to the named file. Errors are printed and not thrown.
		try
		{
			FileOutputStream out_fl=new FileOutputStream(file);
			out_fl.write(array);
			out_fl.close();
		}
		catch(Exception e){e.printStackTrace();}
	}


	//###########################
	// List objects,for information
	//###########################
	public static void
	listObjects()
	{
		pdf_object node;
		// Objects are looked up by the numbers 1 through size(), so every object is reached only
		// when the numbering is contiguous from 1.
		for(int i=1,hash_table_size=objectHashMap.size();i<hash_table_size+1;i++)
		{
			node=(pdf_object)objectHashMap.get(new Integer(i));
			node.pdf_object_dump("Object"+i);
		}
	}


	//#####################
	// Test for base 14 font
	//#####################
	public static boolean
	compressable(String attribs)
	{
		// A plain substring test, so a subset-tagged name such as "ABCDEF+ArialMT" also matches
		// "ArialMT".
		String [] base14fontNames={	"ArialMT",
										"Arial-ItalicMT",
										"Arial-BoldMT",
										"Arial-BoldItalicMT",
										"TimesNewRomanPSMT",
										"TimesNewRomanPS-ItalicMT",
										"TimesNewRomanPS-BoldItalicMT",
										"TimesNewRomanPS-BoldMT",
										"CourierNewPSMT",
										"CourierNewPS-ItalicMT",
										"CourierNewPS-BoldMT",
										"CourierNewPS-BoldItalicMT"
									};

		// Returns true at the first listed name found anywhere in the text.
		for(int i=0;i<base14fontNames.length;i++)
		if(attribs.indexOf(base14fontNames[i])!=-1)
		return true;

		return false;
	}


//##############
// Main function
//##############
	public static void
	main(String[] args)
	{
		String contentStream=null;

		// load file
		try{loadFile(args[0]);}
		catch(Exception e){System.out.println("Using default pdf file: hello.pdf");loadFile("hello.pdf");}

		// A second or third argument of "1" turns on the debug or debugVV output. If the second
		// argument is missing or not a number, the third is not checked.
		try
		{
			if(Integer.parseInt(args[1])==1)
			debug=true;

			if(Integer.parseInt(args[2])==1)
			debugVV=true;
		}
		catch(Exception e){System.out.println("error parsing second,third parameter - debug flag");}

		// The whole file is decoded with the platform charset and must contain "/ToUnicode" and
		// one of the listed font names somewhere. Otherwise the process exits with status -1
		// before any parsing.
		if(!compression_required(new String(fileDump)))
		{
			System.out.println("ToUnicode map not found or base 14 fonts not used, Not reducing the size!!");
			System.exit(-1);
		}

		loadObjects(); // load objects in the pdf file

		// Page object numbers come from the first /Kids array, in array order.
		int[] pageList=getPageList();
		for(int page_no=0;page_no<pageList.length;page_no++)
		{
			if(debug)System.out.println("On Page:"+page_no);

			pdf_object page=(pdf_object)objectHashMap.get(new Integer(pageList[page_no]));
			int contents_object=page.getVarObjectNumber("/Contents");
			if(debug)System.out.println("contents obj:"+contents_object);

			int resources_object=page.getVarObjectNumber("/Resources");
			if(debug)System.out.println("resource list obj:"+resources_object);

			// resources_object is reused: it now holds the object reached through the page's
			// /Resources and then /Font.
			resources_object=((pdf_object)objectHashMap.get(new Integer(resources_object))).getVarObjectNumber("/Font");
			if(debug)System.out.println("font list obj:"+resources_object);

			// a content stream stored without compression is read and written back as it is
			boolean flate=((pdf_object)objectHashMap.get(new Integer(contents_object))).getAttributes().indexOf("/FlateDecode")!=-1;
			try
			{
				// ISO-8859-1 maps each byte to one char, so the edited text can be turned back
				// into the same bytes when it is re-encoded further down.
				contentStream=new String(flate?decompress(getStream(contents_object)):getStream(contents_object),java.nio.charset.StandardCharsets.ISO_8859_1);
			}catch(Exception e){e.printStackTrace();}

			// The distinct font resource names that the content stream selects with Tf.
			String[] fontList=getFontList(contentStream);
			int[] font_info_list=new int[fontList.length];
			String[] fontinfo_stream=new String[fontList.length];

			Vector convertibleFonts=new Vector();
			for(int i=0;i<fontList.length;i++)
			{
				// Each resource name is resolved to its font object number through the font
				// dictionary object.
				font_info_list[i]=((pdf_object)objectHashMap.get(new Integer(resources_object))).getVarObjectNumber(fontList[i]);
				pdf_object fontObj=null;
				fontObj=(pdf_object)objectHashMap.get(new Integer(font_info_list[i]));

				try
				{
					// The key is searched with a trailing space, and -1 means the font has no
					// ToUnicode reference.
					int toUnicodeObject=fontObj.getVarObjectNumber("/ToUnicode ");		
					if(toUnicodeObject!=-1)
					{
						if(debug)System.out.println("before adding font info: "+fontList[i]+"fdl: "+font_info_list[i]);
						// For the listed fonts only, the ToUnicode stream is inflated and parsed.
						// The resulting map is stored under the resource name, and doConversion
						// and makeModifications read it from there.
						if(compressable(fontObj.getAttributes()))
						{
							fontinfo_stream[i]=new String(decompress(getStream(toUnicodeObject)));
							if(debugVV)System.out.println(fontinfo_stream[i]);
							HashMap h=makeCharMap(fontinfo_stream[i]);
							if(debug)System.out.println("Adding to font hashmap: "+h);
							fontHashMap.put(fontList[i],h);
						}
					}
				}catch(Exception e){e.printStackTrace();}
			}

			if(debugVV)for(int i=0;i<font_info_list.length;i++)System.out.println("list"+font_info_list[i]);

			// doConversion reads the maps from the static fontHashMap as well as from its
			// argument.
			String newContent=doConversion(fontHashMap,contentStream);
			byte[] compressedContent=null;
			// The text is re-encoded with ISO-8859-1 and recompressed only when the original
			// stream was Flate-encoded, so the stored form stays the same.
			try{compressedContent=newContent.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);if(flate)compressedContent=compress(compressedContent);}
			catch(Exception e){e.printStackTrace();System.out.println("Error compressing modified stream");}

			Vector fontList1=new Vector();

			// add the indirect references to the vector if they contain /ToUnicode and are valid
			for(int i=0;i<font_info_list.length;i++)
			{
				// This repeats the first loop's two tests, so each font added here had a map built
				// unless that step threw.
				pdf_object fontObj=(pdf_object)objectHashMap.get(new Integer(font_info_list[i]));

				if(fontObj.getVarObjectNumber("/ToUnicode ")!=-1)
				if(compressable(fontObj.getAttributes()))
				{
					convertibleFonts.add(new Integer(font_info_list[i]));
					fontList1.add(fontList[i]);
				}
			}

			// get an integer array for purpose of passing it to others
			int font_info_list1[]=new int[convertibleFonts.size()];
			// font_info_list1 and fontArray are filled in parallel, so index i refers to the same
			// font in both and in convertibleFonts.
			String[] fontArray=new String[convertibleFonts.size()];

			for(int i=0;i<convertibleFonts.size();i++)
			{
				font_info_list1[i]=((Integer)convertibleFonts.get(i)).intValue();
				fontArray[i]=(String)fontList1.get(i);
			}

			if(debugVV)for(int i=0;i<convertibleFonts.size();i++)System.out.println("listtV"+((Integer)convertibleFonts.get(i)).intValue());

			// If the call throws, it is run a second time with the same arguments, and any
			// exception from that second run leaves main.
			try
			{
				makeModifications(convertibleFonts,compressedContent,fontArray,contents_object);
			}catch(Exception e){makeModifications(convertibleFonts,compressedContent,fontArray,contents_object);}
		}

		// The output goes to the input path itself. When no argument was given, args[0] throws and
		// the name "default-reduced.pdf" is used. Nothing is written unless some page produced at
		// least one font map.
		if(fontHashMap.size()!=0)try{makeOutFile(args[0]);} // filename from command line
			catch(Exception e){makeOutFile("default-reduced.pdf");}
		else
		System.out.println("Didn't make output reduced file because base14 fonts didn't match");
	}// of main() function


	//########
	// extract kids info from the stream
	//########
	public static int[]
	getPageList()
	{
		// Scans the copy vector in file order for the first object whose attributes contain
		// "/kids" in any letter case. Only that one array is read, and its entries are returned as
		// pages.
		pdf_object pagesObj=null;

		//adding information about kids
		for(int i=0;i<objectHashMapCopyVector.size();i++)
		{
			pagesObj=(pdf_object)objectHashMapCopyVector.get(i);
			if(pagesObj.getAttributes().toLowerCase().indexOf("/kids")!=-1)
			break;
		}

		String tempAttributes=pagesObj.getAttributes();

		int kidsOffset=tempAttributes.indexOf("[",tempAttributes.toLowerCase().indexOf("/kids"));
		String kids=tempAttributes.substring(kidsOffset,tempAttributes.indexOf("]",kidsOffset)+1);
		// Each 'R' marks one indirect reference, so "[3 0 R 7 0 R]" gives an array of 2.
		int pageListDepth=kids.length()-kids.replaceAll("R","").length(); // number of indirect references
		int pageList[]=new int[pageListDepth];

		int rOffset=0;
		int count=0;
		// The search begins at rOffset+1, which skips index 0. That index holds the '[' here.
		while(((rOffset=kids.indexOf("R",rOffset+1))!=-1))
		{
			// The object number sits between the space before " 0 " and " 0 " itself. In "[3 0 R 7
			// 0 R]", the second R is at 11 and " 0 " at 8, giving " 7", which trims to 7. For the
			// first R, no space precedes "3", so the offset after '[' is used and yields "3".
			int zeroOffset=kids.lastIndexOf(" 0 ",rOffset);
			int valueOffset=kids.lastIndexOf(" ",zeroOffset-1);

			if(valueOffset==-1) // first entry right after '[', e.g. [2 0 R]
			valueOffset=kids.lastIndexOf("[",zeroOffset-1)+1;

			try{pageList[count]=Integer.parseInt(kids.substring(valueOffset,zeroOffset).trim());}
			catch(Exception e){e.printStackTrace();}
			count++;
		}

		return pageList;
	}


	//########
	// Make output file
	//########
	public static void
	makeOutFile(String output_file) // filename from input
	{
		FileOutputStream newFl_out=null;
		long newXrefOffset=0;
		HashMap newOffsets=new HashMap();	// object number -> its offset in the new file

		try
		{
			System.out.println("Creating outfile: "+output_file);
			newFl_out=new FileOutputStream(output_file);	// new outfile
			// '\r' is stripped from everything that is written, and newXrefOffset counts the bytes
			// after stripping, so the recorded offsets match the new file.
			preamble=new String(preamble,java.nio.charset.StandardCharsets.ISO_8859_1).replaceAll("\r","").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			newXrefOffset+=preamble.length;
			newFl_out.write(preamble);
		}
		catch(Exception e) {e.printStackTrace();}

		for(int n=0;n<objectVector.size();n++)
		{
			pdf_object obj=(pdf_object)objectHashMap.get(objectVector.get(n));

			try
			{
				// The object's offset is recorded before any of its bytes are written.
				newOffsets.put(objectVector.get(n),new Long(newXrefOffset));
				// curxref offset
				newXrefOffset+=obj.getAttributes().replaceAll("\r","").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1).length;
				newFl_out.write(obj.getAttributes().toString().replaceAll("\r","").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));

				newFl_out.write("\n".getBytes());
				newXrefOffset+=1;

				// The stream goes between "stream\n" (7 bytes) and "endstream\n" (10 bytes), and
				// then "endobj\n\n" adds 8. For attributes "5 0 obj\n<</Length 3>>" (21 bytes) and
				// a 3-byte stream, the object takes 21+1+7+3+10+8 = 50 bytes. Stream bytes are
				// written without '\r' removal.
				if(obj.getStream()!=null)
				{
					newFl_out.write("stream\n".getBytes());
					newXrefOffset+=7;

					newFl_out.write(obj.getStream());
					newXrefOffset+=obj.getStream().length;

					newFl_out.write("endstream\n".getBytes());
					newXrefOffset+=10;
				}

				newFl_out.write("endobj\n\n".getBytes());
				newXrefOffset+=8;
			}
			catch(Exception e) {e.printStackTrace();}
		}

		try
		{
			// After the loop, newXrefOffset is the position where the xref section starts in the
			// new file.
			if(debugVV)System.out.println("calculated xref start: "+newXrefOffset);

			String xrefOld=new String(xref);
			if(debugVV)System.out.println("XREF : "+xrefOld);

			// The objects have moved: each in-use entry takes its object's new offset. A
			// subsection line "first count" gives the number of the entry after it.
			int trailer=Math.max(xrefOld.indexOf("trailer"),0);
			String[] xrefLines=xrefOld.substring(0,trailer).split("\n",-1);
			for(int l=1,entry=0;l<xrefLines.length;l++)
			{
				String[] fields=xrefLines[l].trim().split(" ");
				// A line with two fields, "first count", sets the number of the next entry. A line
				// with three fields, "offset gen n|f", is one entry. For example, after "0 6",
				// "0000000000 65535 f" is entry 0 and stays as it is, while "0000000015 00000 n"
				// is entry 1 and gets object 1's new offset.
				if(fields.length==2)entry=Integer.parseInt(fields[0]);
				else if(fields.length==3)
				{
					if(fields[2].equals("n") && newOffsets.get(new Integer(entry))!=null)
					xrefLines[l]=String.format("%010d",newOffsets.get(new Integer(entry)))+xrefLines[l].substring(10);
					entry++;
				}
			}
			xrefOld=String.join("\n",xrefLines)+xrefOld.substring(trailer);

			int i=0,j=0;
			// The old number sits between "startxref" and the next '%', the one that starts
			// "%%EOF". It is replaced by "\n", the new offset and "\n". For example,
			// "startxref\n1234\n%%EOF" becomes "startxref\n<new>\n%%EOF".
			i=xrefOld.indexOf("startxref")+9;
			j=xrefOld.indexOf("%",i);

			String xrefNewOffset=xrefOld.substring(i,j);
			if(debugVV)System.out.println("The vale of xref start position captured ; "+xrefNewOffset);
			String xrefNew=xrefOld.substring(0,i)+"\n"+newXrefOffset+"\n"+xrefOld.substring(j,xrefOld.length());
			if(debugVV)System.out.println("NEW XREF : "+xrefNew);
			newFl_out.write(xrefNew.replaceAll("\r","").getBytes());
			newFl_out.close();
		}
		catch(Exception e){e.printStackTrace();}
	}


	//################
	// Modify various info in the objects
	//################
	static int
	makeModifications(Vector convertibleFonts,byte[] newContent,String[] fontArray,int contents_object)
	{
		pdf_object contentsObj=null;
		contentsObj=(pdf_object)objectHashMap.get(new Integer(contents_object)); // modifying for new obj
		// A two-byte stub is compressed once and reused for every ToUnicode and FontFile2 stream
		// that gets replaced.
		byte[] dummyData={'a','b'};

		byte[] compressedDummyData=null;
		try{compressedDummyData=compress(dummyData);}
		catch(Exception e){e.printStackTrace();System.out.println("error compressing dummy stream");}

		// The /Length of the content stream is taken to be an indirect object, which is rewritten
		// in full. With length object 9 and 812 new bytes, it becomes "9 0 obj\n   812".
		contentsObj.setStream(newContent);
		int stream_info_object=contentsObj.getVarObjectNumber("/Length");
		((pdf_object)objectHashMap.get(new Integer(stream_info_object))).setAttributes(stream_info_object+" 0"+" obj\n   "+newContent.length);

		// embedded font files and ToUnicode maps are replaced by the compressed dummy data
		for(int font_no=0;font_no<convertibleFonts.size();font_no++)	// for the reference to all fonts in the pdf
		{
			pdf_object fontToBeModified=(pdf_object)objectHashMap.get(convertibleFonts.get(font_no)); // def obj
			fontToBeModified.getVarObjectNumber("/ToUnicode ");
			String newDef=null;
			newDef=fontToBeModified.getAttributes();

			if(debugVV)System.out.println("***********************\nattribStr:"+newDef+":"+convertibleFonts.get(font_no)+"*********************");
			// By this point the content stream has already been replaced.
			if(fontHashMap.size()==0)return -1;

			String tempStr=null;
			try
			{
				// change widths array
				try
				{
					if(debug)System.out.println("Getting fontHashMap for: "+fontArray[font_no]);
					// The map is found by the resource name at the same index. Without a map, the
					// widths are left as they are.
					HashMap fi=(HashMap)fontHashMap.get(fontArray[font_no]);
					if(debug)System.out.println("fi fontInfo hashmap: "+fi);

					if(debug)System.out.println("Called change widths on: "+fontArray[font_no]);
					if(fi!=null)
					newDef=changeWidths(fi,newDef);
				}catch(NullPointerException e)
				{
					System.out.println("fontNot in base 14..neglecting");
					// The new exception is caught by the outer handler, which skips the rest of
					// this font and moves on to the next one.
					throw new NullPointerException();
				}

				if(newDef==null)
				return -1;

				// to make encoding /WinAnsiEncoding
				tempStr=newDef.substring(0,newDef.lastIndexOf("\n",newDef.indexOf(">>"))+1);
				newDef=tempStr+"/Encoding/WinAnsiEncoding\n>>";

				// change baseFont
				int i=-1,j=-1;
				// Removes the subset tag from the base font name: i is the '/' that starts the
				// name and j is the '+', so "/BaseFont /ABCDEF+ArialMT" becomes "/BaseFont
				// /ArialMT".
				i=newDef.indexOf("/",newDef.indexOf("/BaseFont ")+1);
				j=newDef.indexOf("+",i);
				newDef=newDef.substring(0,i+1)+newDef.substring(j+1);

				// The ToUnicode stream becomes the stub. Its direct /Length value, up to the line
				// break, is rewritten with the stub's size.
				int toUnicodeJ=fontToBeModified.getVarObjectNumber("/ToUnicode ");
				pdf_object toUnicodeObj=(pdf_object)objectHashMap.get(new Integer(toUnicodeJ));
				toUnicodeObj.setStream(compressedDummyData);
				String toUnicodeObjAttributes=toUnicodeObj.getAttributes();

				i=toUnicodeObjAttributes.indexOf("/Length ");
				j=toUnicodeObjAttributes.indexOf("\n",i);
				toUnicodeObj.setAttributes(toUnicodeObjAttributes.substring(0,i)+"/Length "+compressedDummyData.length+toUnicodeObjAttributes.substring(j));

				// remove the /ToUnicode entry
				i=newDef.indexOf("/ToUnicode ");
				j=newDef.indexOf("\n",i);
				fontToBeModified.setAttributes(newDef.substring(0,i)+newDef.substring(j+1));

				// FONT DESCRIPTOR
				toUnicodeJ=fontToBeModified.getVarObjectNumber("/FontDescriptor ");
				pdf_object fontDescriptorObj=(pdf_object)objectHashMap.get(new Integer(toUnicodeJ));
				toUnicodeJ=fontDescriptorObj.getVarObjectNumber("/FontFile2");
				pdf_object fontFile2Obj=(pdf_object)objectHashMap.get(new Integer(toUnicodeJ));
				fontFile2Obj.setStream(compressedDummyData);
				toUnicodeObjAttributes=fontFile2Obj.getAttributes();

				i=toUnicodeObjAttributes.indexOf("/Length ");
				j=toUnicodeObjAttributes.indexOf("\n",i);
				String newAttributes=toUnicodeObjAttributes.substring(0,i)+"/Length "+compressedDummyData.length+toUnicodeObjAttributes.substring(j);

				// remove the uncompressed length entry
				i=newAttributes.indexOf("/Length1 ");
				if(i!=-1)
				{
					j=newAttributes.indexOf("\n",i);
					newAttributes=newAttributes.substring(0,i)+newAttributes.substring(j+1);
				}
				fontFile2Obj.setAttributes(newAttributes);

				// remove the indirect reference in font descriptor obj
				toUnicodeObjAttributes=fontDescriptorObj.getAttributes();
				// The whole line containing /FontFile2 is removed, from the previous line break
				// through the next one.
				i=toUnicodeObjAttributes.indexOf("/FontFile2");
				j=toUnicodeObjAttributes.lastIndexOf("\n",i);
				int k=toUnicodeObjAttributes.indexOf("\n",i);
				tempStr=toUnicodeObjAttributes.substring(0,j+1);
				tempStr+=toUnicodeObjAttributes.substring(k+1);

				// change the name
				i=tempStr.indexOf("/FontName ");
				i=tempStr.indexOf("/",i+1);
				j=tempStr.indexOf("+",i);
				tempStr=tempStr.substring(0,i+1)+tempStr.substring(j+1);
				fontDescriptorObj.setAttributes(tempStr);
			}catch(NullPointerException e){System.out.println("Caught nullPointer exception in makeModifications()");}
		}

		return 0;
	}


	//################
	// Create char map from stream
	//################
	public static HashMap makeCharMap(String cMapObjStream)
	{
		HashMap cMap=new HashMap();
		String key=null,value=null;
		int i=-1,j=-1,k=-1,l=-1,count=0,cMapSize=0;
		try
		{
			i=cMapObjStream.indexOf("beginbfchar");
			// The entry count is the text between the previous line break and the space before
			// "beginbfchar"; for "2 beginbfchar" that is 2. Only the first bfchar block is read.
			// If there is none, the substring call throws, the exception is caught and an empty
			// map is returned.
			cMapSize=Integer.parseInt(cMapObjStream.substring(cMapObjStream.lastIndexOf("\n",i)+1,i-1)); // calculates map size

			j=cMapObjStream.indexOf("endbfchar");
			while(i<j && i!=-1 && count<cMapSize)
			{
				count++;
				// Each entry "<src> <dst>" gives a key from the source code and a value from the
				// destination. For example, "<01> <0048>" yields "01" -> "0048".
				k=cMapObjStream.indexOf("<",i)+1;
				l=cMapObjStream.indexOf(">",k);
				key=cMapObjStream.substring(k,l);

				k=cMapObjStream.indexOf("<",l)+1;
				l=cMapObjStream.indexOf(">",k);
				value=cMapObjStream.substring(k,l);

				// assuming that the destination does not contain any '>' characters
				// map unicode values to their WinAnsi codes
				if(value.equals("201C"))value="0022";
				else if(value.equals("20AC"))value="0080";
				else if(value.equals("201A"))value="0082";
				else if(value.equals("0192"))value="0083";
				else if(value.equals("201E"))value="0084";
				else if(value.equals("2026"))value="0085";
				else if(value.equals("2020"))value="0086";
				else if(value.equals("2021"))value="0087";
				else if(value.equals("02C6"))value="0088";
				else if(value.equals("2030"))value="0089";
				else if(value.equals("0160"))value="008A";
				else if(value.equals("2039"))value="008B";
				else if(value.equals("0152"))value="008C";
				else if(value.equals("2018"))value="0091";
				else if(value.equals("2019"))value="0092";
				else if(value.equals("201C"))value="0093";
				else if(value.equals("201D"))value="0094";
				else if(value.equals("2022"))value="0095";
				else if(value.equals("2013"))value="0096";
				else if(value.equals("2014"))value="0097";
				else if(value.equals("02DC"))value="0098";
				else if(value.equals("2122"))value="0099";
				else if(value.equals("0161"))value="009A";
				else if(value.equals("203A"))value="009B";
				else if(value.equals("0153"))value="009C";
				else if(value.equals("0178"))value="009F";

				else if(Integer.parseInt(value,16)>255){System.out.println("Cannot handle this file! characters out of ANSI range::"+value);}
				cMap.put(key,value);
				// Continuing from the destination's '>' means the next entry search begins after
				// this pair.
				i=l;
			}
		}catch(Exception e){System.out.println("Problem occured in extracting font info : "+e);}

		return cMap;
	}


	//################
	// Make conversion from the font dictionary
	//################
	static String
	doConversion(HashMap fontMap,String fileDumpString)
	{
		int posOld=0;
		int posStart=0,posEnd=0;
		String fontName=null;

		int posTpos=0;
		StringBuffer fileDumpStringBuf=new StringBuffer(fileDumpString);

		while(posOld!=-1)
		{
			//get BT posstart
			posStart=fileDumpString.indexOf("BT",posOld);
			// Each pass handles one text object, from "BT" to the next "ET".
			if(posStart==-1)
			break;
			posEnd=fileDumpString.indexOf("ET",posStart);

			// get tfStart
			if((posTpos=fileDumpString.toLowerCase().indexOf(" tf",posStart))!=-1)
			if(posTpos<posEnd)
			{
				// The font name is the text after the last '/' before " Tf", up to the next space,
				// so "/F1 12 Tf" gives "F1". A text object without Tf keeps the previous name.
				int posT=fileDumpString.lastIndexOf("/",posTpos);
				fontName=fileDumpString.substring(posT+1,fileDumpString.indexOf(" ",posT)).trim();
				HashMap fontInfo=(HashMap)fontHashMap.get(fontName);
			}

			posTpos=posStart;
			// Every "Tj" after BT is visited, but only those before posEnd are rewritten.
			while((posTpos=fileDumpString.indexOf("Tj",posTpos))!=-1)
			{
				if(posTpos<posEnd)
				{
					try
					{
						// For "<0102> Tj", i0 and i1 bracket the hex digits. If the text between
						// '>' and Tj is not blank, the hex string belongs to something else and
						// the array branch runs instead.
						int i0=fileDumpString.lastIndexOf("<",posTpos),i1=fileDumpString.indexOf(">",i0);
						// only a hex string right before this Tj is its operand
						if(i1==-1 || i1>posTpos || fileDumpString.substring(i1+1,posTpos).trim().length()>0)
						i0=-1;

						if(i1==-1 || i0==-1)
						{
							// The array branch finds the nearest bracketed text and walks its
							// parenthesized strings. Nothing in it is changed.
							int i0_ = fileDumpString.lastIndexOf("[",posTpos),i1_=fileDumpString.indexOf("]",i0_);
							String arrayString=null;
							int open=0,close=0;

							if(i1_==-1&&i0_==-1)	  // not an array
							{}
							else	// handle array
							{
								// get array string separated by spaces
								arrayString=fileDumpString.substring(i0_+1,i1_);
								arrayString.trim();

								// walk the text strings enclosed in (), they are left unchanged
								do
								{
									open=arrayString.indexOf("(",close);
									close=arrayString.indexOf(")",open);
								}
								while(close!=-1 && open!=-1);
							}
						}
						else
						{
							// replace <..> with non-unicode attribs
							String inStr=fileDumpString.substring(i0+1,i1);

							// the text may be split by whitespace, make it as one string
							String[] inStrTemp=inStr.split("\\s");
							if(inStrTemp.length>0)
							{
								inStr="";
								for(int p=0;p<inStrTemp.length;p++)
								inStr+=inStrTemp[p];
							}

							HashMap fontInfo=null;
							inStr.trim();
							fontInfo=(HashMap)fontHashMap.get(fontName);

							int sp=0;
							// Each code is taken as two hex digits and replaced by the last two
							// digits of its mapped value, so the buffer length never changes and
							// its offsets stay aligned with fileDumpString. With "01" -> "0048",
							// "<01..>" becomes "<48..>".
							for(int sb=i0+1;sb<i1;sb+=2)
							{
								try
								{
									String tempChar=inStr.substring(sp,sp+2);

									try
									{
										// An unmapped code makes the replace call throw and is
										// left as is. With no map for the font at all, no code is
										// replaced.
										String tempChar_=(String)fontInfo.get(tempChar);
										sp+=2;
										fileDumpStringBuf.replace(sb,sb+2,tempChar_.substring(2));
									}catch(Exception e){}	// unmapped codes are left as they are
								}catch(Exception e){System.out.println("reached end of text string! : "+e );}
							}
						}
					}
					catch(Exception e){e.printStackTrace();System.out.println("<> not used: "+e );}
				}

				posTpos+=2;
			}
			// The next BT search starts just past this text object's "ET".
			posOld=posEnd+2;
		}

		return fileDumpStringBuf.toString();
	}


	//############
	// Get font.Name
	//############
	static String[]
	getFontList(String fileDumpString)
	{
		int posTpos=0,posOld=0;
		int i,j;
		String returnList[]=null;
		Vector xstringVector=new Vector();

		// Each " tf" is found case-insensitively, and the name after the last '/' before it is
		// collected once, in order of first use. For example, "/F1 12 Tf /F2 10 Tf /F1 9 Tf" gives
		// ["F1", "F2"].
		while((posOld=(posTpos=fileDumpString.toLowerCase().indexOf(" tf",posOld)))!=-1)
		{
			int posT=fileDumpString.lastIndexOf("/",posTpos);
			posOld+=4;
			String fontName=fileDumpString.substring(posT+1,fileDumpString.indexOf(" ",posT)).trim();

			if(!xstringVector.contains(fontName))
			xstringVector.add(fontName);
		}

		j=xstringVector.size();
		returnList=new String[j];

		for(i=0;i<j;i++)
		returnList[i]=(String)xstringVector.get(i);

		xstringVector=null;

		return returnList;
	}


	//#################
	// Get Stream from pdf_object
	//#################
	static byte[]
	getStream(int stream_obj_id)
	{
		// Looks up the object by number and returns its stored stream bytes.
		return ((pdf_object)objectHashMap.get(new Integer(stream_obj_id))).getStream();
	}


	//##############
	// return object no
	//##############
	static int
	getObjectNumber(String attribute)
	{
		// Searches the copy vector in file order for the first object whose attributes contain the
		// key in any letter case. It returns the number between the key and the next '0'
		// character, so "/Pages 2 0 R" with key "/Pages" gives 2, and -1 when no object matches.
		int recentVectorElementsSize=objectHashMapCopyVector.size();
		pdf_object tempObj=null;
		String attributesTemp=null;
		int n=0,attribLoc=0;

		for(n=0;n<recentVectorElementsSize;n++)
		{
			tempObj=(pdf_object)objectHashMapCopyVector.get(n);
			attributesTemp=tempObj.getAttributes();
			if((attribLoc=attributesTemp.toLowerCase().indexOf(attribute.toLowerCase()))!=-1)
			{
				int offset=attribute.length();
				int i=attributesTemp.toLowerCase().indexOf(attribute.toLowerCase(),0)+offset;
				return Integer.parseInt(attributesTemp.substring(i,attributesTemp.indexOf("0",i)).trim());
			}
		}

		return -1;
	}


	//##########
	// Returns true only if conversion is possible for the FontName
	//##########
	public static boolean
	compression_required(String attribs)
	{
		// main passes the whole file, so "/ToUnicode" and the font name may be found in different
		// objects.
		if(attribs.indexOf("/ToUnicode")>=0)
		{
			String [] base14fontNames={	"ArialMT",
												"Arial-ItalicMT",
												"Arial-BoldMT",
												"Arial-BoldItalicMT",
												"TimesNewRomanPSMT",
												"TimesNewRomanPS-ItalicMT",
												"TimesNewRomanPS-BoldItalicMT",
												"TimesNewRomanPS-BoldMT",
												"CourierNewPSMT",
												"CourierNewPS-ItalicMT",
												"CourierNewPS-BoldMT",
												"CourierNewPS-BoldItalicMT"
											};

			for(int i=0;i<base14fontNames.length;i++)
			if(attribs.indexOf(base14fontNames[i])!=-1)
			return true;
		}
		else
		return false;

		return false;
	}


	//###################
	// Modifies widths array, as per our text conversion from byte counterpart to actual typeset
	//###################
	static String
	changeWidths(HashMap map,String widthString)
	{
		try
		{
			if(debugVV)
			{
				System.out.println(widthString);
				System.out.println(map);
			}

			// The map keys are taken to be consecutive two-digit uppercase hex codes from "01" up
			// to the map's size. For example, a size of 10 gives "01" through "0A". A missing key
			// makes the parse throw.
			int size = map.size();
			String keys[] = new String[size];

			//	Get keys
			if(debugVV)System.out.println("Keys\n====");
			for (int i,k=i=0; i<size; i++,k++)
			{
				keys[k] = Integer.toHexString(i+1);
				keys[k] = keys[k].toUpperCase();
				if(keys[k].length()==1)
				keys[k] = "0"+keys[k];
			}

			//	Get values
			if(debugVV)System.out.println("\n\nKey Values\n==========");
			Object vals[] = new String[size];
			int	  valsInt[] = new int[size];
			int	  valsInt1[] = new int[size];	//for sorting

			for (int i,k=i=0; i<size; i++,k++)
			{
				vals[k] = map.get(keys[i]);
				// valsInt keeps the new codes in key order, and valsInt1 is a sorted copy of them.
				// For example, 01->0048, 02->0065 and 03->006C give 72, 101 and 108.
				valsInt[k] = Integer.parseInt(vals[k].toString(),16);
				if(debugVV)System.out.print(vals[k]+", ");
			}

			System.arraycopy (valsInt,0,valsInt1,0,size);

			Arrays.sort(valsInt1);
			if(debugVV)
			{
				System.out.println("\n\nSorted Key Values\n=================");

				for (int i=0; i<size; i++)
				System.out.print(valsInt[i]+", ");
			}

			// The new range runs from the smallest to the largest new code, which is 72 to 108 in
			// the example above.
			String firstChar = "/FirstChar "+valsInt1[0];
			String lastChar = "/LastChar "+valsInt1[size-1];

			if(debugVV)System.out.println("Replacement strings are : "+firstChar+", "+lastChar);

			// The replaced span runs from the '/' before "First" to the first '0' after it, so an
			// original "/FirstChar 0" is replaced whole. replaceFirst treats that span as a
			// regular expression.
			int i = widthString.indexOf("First");
			int j = widthString.indexOf("0",i);

			if(debugVV)System.out.println("Indices are : "+i+", "+j);
			String replaceString = widthString.substring(i-1,j+1);
			String resultString = widthString.replaceFirst(replaceString,firstChar);

			if(debugVV)System.out.println("Replacement text = "+replaceString);
			i = resultString.indexOf("Last");
			// The span ends two characters before the next '/', so "/LastChar 3\n/Widths" gives
			// "/LastChar 3".
			j = resultString.indexOf('/',i)-2;

			if(debugVV)System.out.println("Indices are : "+i+", "+j);
			String replaceString1 = resultString.substring(i-1,j+1);
			resultString = resultString.replaceFirst(replaceString1,lastChar);

			// The first bracketed array in the dictionary is taken to be /Widths.
			i = resultString.indexOf("[");
			j = resultString.indexOf("]",i)+1;

			replaceString = resultString.substring(i,j);

			// Convert CSV to Array [ strip out spaces & [ ]
			int len = valsInt1[size-1]-valsInt1[0];
			int widths[] = new int[len+1];
			int widths1[] = new int[size+1];

			for (int k=0; k<len; k++)
			widths[k] = 0;

			if(debugVV)System.out.println("Widths : "+replaceString);

			int p = 0; // position index
			int n = -1;
			int m = 0; // widths1 elements
			String literal = "";

			do
			{
				// Tokens are read only when a space lies on both sides. For "[ 500 600 ]", this
				// reads 500 and 600 and then stops because no further space is found.
				i = replaceString.indexOf(" ",p);
				p = replaceString.indexOf(" ",i+1);

				if(debugVV)System.out.println("Indices are : "+i+", "+p);
				if (i<0||p<0)
				break;

				literal = replaceString.substring(i+1,p).trim();
				if(debugVV)System.out.println("literal = "+literal);

				if (literal.equals("\n") || literal.equals(" ") || literal.equals("") || literal==null)
				{
					if(debugVV)System.out.println("New line found");
				}
				else if (literal!="]")
				{
					if(debugVV)System.out.println("Adding values");
					widths1[m++] = Integer.parseInt(literal);
				}
			} while (literal.indexOf("]")<0);

			if(debugVV)System.out.println("Size of new Widths : "+widths.length);
			for (i=0; i<valsInt.length; i++)
			{
				int  sK = valsInt[i] - valsInt1[0];
				if(debugVV)System.out.println("J = "+sK);
				// widths1[k] is taken to be the old width of code k, counted from the old first
				// code. So key i+1 uses widths1[i+1]; for example, 02->0065 puts widths1[2] into
				// slot 101-72 = 29.
				widths[sK] = widths1[i+1];
			}

			String str2 = "[ ";
			for (i = 0; i<widths.length; i++)
			str2 += widths[i]+" ";
			str2 += "]";

			if(debugVV)System.out.println("\n"+resultString);

			String oldWidth = "/Widths "+replaceString;

			if(debugVV)System.out.println("New width="+str2);
			if(debugVV)System.out.println("\nOld width="+oldWidth);

			// The text from the first '[' through the first ']' is replaced by the new array.
			str2 = resultString.substring(0,resultString.indexOf("["))
				+str2
				+resultString.substring((resultString.indexOf("]")+1),resultString.length());

			if(debugVV)System.out.println("\n"+str2);	// With Widths

			return str2;
		} catch (Exception e) { System.out.println("Unhandled input type...The err is:"+e); e.printStackTrace(); System.exit(-2);}
		return "-3";
	}


	//#####################
	// Utility function to compress byte[]
	//#####################
	public static byte[] compress(byte[] inputArray) throws IOException
	{
		ByteArrayInputStream fis=null;
		ByteArrayOutputStream bos=null;
		DeflaterOutputStream df=null;
		byte[] tempBuffer=new byte[COPY_BLOCK_SIZE];
		byte[] result=null;
		boolean successFull=false;
		try
		{
			fis=new ByteArrayInputStream(inputArray);
			bos=new java.io.ByteArrayOutputStream();
			// DeflaterOutputStream writes the zlib format that FlateDecode reads, and BEST_SPEED
			// trades size for speed.
			df=new java.util.zip.DeflaterOutputStream(bos,new Deflater(Deflater.BEST_SPEED),COPY_BLOCK_SIZE);

			int length=-1;
			while(( length=fis.read(tempBuffer,0,COPY_BLOCK_SIZE))!=-1)df.write(tempBuffer,0,length);

			// finish() writes the rest of the compressed data. This is needed because the result
			// is taken from bos before df is closed.
			df.finish();
			tempBuffer=null;
			successFull=true;
		}
		catch(Exception e){e.printStackTrace();System.out.println("Failed compressing");}
		finally
		{
			// On failure, the message is printed and whatever bytes had been produced are
			// returned.
			result=bos.toByteArray();
			try{if(fis!=null)fis.close();if(df!=null)df.close();if(!successFull)System.out.println("Failed compressing");}
			catch(Exception e){e.printStackTrace();System.out.println("Failed compressing");}
		}
		return result;
	}


	//#####################
	// utiltiy function to de-compress inputArray
	//#####################
	public static byte[] decompress(byte[] inputArray) throws IOException
	{
		InflaterInputStream iis=null;
		ByteArrayOutputStream bos=null;
		byte[] temp_buffer=null;
		byte[] result=null;
		boolean successFull=false;

		try
		{
			// Inflates zlib data in blocks of COPY_BLOCK_SIZE. On a corrupt input, it prints a
			// message and returns whatever was inflated before the error.
			iis=new java.util.zip.InflaterInputStream(new ByteArrayInputStream(inputArray),new Inflater());
			bos=new java.io.ByteArrayOutputStream();
			temp_buffer=new byte[COPY_BLOCK_SIZE];
			int j=-1;
			while(((j=iis.read(temp_buffer,0,COPY_BLOCK_SIZE))!=-1))bos.write(temp_buffer,0,j);

			successFull=true;
		}
		catch(Exception e){e.printStackTrace();System.out.println("Failed de-compressing");}
		finally
		{
			result=bos.toByteArray();
			try
			{
				if(iis!=null)iis.close();if(bos!=null)bos.close();
				if(!successFull)System.out.println("Failed de-compressing");
			}
			catch(Exception e){e.printStackTrace();System.out.println("Failed de-compressing");}
		}
		return result;
	}

};// of pdf_resizer class
