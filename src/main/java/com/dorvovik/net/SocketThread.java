package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.secuity.CertificateAcceptListener;
import com.dorvovik.secuity.ReactorSSLTrustManager;
import com.dorvovik.secuity.ReactorSecurityHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Connection handling as one thread per procedure
 */
public class SocketThread extends Thread implements ReactorConnector, CertificateAcceptListener {
  /**
   * Resource payloads are read at most 32768 bytes at a time, with a progress report after each
   * read.
   */
  public static final int RESOURCE_PROGRESS_CHUNK_SIZE = 32 * 1024;
  
  private String[] connectionUrls;
  private String currentUrl;
  private ReactorController reactorController;
  private InputThread inputThread = null;
  private ClientInfoPacket clientInfo;
  private boolean doDisconnect;
  private boolean closeConnection;
  private boolean isConnecting = false;
  private ReactorConnection currentConnection;
  private Socket streamConnection = null;
  private int connectionIndex;
  /**
   * Counts header and payload bytes, including payloads that are skipped when their buffer cannot
   * be allocated.
   */
  int incomingByteCount = 0;
  /**
   * Each sent packet adds its getLength() plus 6.
   */
  int outgoingByteCount = 0;
  boolean readingPacketPayload = false;
  /**
   * Packets stay here until the output loop has written and flushed them, and only then are they
   * removed.
   */
  private Vector<ReactorPacket> packetQueue = new Vector<ReactorPacket>();
  private ReactorSSLTrustManager sslTrustManager = null;
  /**
   * Set while a certificate dialog is pending, and cleared by either answer.
   */
  private boolean isWaitingOnSSLAcceptanceInput = false;

  public static boolean acceptsUrl(String url) {
    return url.startsWith("ssl://") || url.startsWith("socket://");
  }

  public SocketThread(ReactorController rc, String urls[], ClientInfoPacket client_info) {
    this.connectionUrls = urls;
    this.reactorController = rc;
    this.clientInfo = client_info;
    this.closeConnection = false;
    this.currentConnection = null;
    this.connectionIndex = 0;
    setPriority(Thread.MIN_PRIORITY);
  }

  public SocketThread(ReactorController rc, String url, ClientInfoPacket client_info) {
    this(rc, new String[]{url}, client_info);
  }

  public void startThread() {
    // Setting this before start makes isConnecting() report true at once, before run gets going.
    this.isConnecting = true;
    this.start();
  }

  public void run() {
	Console.println("Socket thread started "+this);
    doDisconnect = false;
    isConnecting = true;
    connectionIndex = 0;
    while (!doDisconnect) {
      Console.println("Socket thread connection loop "+this);
      // After a successful connection the index stays on the URL that worked, so the next round
      // retries that URL first. Only when every URL has failed does it wrap back to 0.
      if (connectionIndex >= connectionUrls.length) {
          connectionIndex = 0;
      }
      while (connectionIndex < connectionUrls.length && !doDisconnect) {  
        // The rewritten URL is stored back, so later rounds and getUrls see the replaced host.
        connectionUrls[connectionIndex] = checkForLocalhost(connectionUrls[connectionIndex]);

        if (acceptsUrl(connectionUrls[connectionIndex])) {
          if (doConnect(connectionUrls[connectionIndex])) {
            break;
          }
        }
        connectionIndex++;
      }
      
      if (currentConnection != null) {
    	  // Blocks until the output loop ends, that is, until the connection closes.
    	  handleConnection();
    	  if (reactorController != null) {
    	      reactorController.connectionClosed();
    	  }
      }
      
      // Let's wait here for a bit before we retry the connection
      synchronized (this) 
      {
        // Notifications from queuePacket, disconnect or the ending input thread cut this 10-second
        // pause short. The pause is skipped entirely once disconnecting.
        if(!doDisconnect) {
          try {
            wait(10000);
          } catch (InterruptedException ie) {
          }
        }
      }
      
      if (reactorController != null) {
    	  // A fresh client info packet is fetched before each retry, so identification uses
    	  // current data.
    	  clientInfo = reactorController.getClientInfoPacket();
      }
    } 
    Console.println("Connecting loop and socket thread ended gracefully "+this);
  }

