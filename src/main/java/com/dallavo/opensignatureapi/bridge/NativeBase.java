/*
 * Talks to a signature pad over USB HID feature reports, and wraps a signature value from the pad
 * into a PKCS7 container. Every command goes through sendFeature, which pads the request to a
 * fixed report size, adds a report id except on Mac, and polls for the reply using a per-command
 * timeout from commandTimeOuts. sspSend frames SSP messages, splits long ones across several
 * reports, and collects the answer through sspReceive, which polls until the reply echoes the
 * component and the command. getComponent caches the component overview in components.
 * setConfiguration first waits on isConfigComponentReady, which resolves configurationComponent on
 * its first use. Volatile flags, streams and thread fields carry state that several threads can
 * read and write.
 */
package com.dallavo.opensignatureapi.bridge;

import com.so.pdfboxext.signature.CMSProcessableInputStream;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.device.nat.NativeDeviceHolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import dallevo.HidDevice;
import dallevo.HidDeviceInfo;

public class NativeBase {
	/**
	 * Null when the instance was built without a pad; each method that sends a report then fails
	 * on this reference.
	 */
	protected HidDevice hidDevice;
	protected HidDeviceInfo hidDeviceInfo;
  /**
   * The logger is named after the runtime subclass, so subclasses log under their own simple name.
   */
  protected final Logger log = Logger.getLogger(getClass().getSimpleName());

  /**
   * Command bytes go first in each request passed to sendFeature, which also uses them as keys
   * into commandTimeOuts to pick the reply timeout.
   */
  public static final byte HID_CMD_SET_PAD_MODE = 0x01;
  public static final byte HID_CMD_ENABLE_DRAWING = 0x02;
  public static final byte HID_CMD_SET_ORIENTATION = 0x04;
  public static final byte HID_CMD_PAD_VERSION = 0x11;
  public static final byte HID_CMD_READ_BITMAP_PARAM = 0x12;
  public static final byte HID_CMD_READ_BITMAP = 0x13;
  public static final byte HID_CMD_SET_PRE_DOC_HASH = 0x14;
  public static final byte HID_CMD_SET_FINAL_DOCUMENT_HASH = 0x15;
  public static final byte HID_CMD_PERSIST_ROTATION_STATE = 0x17;
  public static final byte HID_CMD_READ_TRANSFER_RAM= 0x18;
  public static final byte HID_CMD_CLEAR_TRANSFER_RAM= 0x24;
  public static final byte HID_CMD_GET_STATUS= 0x27;
  public static final byte HID_CMD_GET_PAD_MODE= 0x29;
  public static final byte HID_CMD_COPY_RAM_TO_BUFFER= 0x36;
  public static final byte HID_CMD_DIRECT_WRITE_TO_BUF= 0x37;
  public static final byte HID_CMD_COPY_DATA_TO_RAM= 0x38;
  public static final byte HID_CMD_GET_USER_INPUT= 0x39;
  public static final byte HID_CMD_SET_PAGE_NUM_STR= 0x46;

  public static final byte HID_CMD_RELOAD_BITMAP_FROM_BUFFER = 0x64;
  public static final byte HID_CMD_CREATE_SIGNATURE_RECTANGLE = 0x65;
  public static final byte HID_CMD_WRITE_FRAMEBUF_DATA = (byte) 0xd3;
  public static final byte HID_CMD_SET_BUTTON_ENABLED_STATE = (byte) 0xd4;
  public static final byte HID_CMD_DIALOG = (byte) 0xdc;
  
  /**
   * Send prefixes every SSP frame and every continuation chunk; receive is the single-byte request
   * that sspReceive repeats while it polls for a reply.
   */
  public static final byte CMD_SSP_MESSAGE_SEND = (byte) 0xf8;
  public static final byte CMD_SSP_MESSAGE_RECEIVE = (byte) 0xf9;
  /**
   * Matches the three bytes 0xAA, 0x55, 2 that sspSend writes right after CMD_SSP_MESSAGE_SEND.
   */
  public static final int SSP_TOKEN = 0xAA5502;
  
