/*
 * Stand-in for the user's phone, the other end of RemoteMicStreamer: the real phone app is not part of this project.
 * It does the phone's part of the wire contract for real: ECDH pairing that the phone's user approves (a line typed on
 * standard input, or approve()), the clock, and the AES-GCM stream on TCP 8788, whose PCM it appends to a 48 kHz mono
 * 16-bit WAV. Run: java stubs/phone/PhoneStandIn.java [httpPort] [out.wav]
 */
package phone;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PhoneStandIn implements Closeable {
  interface Answer { String get() throws Exception; }
  final HttpServer http; final ServerSocket tcp; final RandomAccessFile wav;
  final Map<String,byte[]> keys=new ConcurrentHashMap<>(); final Set<String> approved=ConcurrentHashMap.newKeySet();
  public volatile String pendingDevice, pendingCode; public volatile long frames; public volatile int closed;

  public PhoneStandIn(int httpPort,File out)throws IOException{wav=new RandomAccessFile(out,"rw");wav.setLength(0);wav.write(header(0));
    http=HttpServer.create(new InetSocketAddress(httpPort),0);http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/api/pair/start",x->answer(x,()->pair(new String(x.getRequestBody().readAllBytes(),UTF_8))));
    http.createContext("/api/pair/status",x->answer(x,()->"{\"approved\":"+approved.contains(query(x,"deviceId"))+"}"));
    http.createContext("/api/clock",x->answer(x,()->"{\"serverMonotonicNs\":"+System.nanoTime()+"}"));
    http.start();tcp=new ServerSocket(8788);Thread accept=new Thread(this::accept,"phone-accept");accept.setDaemon(true);accept.start();}
  public int port(){return http.getAddress().getPort();}
  /** The phone's user confirms the pending device: from now on its stream is accepted and its status answers approved. */
  public void approve(){String id=pendingDevice;if(id!=null&&keys.containsKey(id)){approved.add(id);System.out.println("approved "+id);}}

  /** A fresh phone key pair each request; the AES key is SHA-256 over the label, then the ECDH secret, as the glasses derive it. */
  String pair(String body)throws Exception{String id=field(body,"deviceId");KeyPairGenerator generator=KeyPairGenerator.getInstance("EC");generator.initialize(256);KeyPair pair=generator.generateKeyPair();
    PublicKey glasses=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(field(body,"publicKey"))));
    KeyAgreement agreement=KeyAgreement.getInstance("ECDH");agreement.init(pair.getPrivate());agreement.doPhase(glasses,true);MessageDigest digest=MessageDigest.getInstance("SHA-256");digest.update("QualerixRemoteMic-v3".getBytes(UTF_8));
    approved.remove(id);keys.put(id,digest.digest(agreement.generateSecret()));String code=String.format("%06d",new SecureRandom().nextInt(1_000_000));pendingCode=code;pendingDevice=id;
    System.out.println("pairing request from "+id+" · code "+code+" · press Enter to approve");
    return "{\"phonePublicKey\":\""+Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())+"\",\"code\":\""+code+"\"}";}
  void answer(HttpExchange x,Answer answer)throws IOException{int status=200;byte[] out;try{out=answer.get().getBytes(UTF_8);}catch(Exception e){status=400;out=String.valueOf(e).getBytes(UTF_8);}
    x.getResponseHeaders().set("content-type","application/json");x.sendResponseHeaders(status,out.length);try(OutputStream os=x.getResponseBody()){os.write(out);}}
  /** A string member of a flat JSON object; org.json writes '/' as "\/". */
  static String field(String json,String name){Matcher m=Pattern.compile("\""+name+"\"\\s*:\\s*\"([^\"]*)\"").matcher(json);if(!m.find())throw new IllegalArgumentException("no "+name);return m.group(1).replace("\\/","/");}
  static String query(HttpExchange x,String name){for(String pair:String.valueOf(x.getRequestURI().getRawQuery()).split("&")){String[] kv=pair.split("=",2);if(kv.length==2&&kv[0].equals(name))return URLDecoder.decode(kv[1],UTF_8);}return "";}

  void accept(){while(!tcp.isClosed()){try{Socket socket=tcp.accept();new Thread(()->receive(socket),"phone-stream").start();}catch(IOException ignored){}}}
  /** Header, then frames of int n, n bytes of ciphertext, long seq; a frame that fails to decrypt, or an unknown device, drops the connection. */
  void receive(Socket socket){try(socket;DataInputStream in=new DataInputStream(new BufferedInputStream(socket.getInputStream()))){
      if(!"RMA3".equals(in.readUTF()))throw new IOException("not an RMA3 stream");String id=in.readUTF();int session=in.readInt();long offset=in.readLong(),rtt=in.readLong();
      byte[] key=approved.contains(id)?keys.get(id):null;if(key==null)throw new IOException("unknown device "+id);
      System.out.println("stream from "+id+" session "+session+" clockOffsetNs "+offset+" clockRttNs "+rtt);long shown=0;
      while(true){int n;try{n=in.readInt();}catch(EOFException end){break;}if(n<16||n>65536)throw new IOException("bad frame length "+n);byte[] sealed=new byte[n];in.readFully(sealed);long seq=in.readLong();
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,ByteBuffer.allocate(12).putInt(session).putLong(seq).array()));cipher.updateAAD(id.getBytes(UTF_8));
        DataInputStream frame=new DataInputStream(new ByteArrayInputStream(cipher.doFinal(sealed)));int version=frame.readByte();boolean wind=frame.readByte()==1;long inner=frame.readLong();frame.readLong();int samples=frame.readInt();float db=frame.readFloat();
        if(version!=3||inner!=seq||samples*2!=frame.available())throw new IOException("bad frame "+seq);append(frame.readAllBytes());frames++;
        if(System.nanoTime()-shown>1_000_000_000L){shown=System.nanoTime();System.out.printf("seq %d · level %.1f dB · wind %b%n",seq,db,wind);}}
      System.out.println("stream closed by "+id);
    }catch(Exception e){System.out.println("stream dropped: "+e);}finally{closed++;}}
  synchronized void append(byte[] pcm)throws IOException{long end=wav.length();wav.seek(end);wav.write(pcm);wav.seek(0);wav.write(header((int)(end+pcm.length-44)));}
  static byte[] header(int data){return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(UTF_8)).putInt(36+data).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short)1).putShort((short)1).putInt(48000).putInt(96000).putShort((short)2).putShort((short)16).put("data".getBytes(UTF_8)).putInt(data).array();}
  @Override public void close()throws IOException{http.stop(0);tcp.close();synchronized(this){wav.close();}}

  public static void main(String[] args)throws Exception{int port=args.length>0?Integer.parseInt(args[0]):8787;String out=args.length>1?args[1]:"received.wav";PhoneStandIn phone=new PhoneStandIn(port,new File(out));
    System.out.println("phone stand-in: http://127.0.0.1:"+phone.port()+", stream on TCP 8788, audio to "+out);BufferedReader in=new BufferedReader(new InputStreamReader(System.in));while(in.readLine()!=null)phone.approve();}
}