  public boolean isConnecting() {
    // Reports false whenever a disconnect has been requested, whatever the connecting flag says.
    return isDisconnecting()?false:isConnecting;
  }
  
  public boolean isDisconnecting() {
    return doDisconnect;
  }
  
  public boolean hasFailedDueToSSLCertificate() {
	return sslTrustManager==null?false:sslTrustManager.didFail();  
  }
  
  /**
   * This thread has already stopped looping (doConnect set doDisconnect), so denying just reports
   * the failure.
   */
  public void denySSLCertificate() {
	isWaitingOnSSLAcceptanceInput = false;
	if (reactorController != null) {
	  reactorController.connectFailed();
	}
  }

  /**
   * Accepting starts a new connection thread through the controller with the same URLs, since this
   * thread's loop has already ended.
   */
  public void acceptSSLCertificate() {
	isWaitingOnSSLAcceptanceInput = false;
	if (reactorController != null) {
	  reactorController.startConnectionThread(connectionUrls, clientInfo);
	}
  }
  
  public boolean isWaitingOnSSLAcceptanceInput() {
	 return isWaitingOnSSLAcceptanceInput;
  }
  
  public boolean doConnect(String url) {
    try {
      if(reactorController.isWifiOnlySet() && !reactorController.isConnectedToWifi()) {
    	reactorController.hasFailedOnWifiConnection = true;
        throw new IOException("No WiFi connection");
      }
      Console.println("Connecting to "+url);
      currentUrl = url;
      reactorController.startConnect();
      String socket_port[];
      String s;
      boolean is_ssl = false;
      if (url.startsWith("ssl://")) {
    	s = url.replaceFirst("ssl://", "");
    	is_ssl = true;
      } else {
    	s = url.replaceFirst("socket://", "");
      }
      socket_port = s.split(":");
      Console.println("Address: " + socket_port[0]);
      Console.println("Port: " + socket_port[1]);
      
      if (is_ssl) {
    	String protocol = "TLS";
        SSLContext ssl_context = SSLContext.getInstance(protocol);
        sslTrustManager = reactorController.getSecurityHandler().getTrustManager();
        // The host is handed to the trust manager before the context is initialised with it.
        sslTrustManager.setServerHost(socket_port[0]);
        ssl_context.init(null, new TrustManager[] { sslTrustManager }, null);
        SSLSocketFactory sf= ssl_context.getSocketFactory();
        SSLSocket ssl_socket = (SSLSocket)sf.createSocket();
        streamConnection = ssl_socket;
        Console.println("SSL Socket created");
      } else {
        streamConnection = new Socket();    	  
      }

      // This read timeout makes blocking reads in the input thread throw once they exceed the
      // configured time.
      streamConnection.setSoTimeout(reactorController.getReactorConfig().getSocketReadTimeout());
      streamConnection.setKeepAlive(true);
      //--------------------------------------------------------------------------
      //We first try to create socket connection in a separate thread 
      final Socket connecting_socket = streamConnection;
      // Connecting on a helper thread lets this thread poll once a second and give up on its own
      // schedule. The helper clears streamConnection on failure only if it still refers to this
      // socket, so a newer socket is left alone.
      new Thread() {
    	  public void run() {
    		    try{
    		      connecting_socket.connect(new InetSocketAddress(socket_port[0], Integer.parseInt(socket_port[1])), reactorController.getReactorConfig().getSocketConnectTimeout());
    		    }catch(NumberFormatException e){
    		    	if (streamConnection == connecting_socket) streamConnection = null;
    		    	e.printStackTrace();
    		    }catch(IOException e){
    		    	if (streamConnection == connecting_socket) streamConnection = null;
    		    	e.printStackTrace();
    		    }catch(NullPointerException e){
    		    	if (streamConnection == connecting_socket) streamConnection = null;
    		    	e.printStackTrace();
    		    }
    	  }
      }.start();

      //--------------------------------------------------------------------------
      //Then We sleep and wake up each second until the connect timeout is reached.
      int wait_time = reactorController.getReactorConfig().getSocketConnectTimeout();
      // The timeout is turned into whole seconds. For example, 4500 ms gives 4 one-second polls,
      // while anything under 1000 gives none and the socket is checked at once.
      wait_time /= 1000;
      int nr_of_loops = 1;
      while(streamConnection != null && !streamConnection.isConnected() && nr_of_loops <= wait_time){
         nr_of_loops++;
		 try{
			Console.println("Waiting for connection...");
			Thread.sleep(1000); 
	    }catch(InterruptedException ie){};
      }

      // If no connection was made in time, the socket is closed, which also ends the helper
      // thread's connect attempt.
      Socket pending_socket = streamConnection;
      // A local copy is used because the helper thread may set streamConnection to null at any
      // moment.
      if(pending_socket != null && !pending_socket.isConnected()) {
        try {
          pending_socket.close();
        } catch (IOException ioe) {
        }
        streamConnection = null; //give up waiting for the connection
      }
	  
	  // Throwing here sends a failed connect through the same cleanup and reporting as every other
	  // error.
	  if(streamConnection == null) throw new IOException("No connection");
      //--------------------------------------------------------------------------
      
      if (doDisconnect) {
        // A disconnect that arrived during the connect wait discards the new socket instead of
        // using it.
        streamConnection.close();
        streamConnection = null;
        isConnecting = false;
        return false;
      }
      
      // The TLS handshake runs here, so a rejected certificate reaches the accept dialog below.
      if (is_ssl) ((SSLSocket)streamConnection).startHandshake();
      // The streams are taken only after the handshake, so the input and output threads never see
      // a socket that has not finished TLS.
      currentConnection = new ReactorConnection();
      currentConnection.inStream = streamConnection.getInputStream();
      currentConnection.outStream = streamConnection.getOutputStream();
      isConnecting = false;
      return true;
    } catch (Exception e) {
      currentConnection = null;
      Console.println("Conn failed", e);
      // Certificate failures are not reported here. They are handled below, either by the dialog
      // or by connectFailed for a certificate already denied.
      if (reactorController != null && !hasFailedDueToSSLCertificate()) {
    	reactorController.connectFailed();
      }
      if (streamConnection != null) {
        try {
          streamConnection.close();
        } catch (IOException ioe) {
        }
      }
      streamConnection = null;
      isConnecting = false;
      
      // Check if the url has been failed due to invalid certificate
      if (hasFailedDueToSSLCertificate()) {
    	Console.println("failed due to invalid SSL cert: "+ReactorSecurityHandler.getThumbPrint(sslTrustManager.getLeafCertificate()));
    	
      	if (!reactorController.getSecurityHandler().isCertificateDenied(sslTrustManager.getLeafCertificate())) {
   	      // If it's not a denied certificate, show user a dialog to accept or deny it
    	  isWaitingOnSSLAcceptanceInput = true;
          sslTrustManager.showCertificateAcceptDialogs(reactorController, this);
      	} else {
      	  // Otherwise tell the reactor controller that connect has failed
          reactorController.connectFailed();
        }
      	// Stops the run loop after this attempt. What happens next depends on the dialog answer
      	// reaching accept or deny.
      	doDisconnect = true;
      } 
    }
    return false;
  }

