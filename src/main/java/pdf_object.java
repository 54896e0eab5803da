//############################
// One object of a pdf file: its attributes text and its stream, if it has one
//############################

public class pdf_object
{
	int object_number;
	String attributes;
	byte[] stream;


	pdf_object(int number,String attribs,byte[] streamKernel)
	{
		object_number=number;
		attributes=attribs;
		stream=streamKernel;
	}


	pdf_object(int number,String attribs)
	{
		this(number,attribs,null);
	}


	public String
	getAttributes()
	{
		return attributes;
	}


	public void
	setAttributes(String attribs)
	{
		attributes=attribs;
	}


	public byte[]
	getStream()
	{
		return stream;
	}


	public void
	setStream(byte[] streamKernel)
	{
		stream=streamKernel;
	}


	//##############
	// N of "key N 0 R" in the attributes, -1 if the key is missing or not an indirect reference
	//##############
	public int
	getVarObjectNumber(String key)
	{
		int pos=attributes.indexOf(key);
		if(pos==-1)
		return -1;

		String[] tokens=attributes.substring(pos+key.length()).trim().split("[\\s/<>\\[\\]]+",4);
		try
		{
			if(tokens.length>=3 && tokens[1].equals("0") && tokens[2].equals("R"))
			return Integer.parseInt(tokens[0]);
		}catch(NumberFormatException e){}

		return -1;
	}


	//##############
	// Print the object, for information
	//##############
	public void
	pdf_object_dump(String label)
	{
		System.out.println(label+" ("+object_number+"):\n"+attributes);
		if(stream!=null)
		System.out.println("stream of "+stream.length+" bytes");
	}
}