  public static final byte HID_COPYDATA_ID_RSAENC_AESKEY = 0;
  public static final byte HID_COPYDATA_ID_SIGNED_DOCHASH= 1;
  public static final byte HID_COPYDATA_ID_PUBLIC_KEY1= 2;
  public static final byte HID_COPYDATA_ID_CERTIFICATE= 3;
  public static final byte HID_COPYDATA_ID_NOTARY_INFO= 4;
  public static final byte HID_COPYDATA_BOOTLOADER_INFO= 0x10;

  public static final byte HID_USER_INPUT_NO_BUTTON = 0;
  public static final byte HID_USER_INPUT_OK_BUTTON = 1;
  public static final byte HID_USER_INPUT_REPEAT_BUTTON = 2;
  public static final byte HID_USER_INPUT_CANCEL_BUTTON = 3;

  public static final byte SSP_CMD_MODE_ENUMERATE = (byte) 0x12;
  public static final byte SSP_CMD_GET_COMPONENT_OVERVIEW = (byte) 0x10;
  public static final byte SSP_BUTTON_LAST_EVENT_GET_SIGN = (byte) 0x12;
  public static final byte SSP_BUTTON_LAST_EVENT_GET_DOC_VIEW = (byte) 0x12;
  public static final byte SSP_BUTTON_LAST_EVENT_REFRESH_DOC_VIEW = (byte) 0x10;
  public static final byte SSP_BUTTON_LAST_EVENT_GET = (byte) 0x10;

  public static final byte SSP_CMD_MODE_SEND = (byte) 0x13;
  public static final byte SSP_CONFIGURATION_VARIABLE_SET = (byte) 0x14;
  
  // mode types
  public static final byte MT_SIGNATURE_CONFIRM = (byte) 0x0d;
  public static final byte MT_SIGNATURE = (byte) 0x0;
  public static final byte MT_DOC_VIEW = (byte) 0x5;
  public static final byte MT_DOC_SIGN = (byte) 0x6;
  
  public static final byte SIGN_PAD_COMPONENT = (byte) 0x0B;
  public static final byte CONFIGURATION_COMPONENT = (byte) 0x03;
  
  /**
   * The pad modes below are the values setPadMode sends and then waits to see in byte 11 of the
   * status report.
   */
  public static final int CPR_SUCCESS = 1;

  public static final byte PAD_MODE_SIGNING = 0x00;
  public static final byte PAD_MODE_CUSTOMER_LOGO = 0x01;
  public static final byte PAD_MODE_CALIBRATION = 0x02;
  public static final byte PAD_MODE_SIGNATURE_BMP_PREPARE = 0x03;
  public static final byte PAD_MODE_SIGNATURE_BMP_RUN = 0x04;
  public static final byte PAD_MODE_DOC_VIEW = 0x05;
  public static final byte PAD_MODE_DOC_SIGN = 0x06;
  public static final byte PAD_MODE_CONFIG = 0x07;
  public static final byte PAD_MODE_PAD_OPEN_SIGN = 0x08;
  public static final byte PAD_MODE_PAD_OPEN_DIRECT = 0x09;
  public static final byte PAD_MODE_DIALOG = 0x10;
  public static final byte PAD_MODE_EASY_DIALOG = 0x0E;
  public static final byte PAD_MODE_CONT_SCROLL = 0x0F;
  
  /**
   * Maps a command byte to its read timeout in milliseconds. Each constructor replaces the map,
   * and sendFeature falls back to 1000 ms for commands that are not listed.
   */
  protected static HashMap<Byte,Integer> commandTimeOuts;
  protected Byte configurationComponent;
  /**
   * The cached component overview reply from getComponent; it is fetched once per instance and
   * reused after that.
   */
  protected byte components[];
  protected Integer signatureMode;
  protected Byte signPadComponent;
  
  // firmware version
  protected int firmwareVersion;
  
  // is pad opened?
  protected boolean padOpened = false;
  
  int frameCount = 0;
  
  // limit signature phase
  protected Integer signatureTimeout = 2000;
  
  // stop signature thread
  volatile boolean stopSignature = false;
  /**
   * Volatile, so a write from one thread is visible to every other thread that reads the flag.
   */
  volatile boolean signingStarted = false;
  