  /**
   * Reads packets as a fixed header followed by a payload, parses them and hands them to the
   * controller. When it ends, it closes the connection for the output loop.
   */
  public class InputThread extends Thread {
  	public void run()
  	{
  	  try {
  	    inputLoop();
  	  } catch (Throwable e) {
  	    Console.println("exception on conn input thread "+this, e);
  	  } 
	  Console.println("Socket input thread "+this+" died");
	  // Setting the flag and notifying wakes the output loop's 10-second wait, so it exits and
	  // closes the socket.
	  closeConnection = true;
	  synchronized (SocketThread.this) {
	    SocketThread.this.notifyAll();
	  }
    }
  	
  	/**
  	 * Stops when closeConnection is set or after 10 failed parses in a row. Each successful parse
  	 * resets the count.
  	 */
  	public void inputLoop() throws IOException {
	  int failed_packets = 0;
	  Console.println("Starting handling network input on thread "+this);
	  while(!closeConnection && failed_packets<10) {
	    InputStream input_stream = null;
	    if (currentConnection != null) {
	      input_stream = currentConnection.inStream;
	    }
	   
	    // Until doConnect has set up a stream, the loop polls every 500 ms.
	    if (input_stream == null) {
	      synchronized (this)
	      {
		  	try {
			  this.wait(500);
			} catch (InterruptedException e) {
			}
		  }
		  continue;
	    }
	    DataInputStream in_stream = new DataInputStream(input_stream);
		byte header[] = new byte[ReactorPacket.getHeaderSize()];
		in_stream.readFully(header);
	    if (closeConnection)
	      break;
	    incomingByteCount += header.length;
	    int type = ReactorPacket.getPacketTypeFromHeader(header);
	    int length = ReactorPacket.getPacketSizeFromHeader(header);
	    // The length is checked against the configured maximum before anything is allocated. A
	    // negative or oversized length ends the connection.
	    if (length < 0 || length > reactorController.getReactorConfig().getMaxPacketSize()) {
	      Console.println("Invalid packet length: "+length+", disconnecting connection");
	      closeConnection = true;
	      break;
	    }
	    byte buf[] = null;
	    try {
	      // If the allocation fails, buf stays null and the payload is skipped below, which keeps
	      // the stream aligned on the next header.
	      buf = new byte[length];
	    } catch (Throwable e) {
	      sendPacketFailMessage(type, length, failed_packets, e);
	      Console.println("Could not allocate packet buffer for packet with "+type+" and length "+length, e);
	    }
	    ResourcePacket cl = null;
        readingPacketPayload = true;
	    if (buf == null) {
	      int skipn = 0;
	      // skipBytes may skip fewer bytes than asked for, so it is repeated until the whole
	      // payload has been skipped.
	      while (skipn < length) {
	        skipn += in_stream.skipBytes(length-skipn);
	      }
	      incomingByteCount += skipn;
	      continue;
	    } else if (type == 27) {
	      // Resource packets are read in chunks so that download progress can be reported
	      int bufi = 0;
	      while (bufi < length) {
	        int available = length - bufi;
	        if (available > RESOURCE_PROGRESS_CHUNK_SIZE)
		      available = RESOURCE_PROGRESS_CHUNK_SIZE;
		    // read can return fewer bytes than requested, so bufi advances by the actual count. A
		    // return of -1 becomes an EOFException that ends the loop.
		    int read = in_stream.read(buf, bufi, available);
		    if (read < 0)
		      throw new EOFException();
		    bufi += read;
		    if (cl == null) {
		      cl = (ResourcePacket)ReactorPacket.parsePacket(new DataInputStream(new ByteArrayInputStream(buf)), buf, type, 0);
		    }
	        // The reported progress is the bytes of the resource received so far. For example,
	        // offset 10000, bufi 32768 and bufferOffset 40 give 42728 out of getTotalSize().
	        reactorController.resourceDownloadProgress(cl, (int)cl.getOffset()+bufi-cl.getBufferOffset(), (int)cl.getTotalSize());
	      }
	    } else {
	      in_stream.readFully(buf);
	    }
	    incomingByteCount += buf.length;
	    readingPacketPayload = false;
	    if (closeConnection)
	      break;
	    ReactorPacket rp;
	    try {
	      // The packet is parsed again from the complete buffer, so a resource packet seen during
	      // the progress reads is parsed a second time with all of its bytes.
	      rp = ReactorPacket.parsePacket(new DataInputStream(new ByteArrayInputStream(buf)), buf, type, length);
	      // A null result is skipped without changing the failure count.
	      if (rp == null)
	        continue;
	      failed_packets = 0;
	    } catch (Throwable e) {
	      failed_packets++;
	      sendPacketFailMessage(type, length, failed_packets, e);
	      Console.println("Could not parse packet "+type+" with length "+length, e);
	      continue;
	    } finally {
	      readingPacketPayload = false;
	    }
		try {
		  if (reactorController != null) {
		    reactorController.packetArrived(rp);
		  } else {
		    // A null controller means disconnect has run, so the input thread ends here.
		    return;
		  }
		} catch (Throwable e) {
		  // Errors in the packet handler are logged and do not end the loop or count as parse
		  // failures.
		  Console.println("Could not handle packet "+type+", length="+length, e);
		}
	  }
	}
  }


    
  /**
   * Runs the output side on the calling thread. It starts the input thread, sends identification
   * first and then drains the queue in passes until closeConnection is set. The finally block
   * always closes the socket and clears both connection fields.
   */
  public void handleConnection() {
    try {
      closeConnection = false;
      reactorController.connectSuccess();
      inputThread = new InputThread();
      inputThread.start();
      Console.println("Starting handling network output on thread "+this);
      currentConnection.doIdentification(clientInfo);
      while(!closeConnection) {
        int packet_output_count = 0;
        Vector<ReactorPacket> sent_packets = new Vector<ReactorPacket>();
		// Packets are peeked, not removed, so nothing leaves the queue before flushOutput
		// succeeds. Packets inserted at the front meanwhile are left for the next pass, and
		// only the packets actually sent are removed.
		ReactorPacket rp = peekPacket(packet_output_count);
		while (rp != null) {
		  // Inserting a packet at the front shifts every index by one, so a packet already sent
		  // reappears at the next index. This check keeps it from being sent twice.
		  if (!sent_packets.contains(rp)) {
		    currentConnection.doOutput(rp);
		    outgoingByteCount += rp.getLength()+6;
		    sent_packets.addElement(rp);
		  }
		  packet_output_count++;
		  rp = peekPacket(packet_output_count);
		}
	    currentConnection.flushOutput();
	    for (int i=0;i<sent_packets.size();i++) {
		  rp = sent_packets.elementAt(i);
		  packetQueue.removeElement(rp);
		  // Code waiting on a packet is woken with isHandled set, once the packet has been
		  // flushed.
		  synchronized(rp) {
	        if (rp != null) {
				rp.isHandled = true;
				rp.notifyAll();
			}
		  }
		}
		synchronized (this)
		{
		  // Waits up to 10 seconds only when the queue is empty. queuePacket and the ending input
		  // thread both notify to end the wait early.
		  if(!hasPackets() && !closeConnection) {
		    try {
	          wait(10000);
            } catch (InterruptedException ie) {
			}
		  }
		}
      }
	} catch(Throwable e) {
	  Console.println("Output thread "+this+" exited with exception", e);
	} finally {
	  closeConnection = true;
	  try {
	    streamConnection.close();
	  } catch (IOException e) {
	  }
	  currentConnection = null;
      streamConnection = null;
	}
	Console.println("Socket output loop  "+this+" ended");
  }

