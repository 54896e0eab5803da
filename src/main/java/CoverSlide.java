import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//--------------------------------- CoverSlide class ------------------------------------------
/**
 * Writes the cover at the start of a new recording: the .nwr records of the cover slide template
 * (COVERSLIDES/<course>.nwt) and then those of the welcome audio (COVERSLIDES/Welcome.nwr).
 * Each record is ts4 len2 type2 flag1 body. The first record written takes the given timestamp
 * and flag; later ones keep their spacing. A missing welcome file is not an error.
 */
class CoverSlide extends REC {

	long lastTimeStamp;
	boolean firstRecord = true;

	public void writeCoverSlide(FileOutputStream outFile, String name, String template,
			String welcomeAudio, byte[] timeStamp, byte flag) throws IOException {
		lastTimeStamp = bytesToInt(timeStamp);
		int records = copyRecords(outFile, template, flag);
		try {
			records += copyRecords(outFile, welcomeAudio, flag);
		}
		catch (FileNotFoundException e) {
			if (printTrace)
				printToLog("MISTC REC no audio welcome " + welcomeAudio);
		}
		if (printTrace)
			printToLog("MISTC REC wrote " + records + " cover slide records to " + name);
	}

	/**
	 * Copies the records of one file, moving their timestamps so that the file's first record
	 * follows the last one written. Returns the number of records copied.
	 */
	int copyRecords(FileOutputStream outFile, String fileName, byte flag) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(fileName));
		byte[] header = new byte[9];
		int records = 0;
		long previous = -1;
		try {
			while (true) {
				byte[] record;
				try {
					in.readFully(header);
					record = new byte[9 + bytesToShort(header[4], header[5])];
					in.readFully(record, 9, record.length - 9);
				}
				catch (EOFException e) {
					break;	// end of file, or a partial record at its end
				}
				System.arraycopy(header, 0, record, 0, 9);

				long original = bytesToInt(header);
				if (previous >= 0)
					lastTimeStamp += original - previous;
				previous = original;
				System.arraycopy(intToBytes(lastTimeStamp & 0xffffffffL), 0, record, 0, 4);
				if (firstRecord) {
					record[8] = flag;
					firstRecord = false;
				}
				outFile.write(record);
				records++;
			}
		}
		finally {
			in.close();
		}
		return records;
	}
}
