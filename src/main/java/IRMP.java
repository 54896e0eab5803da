/*
 * Provides acknowledged multicast over one UDP group and port. irmp_send frames a payload behind a
 * 32-character binary header, multicasts it, records it in a sent ring and starts a thread that
 * retransmits it on a timer. run() is the receive loop and dispatches on the two-bit message code.
 * Data is delivered once to ProcessMessages and acknowledged after a random delay. Acks stop
 * retransmission and cancel duplicate acks, nacks trigger a resend or a "message unavailable"
 * reply, and unavailable replies end nacking. The received, ack, nack and sent ring buffers are
 * shared between run() and the helper threads, and the static sequence counter is shared by every
 * instance.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class IRMP implements Runnable{
	/**
	 * 2^22 - 1. The reset in irmp_send happens only once the counter exceeds this, so 4194303 is
	 * still sent and the call after it sends 0.
	 */
	private final int maxSequenceNumber=4194303;/* Largest value of the 22 bit sequence number*/
	private String groupAddress = "230.0.0.1";/*Default Group Address */
	private int portNumber = 4446;/*Default portNumber*/
	/**
	 * Static, so every IRMP instance in the process draws from one counter.
	 */
	private static int sequenceNumber=0;/*Initial SequenceNumber*/
	/**
	 * Upper bound, in milliseconds, of the random wait that ack and nack threads take before
	 * sending.
	 */
	private int tmax =1000;
	private final int recvdBufferSize =50;
	private final int ackBufferSize =50;
	private final int sentBufferSize =30;
	private final int nackBufferSize =50;
	/**
	 * Each ring is written at its index, which wraps to 0 at the size, and slots are never set
	 * back to null. Lookups that stop at the first null slot therefore see every slot once a ring
	 * has wrapped. Received columns: source IP, port, sequence bits, payload. Ack and nack
	 * columns: source IP, port, sequence bits, helper thread slot as a string, or "-1" once
	 * stopped.
	 */
	private String[][] receivedBuffer =new String[recvdBufferSize][4];
	private String[][] ackBuffer =new String[ackBufferSize][4];
	private String[][] nackBuffer =new String[nackBufferSize][4];
	/**
	 * Columns: sequence bits, payload, resend thread slot.
	 */
	private String[][] sentBuffer =new String[sentBufferSize][3];
	/**
	 * Milliseconds a resend thread waits before each retransmission.
	 */
	private int rtt = 1000;
	private int recvdBufferIndex=0;
	private int ackBufferIndex=0;
	private int nackBufferIndex=0;
	private int sentBufferIndex=0;

	MulticastSocket multicastSocket = null;
	private int tempseq=1;
	private IRMPCreateSent cs= new IRMPCreateSent();
	private static int tempNackIndex;
	private Thread runThread;
	/**
	 * Receive buffer size in bytes. It is read on every loop pass, so setMaxMessage affects the
	 * next receive.
	 */
	private int MAX_MESSAGE = 1500-45;




	ProcessMessages processMessages;
	/**
	 * Failures are only printed. If the socket cannot be created it stays null, and joinGroup then
	 * throws into the second catch. The group is kept as an address string and resolved again on
	 * every send.
	 */
	public IRMP(int portNo,InetAddress group, ProcessMessages ps){
		processMessages = ps;
		this.portNumber =portNo;
		try {
			multicastSocket =new MulticastSocket(this.portNumber);
		} 
		catch (Exception e) {
			System.out.println(" Could not initialize irmp client " );
			e.printStackTrace();
		}

		try {	       

			this.groupAddress = group.getHostAddress();

			multicastSocket.joinGroup(group);
		} catch (Exception e) {
			System.out.println(  "UnknownHostException in IRMP constructor:"+e.getMessage());
		}
		System.out.println("IRMP started with group:"+group +" port:"+portNo);		    	
	}
	protected void irmp_close(){

		try{
			multicastSocket.close();
		}
		catch(Exception e){
			System.out.println("Unable to close Socket");		
		}
	}
	/*This is a send function called from outside. Takes the data as Input and sends packet */
	protected void irmp_send(String data){
		// Frame layout: version "00000001", code "00" (data), the 22-character binary sequence,
		// then the payload. Each header character is one byte, so the payload starts at byte 32,
		// where run() expects it. Example: sequence 5 gives "101", padded with 19 zeros.
		byte[] buffer = new byte[1000]; 
		String vN = "0000000100";
		if(sequenceNumber>maxSequenceNumber){
			sequenceNumber=0;
		}
		String sendSeqNumber = addLeadingZeros(Integer.toBinaryString(sequenceNumber),22);

		String messageToSend =vN+sendSeqNumber;
		messageToSend+=data;
		buffer=messageToSend.getBytes();
		try{

			InetAddress group = InetAddress.getByName(groupAddress);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, portNumber);
			// The sent entry and the counter increment come only after the send and the thread
			// start succeed. If either throws, the counter is unchanged and the next call reuses
			// the number.
			multicastSocket.send(packet);
			/*Start a thread that resends the data until it is acknowledged*/
			int threadIndex=cs.createSentThread( rtt, data, sendSeqNumber);
			sentBuffer[sentBufferIndex][0]=sendSeqNumber;
			sentBuffer[sentBufferIndex][1]=data;
			sentBuffer[sentBufferIndex][2]=Integer.toString(threadIndex);
			sentBufferIndex++;
			sequenceNumber++;
			if(sentBufferIndex>=sentBufferSize){
				sentBufferIndex=0;
			}

		}
		catch(Exception e){
			System.out.println("Could not send data");		
			System.out.println("Error: ");
			e.printStackTrace();
		}

	}
	/**
	 * Retransmission path used by resend threads and nack handling. It uses the same framing with
	 * the given, already padded sequence string, starts no resend thread, adds no sent entry and
	 * leaves the counter alone. threadIndex is not read.
	 */
	protected void irmp_send(String data, String sequenceNumber, int threadIndex){
		byte[] buffer = new byte[1000]; 
		String vN = "0000000100";

		String messageToSend =vN+sequenceNumber;
		messageToSend+=data;
		buffer=messageToSend.getBytes();
		try{

			InetAddress group = InetAddress.getByName(groupAddress);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, portNumber);
			multicastSocket.send(packet);
			/*This is send function called from inside when the rescheduled Data is sent. There should be no ack for each data sent and hence we do not strat Rescheduled thread..*/
		}
		catch(Exception e){
			System.out.println("Could not re-send data");		
			System.out.println("Error: ");
			e.printStackTrace();
		}

	}
	protected void irmp_send(String messageCode, String sourceIPAddress, String sourcePortNumber, String sequenceNumber, int ThreadIndex){

		/*Sends an ack, nack or message unavailable packet for the given source and sequence number*/
		int sn = Integer.parseInt(sequenceNumber, 2);
		byte[] buffer = new byte[1000]; 
		String vN = "00000001";
		vN=vN+messageCode;
		vN+=addLeadingZeros(Integer.toBinaryString(sn),22);

		String messageToSend =vN;
		messageToSend+=sourceIPAddress+"port"+sourcePortNumber;

		buffer=messageToSend.getBytes();
		InetAddress group;
		try{

			group = InetAddress.getByName(groupAddress);

			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, portNumber);		

			// Falls back to an unbound socket when the constructor could not create one.
			if(multicastSocket==null){
				multicastSocket=new MulticastSocket();
			}
			multicastSocket.send(packet);
		}
		catch(Exception e){
			System.out.println("Could not send ACK data");		
			System.out.println("Error: ");
			e.printStackTrace();
		}
	}	

	/**
	 * Must run on its own thread. It loops until a receive fails on a closed or null socket. A
	 * packet matches at most one code branch, and a branch may end the pass early with continue.
	 */
	public void run(){
		DatagramPacket packet=null;
		IRMPCreateAck ack =new IRMPCreateAck();
		IRMPCreateNack nack= new IRMPCreateNack();
		int index=0;
		while (true) {
			byte[] buf = new byte[MAX_MESSAGE];
			try{

				packet = new DatagramPacket(buf, buf.length);
				multicastSocket.receive(packet);
				buf = packet.getData();
			}
			catch(Exception e){
				System.out.println("Error while receiving data");	
				// a socket closed by irmp_close, or never opened, fails every receive: stop
				if(multicastSocket==null || multicastSocket.isClosed()){
					return;
				}
			}
			// Decodes the whole buffer, not just the packet length, so text past the datagram is
			// NUL characters. After a failed receive the buffer is all zeros, and the sequence
			// check below rejects it. The trim() calls in port parsing remove the trailing NULs.
			String recievedString = new String(buf);
			if(packet.getLength()<32 || recievedString.length()<32){
				/*Packet too short to hold a header, ignore*/
				continue;
			}

			// Header: characters 0-7 version, 8-9 code, 10-31 sequence.
			String vN =recievedString.substring(0, 8);/*OrignalVersion No*/
			String msgCode = recievedString.substring(8, 10);/*Message Code*/
			String seqNumber=recievedString.substring(10, 32);
			if(!isBinaryString(seqNumber)){
				continue;
			}
			String recievedData = recievedString.substring(32);
			String sourceIPAddress = packet.getAddress().getHostAddress();
			String sourcePortNumber = Integer.toString(packet.getPort());
			if(vN.equals("00000001")){
				if(msgCode.equals("00")){
					

					// A data arrival answers our own pending nack for it. Action 3 makes that nack
					// thread exit at its next wake, and its entry is marked "-1".
					int nackThreadIndex = checkNackThread(sourceIPAddress, sourcePortNumber,seqNumber);
					if(nackThreadIndex!=-1){
						nack.decideAction(nackThreadIndex, 3);
						nackInvalidate(Integer.toString(nackThreadIndex));
					}
					// 0 means already seen, so duplicates are neither delivered nor acknowledged
					// again.
					if(hasReceived( sourceIPAddress,  sourcePortNumber, seqNumber)==0){
						/*Message already recieved hence ignore*/
						continue;
					}
					else{
						receivedBuffer[recvdBufferIndex][0]=sourceIPAddress;
						receivedBuffer[recvdBufferIndex][1]=sourcePortNumber;
						receivedBuffer[recvdBufferIndex][2]=seqNumber;
						receivedBuffer[recvdBufferIndex][3]=recievedData;
						recvdBufferIndex++;

						if(recvdBufferIndex>=recvdBufferSize){
							recvdBufferIndex=0;
						}
					}
					/*Correctly recieved the data hence call application layer for response*/
					int dl = packet.getLength()-32;
					byte[] data =null;
					if(dl>0){
						/*Pass the payload to the message processor*/
						data = new byte[dl];

						System.arraycopy(buf, 32, data, 0, dl);
						// Bytes are copied from offset 32 for packet length minus 32, so trailing
						// buffer zeros are excluded. A header-only packet is recorded and acked
						// but never delivered.
						processMessages.acceptFcMessage(data,dl,packet.getAddress());
					}
					int ack_index = 0;
					try{
						// The ack thread sends only after a random wait of up to tmax. A receiver
						// that first hears another receiver's ack for the same message stops its
						// own (branch "01"). If creation throws, slot 0 is recorded.
						ack_index = ack.createAcknowledgement(tmax, sourceIPAddress, sourcePortNumber, seqNumber);
					}
					catch(Exception e){
						System.out.println("Error creating Ack");	
						e.printStackTrace();
					}
					ackBuffer[ackBufferIndex][0]=sourceIPAddress;
					ackBuffer[ackBufferIndex][1]=sourcePortNumber;
					ackBuffer[ackBufferIndex][2]=seqNumber;
					ackBuffer[ackBufferIndex][3]=Integer.toString(ack_index);
					ackBufferIndex++;
					if(ackBufferIndex>=ackBufferSize){
						ackBufferIndex=0;
					}

				}
				// An ack from any receiver for a message we sent stops our resend thread for that
				// sequence number; any ack cancels our own pending ack for that message. If no ack
				// was pending and the message was never received, a nack is scheduled instead.
				if(msgCode.equals("01")){

					int s = 0;
					String IpAdd="";
					String PortNum="";

					while(s<recievedData.length()&& !(recievedData.substring(s, s+1).equals("p"))){
						IpAdd+=recievedData.substring(s, s+1);
						s++;
					}
					// Skips payloads too short to hold the "port" marker after the IP.
					if(s+4>recievedData.length()){
						continue;
					}
					PortNum=recievedData.substring(s+4).trim();
					int indexSentBuff = getSentIndex(seqNumber);
					String myIPAddress="";
					try {
						myIPAddress= InetAddress.getLocalHost().getHostAddress();
					} catch (UnknownHostException e2) {
						System.out.println("Error determining Local IP address");
					}
					// the ack names the source of the message: only ours stops our resend
					if(indexSentBuff!=-1 && IpAdd.equals(myIPAddress) && PortNum.equals(""+portNumber)){
						if(Integer.parseInt(sentBuffer[indexSentBuff][2])!=-1){
							cs.stopThread(Integer.parseInt(sentBuffer[indexSentBuff][2]));
							sentBuffer[indexSentBuff][2]="-1";
						}
					}
					// An ack from another receiver suppresses our pending ack. If no ack is
					// pending and the message was never received here, we missed it, so a nack is
					// scheduled.
					int ackThreadIndex = isAckThreadRunning(IpAdd, PortNum, seqNumber);
					if(ackThreadIndex!=-1){
						/*Stop Ack*/
						ack.stopThread(ackThreadIndex);
						ackInvalidate(Integer.toString(ackThreadIndex));
					}
					else if(hasReceived(IpAdd,PortNum,seqNumber)!=0){
						/*Create Nack*/
						index = nack.createNack(tmax,IpAdd, PortNum, seqNumber);

						nackBuffer[nackBufferIndex][0]=IpAdd;
						nackBuffer[nackBufferIndex][1]=PortNum;
						nackBuffer[nackBufferIndex][2]=seqNumber;
						nackBuffer[nackBufferIndex][3]=Integer.toString(index);
						nackBufferIndex++;

						if(nackBufferIndex>=nackBufferSize){
							nackBufferIndex=0;
						}
					}
				}
				// Nack: if it names us, we retransmit from sentBuffer, or answer "11" once the
				// sequence has been overwritten in the 30-slot sent ring.
				if(msgCode.equals("10")){
					/*Check if Message is from me. IF from me irmp send*/
					int s = 0;
					String IpAdd="";
					String PortNum="";
					String myIPAddress="";
					String myPortNumber=""; 

					while(s<recievedData.length()&& !(recievedData.substring(s, s+1).equals("p"))){
						IpAdd+=recievedData.substring(s, s+1);
						s++;
					}
					if(s+4>recievedData.length()){
						continue;
					}
					PortNum=recievedData.substring(s+4).trim();

					try {
						myIPAddress= InetAddress.getLocalHost().getHostAddress();
					} catch (UnknownHostException e2) {
						System.out.println("Error determining Local IP address");
						e2.printStackTrace();
					}
					myPortNumber=""+portNumber;

					if(IpAdd.equals(myIPAddress) && PortNum.equals(myPortNumber)){
						index = getSentIndex(seqNumber);
						if(index==-1){
							/*Message not in sent buffer, report it as unavailable*/
							irmp_send("11", IpAdd, PortNum, seqNumber, 0);
						}
						else{
							/*Message in send buffer*/
							irmp_send(sentBuffer[index][1], sentBuffer[index][0], 1);
						}		
					}
					// A nack from another receiver for the same message restarts our own nack wait
					// (action 1), so we do not repeat it.
					int nackThreadIndex = isNackThreadRunning(IpAdd, PortNum, seqNumber);
					if(nackThreadIndex!=-1){
						nack.decideAction(nackThreadIndex, 1);
					}
					// Compares against the nack sender's address, not the source named in the
					// payload.
					if(hasReceived(sourceIPAddress,sourcePortNumber,seqNumber)==0){
						System.out.println("Duplicate message received:"+buf[32]);
						/*Message already recieved hence ignore*/
						continue;
					}
				}
				// The source cannot resend, so our nack is stopped with action 3.
				if(msgCode.equals("11")){
					System.out.println("Message Unavilable received");
					int s = 0;
					String IpAdd="";

					while(s<recievedData.length()&& !(recievedData.substring(s, s+1).equals("p"))){
						IpAdd+=recievedData.substring(s, s+1);
						s++;
					}
					if(s+4>recievedData.length()){
						continue;
					}
					String PortNum=recievedData.substring(s+4).trim();
					int nackThreadIndex = isNackThreadRunning(IpAdd, PortNum, seqNumber);
					if(nackThreadIndex!=-1){
						/*Stop Nack since the message can not be resent*/
						nack.decideAction(nackThreadIndex, 3);
						nackInvalidate(Integer.toString(nackThreadIndex));
						System.out.println("Stopped Nack because of MESGU");
					}
				}
			}

		}
	}

	/**
	 * Pads on the left to len. A longer string is returned unchanged, not truncated.
	 */
	protected String addLeadingZeros(String str, int len){
		int l = str.length();

		/*Add leading zeros*/
		String z="";
		for(int i=0;i<len-l;i++){
			z=z+"0";
		}
		str=z+str;
		return str;
	}
	/**
	 * An empty string yields true. Callers here always pass 22 characters.
	 */
	private boolean isBinaryString(String str){
		for(int i=0;i<str.length();i++){
			char c=str.charAt(i);
			if(c!='0' && c!='1'){
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns 0 when found and 1 otherwise. The scan stops at the first null slot because slots
	 * fill in order from 0.
	 */
	protected int hasReceived(String ipadd, String port, String seqNumber){

		for(int l=0;l<recvdBufferSize;l++){
			if(receivedBuffer[l][0]!=null){
				if(receivedBuffer[l][0].equals(ipadd) && receivedBuffer[l][1].equals(port) && receivedBuffer[l][2].equals(seqNumber)){
					return 0;
				}
			}
			else{
				return 1;
			}
		}
		return 1;
	}
	/**
	 * Returns the first matching entry's thread slot, or -1 when there is no match or the entry
	 * was marked stopped.
	 */
	protected int isAckThreadRunning(String ipadd, String port, String seqNumber){

		for(int l=0;l<ackBufferSize;l++){
			if(ackBuffer[l][0]!=null){
				if(ackBuffer[l][0].equals(ipadd) && ackBuffer[l][1].equals(port) && ackBuffer[l][2].equals(seqNumber)){
					if(ackBuffer[l][3].equals("-1")){
						return -1;
					}
					else
						return Integer.parseInt(ackBuffer[l][3]);
				}
			}
			else{
				return -1;
			}
		}
		return -1;
	}
	/**
	 * Only 20 thread slots are reused across 50 entries, so this marks every entry holding that
	 * slot string, including older ones.
	 */
	protected void ackInvalidate(String threadIndex){
		for(int l=0;l<ackBufferSize;l++){
			if(ackBuffer[l][0]!=null){
				if(ackBuffer[l][3].equals(threadIndex)){
					ackBuffer[l][3]="-1";
				}
			}
			else{
				break;
			}
		}
	}
	/**
	 * Same lookup as isAckThreadRunning, over the nack ring.
	 */
	protected synchronized int isNackThreadRunning(String ipadd, String port, String seqNumber){

		for(int l=0;l<nackBufferSize;l++){
			if(nackBuffer[l][0]!=null){
				if(nackBuffer[l][0].equals(ipadd) && nackBuffer[l][1].equals(port) && nackBuffer[l][2].equals(seqNumber)){
					if(nackBuffer[l][3].equals("-1")){
						return -1;
					}
					else
						return Integer.parseInt(nackBuffer[l][3]);
				}
			}
			else{
				return -1;
			}
		}
		return -1;
	}
	protected void nackInvalidate(String threadIndex){
		for(int l=0;l<nackBufferSize;l++){
			if(nackBuffer[l][0]!=null){
				if(nackBuffer[l][3].equals(threadIndex)){
					nackBuffer[l][3]="-1";
				}
			}
			else{
				break;
			}
		}
	}
	/**
	 * Returns the first slot with an equal sequence string, or -1.
	 */
	protected int getSentIndex(String seqNumber){
		for(int l=0;l<sentBufferSize;l++){
			if(sentBuffer[l][0]!=null){
				if(sentBuffer[l][0].equals(seqNumber)){
					return l;
				}
			}
			else{
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Unlike isNackThreadRunning, this scans only slots below nackBufferIndex, so after the ring
	 * wraps, entries at or past the index are not found.
	 */
	public int checkNackThread(String ipadd, String port, String seqNumber){
		int l =0;
		boolean found = false;	
		for(l=0;l<nackBufferIndex;l++){
			if(nackBuffer[l][0]!=null){
				if(nackBuffer[l][0].equals(ipadd) && nackBuffer[l][1].equals(port) && nackBuffer[l][2].equals(seqNumber)){
					found = true;
					break;
				}
			}
			else{
				return -1;
			}
		}
		if(found==true){
			return Integer.parseInt(nackBuffer[l][3]);
		}
		return -1;
	}
	/**
	 * Starts delayed ack threads in a ring of 20 slots. A new thread overwrites the reference held
	 * in its slot without stopping the older thread.
	 */
	class IRMPCreateAck{
		protected int threadIndex;
		protected int maxNumberOfAcks = 20;
		protected int tmax;
		protected String sourceIpAddress="" ;
		protected String sourcePortNumber="";
		protected String sequenceNumber ="";
		Create_Ack_Thread[] ack= new Create_Ack_Thread[maxNumberOfAcks];
		/**
		 * A plain method with the class's name, not a constructor, so new IRMPCreateAck() does not
		 * run it.
		 */
		public void IRMPCreateAck(){
			ack[threadIndex]=new Create_Ack_Thread();
			ack[threadIndex].instantiate(tmax, sourceIpAddress, sourcePortNumber, sequenceNumber, threadIndex);
			ack[threadIndex].start();
			threadIndex++;
		}

		public int createAcknowledgement(int tmax,String  sourceIpAddress, String sourcePortNumber, String sequenceNumber){


			this.sourceIpAddress="";
			this.sourcePortNumber="";
			this.sequenceNumber="";
			this.tmax=tmax;
			this.sourceIpAddress=sourceIpAddress;
			this.sourcePortNumber=sourcePortNumber;
			this.sequenceNumber=sequenceNumber;
			ack[threadIndex]=new Create_Ack_Thread();
			ack[threadIndex].instantiate(this.tmax, this.sourceIpAddress, this.sourcePortNumber, this.sequenceNumber, threadIndex);
			ack[threadIndex].start();
			threadIndex++;
			if(threadIndex>=maxNumberOfAcks){
				threadIndex=0;
			}	
			// Returns threadIndex minus one after the increment and wrap, e.g. slot 4 becomes 5
			// and 4 is returned.
			return (threadIndex-1);
		}
		/**
		 * An empty slot or an out-of-range index throws inside the try and is only printed.
		 */
		protected void stopThread(int threadIndex){
			try{
				ack[threadIndex].stopThread(threadIndex);
			}
			catch (Exception e){
				System.out.println("Unable to stop sending of Acknowledgement");
				e.printStackTrace();
			}

		}
		/**
		 * One-shot: waits, then sends one ack unless stopped.
		 */
		class Create_Ack_Thread extends Thread {
			private long tmax;
			private String ipaddress ="";
			private String port_number="";
			private String sequenceNumber="";
			private boolean isAlive=true;
			private int index;
			public void instantiate(int maxWait, String ip, String port, String seqNumber, int threadIndex){
				tmax=maxWait;
				ipaddress=ip;
				port_number=port;
				sequenceNumber=seqNumber;
				index=threadIndex;
			}

			/**
			 * The flag is read only after the sleep, so stopping helps only while the thread is
			 * waiting. The argument is not read.
			 */
			void stopThread(int index){
				isAlive = false;
			}
			@Override

			public void run(){
				/*Random Sleep*/
				try {
					// Math.random() is in [0, 1) and the cast truncates, so tmax 1000 gives 0 to
					// 999 ms.
					sleep((long) (Math.random()*tmax));
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				if(isAlive)
					try {
						irmp_send("01", ipaddress, port_number, sequenceNumber, index); 			
					} catch (Exception e1) {
						System.out.println("Error sending the ACK message Checking");
						e1.printStackTrace();
					}
			}
		}
	}
	/**
	 * Starts nack threads in a ring of 20 slots. run() keeps the returned slot in nackBuffer to
	 * steer or stop them.
	 */
	class IRMPCreateNack{
		protected int threadIndex;
		protected int maxNumberOfNacks = 20;
		protected int tmax;
		protected String sourceIpAddress="" ;
		protected String sourcePortNumber="";
		protected String sequenceNumber ="";
		Create_Nack_Thread[] Nack= new Create_Nack_Thread[maxNumberOfNacks];
		/**
		 * Same slot handling and return value as createAcknowledgement.
		 */
		public int createNack(int tmax,String  sourceIpAddress, String sourcePortNumber, String sequenceNumber){
			this.sourceIpAddress="";
			this.sourcePortNumber="";
			this.sequenceNumber="";
			this.tmax=tmax;
			this.sourceIpAddress=sourceIpAddress;
			this.sourcePortNumber=sourcePortNumber;
			this.sequenceNumber=sequenceNumber;
			Nack[threadIndex]=new Create_Nack_Thread();
			Nack[threadIndex].instantiate(this.tmax, this.sourceIpAddress, this.sourcePortNumber, this.sequenceNumber, threadIndex);
			Nack[threadIndex].start();
			threadIndex++;
			if(threadIndex>=maxNumberOfNacks){
				threadIndex=0;
			}
			return (threadIndex-1);
		}
		/**
		 * An empty slot or a bad index throws inside the try and is only printed.
		 */
		protected void decideAction(int index, int action){
			try{
				Nack[index].decideAction(action);
			}
			catch (Exception e){
				System.out.println("Unable to stop sending of N- Acknowledgement");
				e.printStackTrace();
			}
		}
		class Create_Nack_Thread extends Thread {
			private long tmax;
			private String ipaddress ="";
			private String port_number="";
			private String sequenceNumber="";
			private boolean isAlive=true;
			private int index;
			/**
			 * At most five waits, so at most five nacks per thread.
			 */
			private int maxRestartTimes = 5; 
			/**
			 * Starts at 2, so the first wake sends a nack.
			 */
			private int nextAction=2;/*Nack Sent*/

			public void instantiate(int maxWait, String ip, String port, String seqNumber, int threadIndex){
				tmax=maxWait;
				ipaddress=ip;
				port_number=port;
				sequenceNumber=seqNumber;
				index=threadIndex;
			}

			/**
			 * Written by run() and read by this thread after each sleep, so a change takes effect
			 * at the next wake.
			 */
			public void decideAction(int action){
				nextAction=action;/*1 restarts the wait, 2 sends the nack, anything else stops the thread*/
			}
			@Override
			public void run(){
				/*Random Sleep*/
				for(int i=0;i<maxRestartTimes;i++){
					try {
						sleep((long) (Math.random()*tmax));
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}

					// Action 1 spends one round silently and resets to 2, so the nack goes out
					// next round unless restarted again. With no intervention, five nacks are
					// sent, one after each random wait.
					if(nextAction==1){
						/*Next action to reschedule*/
						nextAction=2;
						continue;
					}
					else if(nextAction==2){
						try {
							/*Send Nack*/
							irmp_send("10", ipaddress, port_number, sequenceNumber, index);
						} catch (Exception e1) {
							System.out.println("Error Sending NACK Message");
						}
					}
					else{
						/*Any other action stops the thread*/
						break;
					}
				}
			}
		}
	}
	/**
	 * Starts resend threads in a ring of 20 slots. The returned slot goes into sentBuffer so an
	 * ack can stop the thread.
	 */
	class IRMPCreateSent{
		protected int threadIndex;
		protected int maxNumberOfSentThreads = 20;
		protected int rtt;
		protected String sequenceNumber ="";
		protected String data="";

		Create_Sent_Thread[] sent= new Create_Sent_Thread[maxNumberOfSentThreads];

		/**
		 * Same slot handling and return value as createAcknowledgement.
		 */
		public int createSentThread(int rtt, String data, String sequenceNumber){
			this.rtt=rtt;
			this.sequenceNumber=sequenceNumber;
			this.data=data;
			sent[threadIndex]=new Create_Sent_Thread();
			sent[threadIndex].instantiate(this.rtt, this.data,  this.sequenceNumber, threadIndex);
			sent[threadIndex].start();
			threadIndex++;
			if(threadIndex>=maxNumberOfSentThreads){
				threadIndex=0;
			}
			return (threadIndex-1);
		}
		/**
		 * An empty slot or a bad index throws inside the try and is only printed.
		 */
		protected void stopThread(int threadIndex){
			try{
				sent[threadIndex].stopThread();
			}
			catch (Exception e){
				System.out.println("Unable to stop resending of Data");
				e.printStackTrace();

			}
		}
		class Create_Sent_Thread extends Thread {
			private long rtt;
			private String data ="";
			private String sequenceNumber="";
			private boolean isAlive=true;
			private int index;
			/**
			 * With rtt 1000, retransmissions come roughly 1, 2 and 3 seconds after the original
			 * send unless stopped.
			 */
			private int maxResendingTimes=3;
			public void instantiate(int roundTripTime, String messageData, String seqNumber, int threadIndex){
				rtt=roundTripTime;
				data=messageData;
				sequenceNumber=seqNumber;
				index=threadIndex;
			}
			public void stopThread(){
				isAlive=false;
			}
			@Override

			public void run(){
				for(int i=0;i<maxResendingTimes;i++){

					try {
						sleep(rtt);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					// Stop is checked after each sleep. Once stopped, the loop ends without
					// sending.
					if(isAlive){
						try {
							/*Send Message*/
							irmp_send(data, sequenceNumber, index);
						} catch (Exception e1) {
							System.out.println("Error resending Data Message");
						}
					}
					else{
						break;
					}
				}
			}
		}
	}
	/**
	 * Takes effect on the next receive, since the loop allocates a new buffer every pass.
	 */
	public void setMaxMessage(int maxMessage) {
		MAX_MESSAGE = maxMessage;
	}
}