  public void sendPacket(ReactorPacket packet) {
	sendPacket(packet, false);
  }
    
  public void sendPacket(ReactorPacket packet, boolean set_first_in_queue) {
	// While connected or connecting, every packet is queued. Otherwise the packet is handled
	// according to packetQueueMode and isImportant.
	if (isConnected() || isConnecting()) {
	  queuePacket(packet, set_first_in_queue);
    } else {
      if (!(ReactorController.packetQueueMode == "none")) {
        if (packet.isImportant() || ReactorController.packetQueueMode == "all") {
          Console.println("Buffering important packet of type "+packet.getType());
          queuePacket(packet, set_first_in_queue);
        } else {
          Console.println("No current connection, discarding outgoing packet "+packet.getType());
        }
      }
	}	
  } 

  private void queuePacket(ReactorPacket packet, boolean set_first_in_queue) {
    synchronized(this)
    {
      putPacket(packet, set_first_in_queue);
      // Wakes the output loop, or the run loop's retry pause.
      this.notifyAll();
    } 
  }
  
  private void putPacket(ReactorPacket rp, boolean set_first_in_queue) {
    if (set_first_in_queue) {
      // Inserting at index 0 makes this packet the next one the output loop sends.
      packetQueue.insertElementAt(rp, 0);
	} else {
	  packetQueue.addElement(rp);
    } 	  
  }
  