  // our last keep alive thread run
  volatile long lastKeepAlive = 0;
  
	public NativeBase() {
	  this((String) null);
	}
	
	/**
	 * A null identifier, or one that NativeDeviceHolder cannot resolve, produces an instance with
	 * no HID device instead of throwing. The holder is queried twice when the device exists.
	 */
	public NativeBase(String identifier) {
    // no pad for null or an identifier the holder does not know (the headless device)
    this(identifier == null || NativeDeviceHolder.getDevice(identifier) == null ? null : NativeDeviceHolder.getDevice(identifier).getHidDevice());
	}
	
  protected boolean isAcceptSignature() {
    return acceptSignature;
  }

  protected volatile boolean acceptSignature;
  protected boolean isWindows;
  protected boolean isLinux;
  protected boolean isMac;
  
  /**
   * A null hidDevice is accepted and leaves hidDeviceInfo null as well. The operating system check
   * sets at most one of isWindows, isLinux and isMac, testing in that order, and leaves all three
   * false for any other os.name.
   */
  public NativeBase(HidDevice hidDevice) {
    this.hidDevice = hidDevice;
    hidDeviceInfo = hidDevice == null ? null : hidDevice.getHidDeviceInfo();
    commandTimeOuts = new HashMap<Byte,Integer>();
    commandTimeOuts.put((byte) 0x12, 2000); // ssp command
    commandTimeOuts.put(HID_CMD_READ_TRANSFER_RAM, 25000); // read transfer ram
    commandTimeOuts.put(HID_CMD_COPY_DATA_TO_RAM, 2000); // copy bitmap to RAM
    commandTimeOuts.put(HID_CMD_GET_USER_INPUT, 2000); // get user input
    commandTimeOuts.put(HID_CMD_PAD_VERSION, 2000); // firmware version
    // let rest take default time out
    if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
      isWindows=true;
    } else if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
      isLinux=true;
    } else if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
      isMac = true;
    }
  }
  
  /**
   * Volatile, so a stop request from one thread reaches a thread that is polling input reports.
   */
  protected volatile boolean stopInputReport = false;
  
  /**
   * Send a feature and return a feature
   * @param feature
   * @param device
   * @return
   * @throws IOException 
   */
  public byte[] sendFeature(byte[] feature, HidDevice device) throws IOException {
    // Always waits for a reply, so the returned array is the device's answer with the report id
    // removed on non-Mac platforms.
    return sendFeature(feature, device, true);
  }
  
  /**
   * Send an output report
   * @param output
   * @param device
   * @return
   * @throws IOException 
   */
  public int sendOutput(byte[] output, HidDevice device) throws IOException {
    // Pads the report to 64 bytes, while the report id 0 goes separately to setOutputReport. For
    // example, a 10-byte output gets 54 zero bytes, and an output of 64 bytes or more is sent
    // unchanged.
    int bufferSize = 65;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(output);
    if (output.length < (bufferSize - 1)) {
      for (int loop = 0; loop < (bufferSize - output.length - 1); loop++)
        baos.write(0);
    }
    output = baos.toByteArray();
    printBits(output);

    return device.setOutputReport((byte) 0, output, output.length);
  }

  /**
   * Off Mac, a leading 0 report id is written before the command. For example, a 3-byte feature
   * becomes 1 + 3 + 61 zeros = 65 bytes, and on Mac it becomes 64 bytes. When returnReport is
   * false, no read happens and null is returned.
   */
  protected byte[] sendFeature(byte[] feature, HidDevice device, boolean returnReport) throws IOException {
    printBits(feature);
    int bufferSize = 65;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    if(!isMac) {
      baos.write(0);
    }
    
    baos.write(feature);
    if (feature.length < 64) {
      for (int loop = 0; loop < (bufferSize - feature.length - 1); loop++)
        baos.write(0);
    }
    feature = baos.toByteArray();

    device.setFeatureReport(feature, feature.length);
    
    if(!returnReport) //no read expected
      return null;
    
    byte[] buffer = new byte[bufferSize];
    long timestamp = System.currentTimeMillis();
    
    // the command byte follows the report id, which is only prepended off Mac
    Integer timeout = commandTimeOuts.get(feature[isMac ? 0 : 1]);
    if(timeout == null)
      timeout = 1000;
    
    int read = 0;
    int repeat = 0;
    boolean timedOut = false;
    // Reads, then stops once the command's timeout has passed; otherwise it sleeps 50 ms and
    // retries while the read returns 0 or -1. After a timeout with read 0, the zero-filled buffer
    // is still returned; only -1 raises an IOException.
    do {
      if(repeat > 0) {
        log.severe("HID REPEAT: " + feature[0]);
      }
      
      read = device.getFeatureReport(buffer, buffer.length);
      repeat++;
      
      if((System.currentTimeMillis() - timestamp) > timeout) {
        log.severe("TIMED OUT");
        break;
      }
      
      try {
        Thread.sleep(50);
      } catch (Exception e) {
        log.info(e.getMessage());
      }
    } while(read == 0 || read == -1);
    
    if(read == -1) {
      throw new IOException("couldn't read feature report");
    }

    if(isMac)
    	return buffer;
    
    // strip the leading report id
    byte[] report = new byte[buffer.length - 1];
    System.arraycopy(buffer, 1, report, 0, buffer.length - 1);
    printBits(report);

    return report;
  }
  
  /**
   * Read from transfer RAM
   * 
   * @return HID response
   * @throws IOException
   */
  protected byte[] readTransferRam(HidDevice device) throws IOException  {
  	
  	// returned data size, a full frame holds 58 bytes
  	int bytesReceived = 0;
  	
  	// data receiving buffer
  	ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // The offset is sent little-endian in bytes 2 and 3 and advances by each frame's payload size.
    // For example, 130 bytes arrive as frames of 58, 58 and 14 at offsets 0, 58 and 116.
    short offset = 0; // offset in buffer
    byte[] buffer;
  	do {
      buffer = sendFeature(new byte[] { HID_CMD_READ_TRANSFER_RAM, 0, (byte) (offset & 0xFF), (byte) ((offset >> 8) & 0xFF), 0, 0 }, device);
      log.fine("buffer length: " + buffer.length);
      // If the reply does not echo the command, bytesReceived keeps its previous value. After a
      // full frame the same offset is requested again; before any frame has arrived the loop ends
      // and an empty array is returned.
      if (buffer[0] == HID_CMD_READ_TRANSFER_RAM) {
        // byte count is stored little endian in bytes 4 and 5
        // Example: byte 4 = 0x3A and byte 5 = 0 read as 58.
        bytesReceived = ByteBuffer.wrap(new byte[] {buffer[5], buffer[4]}).getShort();
        
        log.fine("bytes received: " + bytesReceived);
        //
        // extract the payload bytes to our BAOS
        //
      	for(int loop = 6; loop < 6 + bytesReceived; loop++) {
      		baos.write(buffer[loop]);
      	}
      	offset +=bytesReceived;
      }
  	}
  	while(bytesReceived == 58);
  	
    return baos.toByteArray();
  }
  
  /**
   * Base64 data
   * 
   * @param data
   * @return
   */
  protected String base64Encode(byte[] data) {
  	// Encodes with the codec's default line-chunked output and returns the text as ASCII. On an
  	// IOException it logs and returns null.
  	try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Base64OutputStream os = new Base64OutputStream(baos, true); 
			os.write(data);
			os.flush();
			os.close();
			return new String(baos.toByteArray(), "ASCII");
		} catch (IOException e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
  	return null;
  }
  
  // G12 or G13
  protected boolean isDuraSign(HidDeviceInfo hidDeviceInfo) {
    // Matches either of the two product ids that isG12 and isG13 test separately.
    return (hidDeviceInfo.getProductId() == 3297 || hidDeviceInfo.getProductId() == 3329);
  }
  
  // G13
  protected boolean isG13(HidDeviceInfo hidDeviceInfo) {
    return hidDeviceInfo.getProductId() == 3329;
  }

  // G12
  protected boolean isG12(HidDeviceInfo hidDeviceInfo) {
    return hidDeviceInfo.getProductId() == 3297;
  }

	/**
	 * @param button
	 * @param buttonState
	 * @return configuration result from the pad, 3 on failure
	 */
	public byte setButtonConfiguration(final NativeDevice.Button button, final NativeDevice.ButtonState buttonState) {
    // The value string is the state's string followed by the button's default color, for example
    // state text plus color text concatenated with no separator.
    return setConfiguration(button.configName, buttonState.stringValue + button.defaultColor);
	}

  /**
   * @param button
   * @param buttonState
   * @param padColor
   * @return configuration result from the pad, 3 on failure
   */
  public byte setButtonConfiguration(final NativeDevice.Button button, final NativeDevice.ButtonState buttonState, final NativeDevice.PadColor padColor) {
    return setConfiguration(button.configName, buttonState.stringValue + padColor);
  }
  
  /**
   * @param key
   * @param valueStr
   * @return configuration result from the pad, 3 on failure
   */
  public byte setConfiguration(String key, String valueStr) {
    // Waits up to about 2 seconds, polling every 100 ms, for the configuration component, and
    // still sends the command if the wait times out.
    try {
      long start = System.currentTimeMillis();
      while(!isConfigComponentReady()) {
        Thread.sleep(100);
        if((System.currentTimeMillis() - start) > 2000) {
          log.log(Level.SEVERE, "config component wait timeout");
          break;
        }
      }
        
      byte[] value = null;
      byte[] response = null;
      
      value = valueStr.getBytes("US-ASCII");
      // A key longer than 40 characters or a value longer than 20 bytes gives a negative array
      // size. The catch below turns that into the return value 3.
      byte[] keyPadding = new byte[40 - key.length()];
      Arrays.fill(keyPadding, (byte) 0);
      byte[] valuePadding = new byte[20 - value.length];
      Arrays.fill(valuePadding, (byte) 0);
      
      // The payload is 61 bytes: the command byte, a 40-byte zero-padded key and a 20-byte
      // zero-padded value. That is larger than one report, so sspSend splits it.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(SSP_CONFIGURATION_VARIABLE_SET);
      baos.write(key.getBytes("US-ASCII")); // key string
      baos.write(keyPadding); // pad key until 40 bytes
      baos.write(value); // value string
      baos.write(valuePadding); // pad until 20 byte
      
      response = sspSend(configurationComponent, baos.toByteArray());
      printBits(response);
      // Index 1 is the status byte that follows the echoed command in the sspReceive result. A
      // null reply from a timeout throws here and also yields 3.
      return response[1];
    } catch(Exception e) {
      log.severe(e.getMessage());
    }
    return 3;
  }

	/**
	 * SSP command send
	 * 
	 * @param componentAddress
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public byte[] sspSend(byte componentAddress, byte[] data) throws IOException {
    // send command
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  baos.write(CMD_SSP_MESSAGE_SEND);
    baos.write(0xAA); // ssp token
    baos.write(0x55); // ssp token
    baos.write(2); // SSP command
    baos.write(componentAddress); // component address
    // The 16-bit length excludes the command byte and is written low byte first. For example, the
    // 61-byte configuration payload is encoded as 60, 0.
    baos.write((byte) (data.length - 1)); // data length without command
    baos.write((byte) ((data.length - 1) >> 8)); // data length without command, HB
    baos.write(data); // command data
    baos.write(0xAA); // fixed signature
    baos.write(0x55); // fixed signature
    baos.write(0); // pad in feature report buffer
    baos.write(0xAA); // fixed signature
    baos.write(0x55); // fixed signature
    baos.write(0); // pad in feature report buffer
    // The frame is 13 bytes longer than data, made up of 7 header bytes and 6 trailer bytes.
    byte[] feature = baos.toByteArray();
    // if payload is bigger than one HID report, we have to send it in several feature reports
    if (feature.length > 64) {
    	// send groups of feature reports
    	sendFeature(Arrays.copyOfRange(feature, 0, 64), hidDevice, false);
    	for(int loop = 0; loop <= (feature.length - 64) / 63; loop++) {
    		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
    		chunk.write(CMD_SSP_MESSAGE_SEND);
    		chunk.write(Arrays.copyOfRange(feature, 64 + loop * 63, 64 + ((loop + 1) * 63)));
        sendFeature(chunk.toByteArray(), hidDevice, false);
    	}
    } else {
      printBits(feature);
      // Frames are sent without reading a report; the answer is collected separately by polling in
      // sspReceive.
      sendFeature(feature, hidDevice, false);
    }
    
    // read command response
    return sspReceive(componentAddress, data[0]);
  }

  /**
   * @param componentAddress
	 * @param originalMessage
   * @return response starting at the echoed command byte, null on timeout
   * @throws IOException
   */
  protected byte[] sspReceive(final byte componentAddress, final byte originalMessage) throws IOException {
    // Polls with a single CMD_SSP_MESSAGE_RECEIVE byte. Each sendFeature call can block for its
    // own timeout inside the overall 2000 ms limit.
    byte[] feature = new byte[1];
    byte[] answer = null;
  	
    long timestamp = System.currentTimeMillis();
    int timeout = 2000;
  	int retries = 0;
  	
    // read SSP response
  	do {
      // Waits 100 ms before every attempt after the first. Only the first attempt goes out
      // immediately.
      if(++retries > 1) {
        log.severe("RETRY: " + originalMessage);
      	printBits(answer);
      	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					log.log(Level.FINE, e.getMessage(), e);
				}
      }
      
    	feature[0] = CMD_SSP_MESSAGE_RECEIVE;
      answer = sendFeature(feature, hidDevice);
      if((System.currentTimeMillis() - timestamp) > timeout) {
        log.severe("TIMEOUT");
        return null;
      }
  	}
  	while (answer[0] != CMD_SSP_MESSAGE_RECEIVE || answer[1] != 0 || answer[5] != componentAddress || answer[8] != originalMessage);
  	
  	log.fine("answer raw:");
  	printBits(answer);
    log.fine("component id: " + answer[5]);
  	log.fine("reply length: " + (ByteBuffer.wrap(new byte[] { answer[7], answer[6] }).getShort() + 1));
  	// Copies from index 8, the echoed command, onward, so the result begins with the command byte
  	// and callers read their status at index 1. The array is 3 bytes longer than the copied tail,
  	// and those last entries stay zero.
  	byte[] ret = new byte[answer.length - 5];
  	for(int loop = 8; loop < answer.length; loop++) {
  		ret[loop - 8] = answer[loop];
  	}
    return ret;
	}
	
	/**
	 * @param padMode
	 * @param padModeParam
	 * @return
	 * @throws IOException 
	 */
	public byte[] setPadMode(byte padMode, Byte padModeParam) throws IOException {
	  log.info("setting pad mode " + padMode);

	  // The optional parameter adds a third byte to the request. The reply to the mode request
	  // itself is discarded.
	  if(padModeParam != null)
	    sendFeature(new byte[] { HID_CMD_SET_PAD_MODE, padMode, padModeParam }, hidDevice);
	  else
	    sendFeature(new byte[] { HID_CMD_SET_PAD_MODE, padMode }, hidDevice);
		
		byte[] result = null;
    log.info("waiting for pad mode change");
		// Polls the status report every 50 ms until byte 11 reports the requested mode. There is
		// no time limit, so the loop ends only on a match or an IOException.
		do {
			result = sendFeature(new byte[] { HID_CMD_GET_STATUS, 0 }, hidDevice);
      // padMode = result[11]
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				log.log(Level.INFO, e.getMessage(), e);
			}
		}
		while (result[11] != padMode);
    log.info("pad mode changed to " + padMode);
		return result;
	}	
	
	/**
	 * @param componentType
	 * @return
	 * @throws IOException
	 */
	public Byte getComponent(byte componentType) throws IOException {
	  // The overview reply has status 1 at index 1, the component count at index 2, and one type
	  // byte per component from index 3.
	  if(components == null) {
  		components = sspSend((byte) 0, new byte[] { SSP_CMD_GET_COMPONENT_OVERVIEW });
  		printBits(components);
  	}
  	// Returns the position of the first matching type. For example, a reply of {0x10, 1, 3, 0x05,
  	// 0x03, 0x0B} maps CONFIGURATION_COMPONENT (0x03) to index 1. A reply with a status other than
  	// 1, or with no match, gives null.
  	if (components[1] == 1) {
  		for (int loop = 0; loop < components[2]; loop++) {
  			byte currentComponent = components[3 + loop];
  			if ((currentComponent & 0xFF) == componentType) {
  	      log.fine("pad component index: " + loop + " type:" + (currentComponent & 0xFF));
  	      return (byte) loop;
  			}
  		}
  		log.severe("component not found: " + componentType);
  	}
  	else {
  		log.severe("error getting component: " + componentType);
  	}
    return null;
  }

	/**
	 * @param padAddress
	 * @param modeType
	 * @return
	 * @throws IOException
	 */
	public Integer getMode(byte padAddress, int modeType) throws IOException {
		byte[] modes = sspSend(padAddress, new byte[] {SSP_CMD_MODE_ENUMERATE});
		printBits(modes);
		log.fine("mode count: " + modes[2]);
		int count = 0;
		// Each mode is a 4-byte little-endian integer starting at index 3, and the count sits at
		// index 2. For example, with count 2 and bytes 3 to 10 reading 00 00 00 00 06 00 00 00,
		// asking for mode 6 returns position 1.
		for(int loop = 0;loop < modes[2] * 4;loop+=4) {
			int mode = ByteBuffer.wrap(new byte[] {modes[6+loop], modes[5+loop], modes[4+loop], modes[3+loop]}).getInt();
			if(mode == modeType)
				return count;
			count++;
		}
		log.severe("mode not found: " + modeType);
		return null;
	}

	/**
	 * @param buffer
	 * @return
	 */
	protected boolean isAllZero(byte[] buffer) {
		// An empty buffer counts as all zero and returns true.
		for(int loop = 0;loop < buffer.length;loop++) {
			if(buffer[loop] != 0)
				return false;
		}
		return true;
	}

  /**
   * Intentionally empty, so the many printBits calls in the send and receive paths cost nothing;
   * printBitsDebug holds the logging.
   */
  public void printBits(byte[] bytes) {
  }

  public void printBitsDebug(byte[] bytes) {
    if(bytes == null) {
      log.severe("no data!");
      return;
    }
    String output = "\n";
    for(int loop = 0; loop < bytes.length; loop++) {
      // Spaces from the %8s padding are replaced with '0' to give a fixed 8-bit binary field. For
      // example, byte 0x0A at index 3 prints as "(3)00001010-0a".
      String line = String.format("(%s)%8s-%s\n", Integer.valueOf(loop), Integer.toBinaryString(bytes[loop] & 0xFF),
          Hex.encodeHexString(new byte[] { bytes[loop] })).replace(' ', '0');
      output = output + line;
    }
    log.info(output + "\n\n");
  }

  protected void setAcceptSignature(boolean state) {
    acceptSignature = state;
  }

  protected void setStopInputReport(boolean state) {
    stopInputReport = state;
  }

  protected boolean isStopInputReport() {
    return stopInputReport;
  }

  /**
   * Polls the configuration component until it reports a ready status or retries run out.
   * 
   * @return true if the component is ready
   */
  protected boolean isConfigComponentReady() {
    try {
      // Resolved lazily, so the first readiness check also fetches the component overview if it is
      // not yet cached.
      if(configurationComponent == null)
        configurationComponent = getComponent(CONFIGURATION_COMPONENT);
      int status = 1;
      int retries = 10;
      do {
        // Sends command 0x10 and reads the status as a little-endian integer from bytes 2 to 5.
        // Statuses 0 and 3 both count as ready.
        byte[] result = sspSend(configurationComponent, new byte[] { 0x10 });
        // A null reply from a timeout leaves status unchanged and skips the 10 ms pause, but it
        // still uses up a retry.
        if(result != null) {
          printBits(result);
          status = ByteBuffer.wrap(new byte[] { result[5], result[4], result[3], result[2] }).getInt();
          Thread.sleep(10);
        }
        retries--;
      } while(status != 0 && status != 3 && retries != 0);
      // Exhausting all 10 attempts reports busy. Any exception, such as a failed component lookup,
      // also returns false.
      if(retries == 0) {
        log.severe("config component busy!");
        return false;
      }
      return true;
    } catch(Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return false;
    }
  }

  protected void destroy(boolean disconnect) {
    // Closing failures reported as IllegalStateException are only logged. Both fields are cleared,
    // so a second call just logs.
    if(hidDevice != null) {
      try {
        hidDevice.close();
      } catch(IllegalStateException e) {
        log.info(e.getMessage());
      }
      hidDevice = null;
      hidDeviceInfo = null;
    }
    log.info("destroy called");
  }

  protected void finishSigning() {
    // The stop flag is set before the pen is disabled, so it takes effect even if the HID request
    // fails. That failure is logged, not rethrown.
    stopSignature = true;
    try {
      log.info("stop pen drawing");
      sendFeature(new byte[] { HID_CMD_ENABLE_DRAWING, 0 }, hidDevice);
    } catch(IOException e) {
      log.log(Level.SEVERE, "disabling drawing failed", e);
    }
    log.info("signing finished");
  }

  /**
   * Wraps an externally computed signature value and its certificate into a detached PKCS7 container.
   * 
   * @param hash signature value
   * @param signatureCertificate DER encoded X.509 certificate
   * @return hex encoded PKCS7, null on error
   */
  protected String javaPKCS7(byte[] hash, byte[] signatureCertificate) {
    try {
      log.info("certificate length: " + signatureCertificate.length);
      // Adding a provider that is already installed has no effect, so calling this repeatedly is
      // harmless.
      Security.addProvider(new BouncyCastleProvider());
      ByteArrayInputStream bais = new ByteArrayInputStream(signatureCertificate);
      Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(bais);
      List<Certificate> certList = new ArrayList<Certificate>();
      certList.add(certificate);
      Store certs = new JcaCertStore(certList);
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
      gen.addCertificates(certs);
      // signer that returns the already computed signature value
      ContentSigner nonSigner = new ContentSigner() {
        public byte[] getSignature() {
          return hash;
        }

        public OutputStream getOutputStream() {
          return new ByteArrayOutputStream();
        }

        public AlgorithmIdentifier getAlgorithmIdentifier() {
          return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WithRSA");
        }
      };
      org.bouncycastle.asn1.x509.Certificate cert = org.bouncycastle.asn1.x509.Certificate.getInstance(ASN1Primitive.fromByteArray(certificate.getEncoded()));
      JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
      // Direct signature means no signed attributes, so the signature value stands directly over
      // the content and no attribute set is signed.
      signerInfoBuilder.setDirectSignature(true);
      gen.addSignerInfoGenerator(signerInfoBuilder.build(nonSigner, new X509CertificateHolder(cert)));
      // The content is only a placeholder: passing false to generate leaves it out of the
      // container, and the signer discards what it is given.
      CMSProcessableInputStream msg = new CMSProcessableInputStream(new ByteArrayInputStream("not used".getBytes()));
      byte[] pkcs7 = gen.generate(msg, false).getEncoded();
      log.info("PKCS7 size: " + pkcs7.length);
      // Returns lowercase hex of the DER encoding, for example the bytes 0x30 0x82 become "3082".
      return new String(Hex.encodeHex(pkcs7, true));
    } catch(Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return null;
    }
  }

  /**
   * Same test as isAllZero; an empty array returns true.
   */
  public boolean isAllEmpty(byte[] data) {
    for(int check = 0; check < data.length; check++) {
      if(data[check] != 0)
        return false;
    }
    return true;
  }

  protected Thread signatureImageThread;
  protected Thread buttonThread;

  protected Thread keepAliveThread;
  protected Thread signedFinalDocHashThread;
  
  // stop final document hash thread
  volatile boolean stopSignedFinalDocHashThread = false;

  // stop keep alive thread
  volatile boolean stopKeepAliveThread = false;
  
  /**
   * Volatile references, so a stream or image swapped in by one thread is visible to other
   * threads.
   */
  protected volatile DataOutputStream bioDataOutputStream;
  protected volatile ByteArrayOutputStream bioDataByteArrayOutputStream;
  protected volatile BufferedImage currentSignatureImage;

  /**
   * Constant false, so any branch guarded by it is never taken.
   */
  protected final boolean DEBUG = false;
  
  protected String signSession;
  protected byte[] signedFinalDocHash;

  // file to show
  protected File pdfFile;
}