  public boolean hasPackets() {
    return packetQueue.size() > 0;
  }
  
  /**
   * An index past the end returns null, which ends the output loop's pass.
   */
  public ReactorPacket peekPacket(int index) {
    synchronized (packetQueue) {    
	  return packetQueue.size()>index?packetQueue.elementAt(index):null;
    }
  }
  
  public int getIncomingCount()
  {
    return incomingByteCount;
  } 
  
  public int getOutgoingCount()
  {
    return outgoingByteCount;
  } 
  
  /**
   * Reports a packet failure to the server as a small JSON text (type, length, failure count,
   * exception class name), sent as a property packet named "packetfail".
   */
  public void sendPacketFailMessage(int type, int length, int failed_packets, Throwable t) {
	String json = "{";
	json += "\"type\": "+type;
	json += ",\"length\": "+length;
	json += ",\"failcount\": "+failed_packets;
	if (t != null)
      json += ",\"exception\": \""+t.getClass().getName()+"\"";
	json += "}";
	sendPacket(new PropertyPacket("packetfail", json));
  }
  
  public boolean isConnected() {
	return !isDisconnecting() && currentConnection != null;
  }
  
  /**
   * The flags are set and waiters woken under the lock. Clearing reactorController afterwards
   * stops the run loop and the input thread from calling back.
   */
  public void disconnect() {
    Console.println("Disconnecting Socket Thread!");
    synchronized(this)
    {
      doDisconnect = true;
      closeConnection = true;
      notifyAll();
      closeCurrentConnection();
      reactorController = null;
    }
  }
  
  /**
   * Each close has its own try, so a failure or a null field in one close does not stop the
   * others.
   */
  public void closeCurrentConnection() {
    closeConnection = true;
	Console.println("Closing socket stream");
	try {
	  currentConnection.inStream.close();
	} catch (Throwable e) {
	}
	try {
	  currentConnection.outStream.close();
	} catch (Throwable e) {
	}
	try {
	  streamConnection.close();
	} catch (Throwable e) {
	}
	Console.println("Socket stream closed");
  }
  
  /**
   * Waits until the timeout elapses, or until doDisconnect is set or the thread is interrupted.
   * The remaining time is recomputed on each wake, so an early notify does not end the wait. If
   * connected, it then keeps waiting in 100-second slices until disconnect. It always disconnects
   * at the end, and returns true only when no connection existed after the first wait.
   */
  public synchronized boolean waitForConnection(long timeout) {
	 long wait_at = System.currentTimeMillis();
	 while (true) {
	   long to = timeout - (System.currentTimeMillis() - wait_at);
	   if (to <= 0 || doDisconnect)
	     break;
	   try {
		 wait(to);
	   } catch (InterruptedException ie) {
		 break;
	   }
	 }
	 boolean got_connection = isConnected();
	 while (got_connection 
		    && !doDisconnect)
	      {
	       try {
		     wait(100000);
	       } catch (InterruptedException ie) {
	       }
	      }
	 disconnect();
	 return !got_connection;
  }

  public void getNetstat() {
    Console.println("Connected to "+currentUrl);
    Console.println("Output "+outgoingByteCount);
    Console.println("Input "+incomingByteCount);
  }
  
  public ClientInfoPacket getClientInfoPacket() {
	return clientInfo;
  }
  
  public String[] getUrls() {
	return connectionUrls;
  }
  
  public boolean isInputInProgress() {
	return readingPacketPayload;
  }
  
  /**
   * Replaces the queue shared by sendPacket and the output loop.
   */
  public void setPacketQueue(Vector queue) {
	packetQueue = queue;	
  }
  
  public String getCurrentUrl() {
	return currentUrl;
  }

  public int getProtocolOverheadCount() {
	return 0;
  }  
  
  /**
   * Only hosts written right after "//" are rewritten, for both localhost forms.
   */
  public static String checkForLocalhost(String url) {
    url = ReactorController.replaceStr(url, "//localhost", "//10.0.2.2");
    url = ReactorController.replaceStr(url, "//127.0.0.1", "//10.0.2.2");
    return url;
  }
}
