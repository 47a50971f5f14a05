/*
 * Captures microphone audio on this device and streams it over TCP to a paired phone whose HTTP
 * server is at a base URL. start() launches a worker thread whose run() loops through three steps:
 * ensurePairing(), an ECDH exchange approved on the phone that stores a 32-byte key in prefs;
 * syncClock(), which estimates the offset to the phone's clock; and stream(). stream() reads 20 ms
 * PCM frames, measures each with stats(), AES-GCM encrypts it, and queues it for a second network
 * thread. diagnose() checks the microphone separately, and notifyState() reports every status to
 * the listener on the UI thread.
 */
package com.qualerix.wificameraremote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MicrophoneInfo;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Streams 48 kHz glasses microphone audio to the paired phone, AES-GCM encrypted with an ECDH-derived key.
 */
final class RemoteMicStreamer {
  /**
   * 960 samples at 48 kHz is one 20 ms frame, or 1920 bytes of 16-bit mono PCM. Frame counts below
   * convert at 50 per second.
   */
  static final int SAMPLE_RATE = 48000, SAMPLES = 960;
  interface Listener { void onState(String state, float db, String detail); }
  final Activity activity; final Listener listener; final SharedPreferences prefs; final String deviceId;
  /**
   * record and suppressor belong to the streaming thread, but diagnose() also sets suppressor for
   * a while through createRecorder().
   */
  KeyPair keys; AudioRecord record; NoiseSuppressor suppressor; volatile Thread thread;
  /**
   * wanted records the user's request, and running is true while a capture loop is active.
   * usingVoiceRecognition tells which source the current recorder was built with, and levelDb
   * holds the latest frame level.
   */
  volatile boolean wanted, running=false, usingVoiceRecognition=true; volatile float levelDb=-96;
  volatile String state="off";
  /**
   * Written by syncClock() and sent in each stream header; the offset maps local
   * elapsedRealtimeNanos onto the phone's clock.
   */
  volatile long clockRttNs=0, clockOffsetNs=0;
  /**
   * Paths are appended to this for HTTP calls, and stream() uses only its host.
   */
  volatile String base="";
  RemoteMicStreamer(Activity a, Listener l){activity=a;listener=l;prefs=a.getSharedPreferences("remote_mic_v3",Activity.MODE_PRIVATE);
    // Falls back to a fixed id when ANDROID_ID is null or empty, because the id is sent at pairing
    // and used as AAD.
    String id=Settings.Secure.getString(a.getContentResolver(),Settings.Secure.ANDROID_ID);deviceId=id==null||id.isEmpty()?"qualerix-glasses":id;
    // If the key pair can't be loaded or made, keys stays null and only the error state is
    // reported.
    try{keys=loadOrCreateKeys();}catch(Exception ex){notifyState("error",-96,"无法建立安全密钥");}}
  boolean hasPermission(){return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED;}
  /**
   * The base URL is updated even when the thread is already running. A second call then starts
   * nothing. After stop, the new thread waits for the old one to leave its loop.
   */
  synchronized void start(String publicBase){base=publicBase;if(wanted&&thread!=null&&thread.isAlive())return;wanted=true;
    // wanted is already true at this point, so a later start() after the grant passes the alive
    // check because no live thread exists.
    if(!hasPermission()){notifyState("permission",-96,"请允许眼镜使用麦克风");activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},73);return;}
    // Joining the previous thread first means only one thread uses record and the socket at a
    // time. An interrupt while waiting ends the new thread before run().
    Thread previous=thread;thread=new Thread(()->{try{if(previous!=null)previous.join();}catch(InterruptedException e){return;}run();},"remote-mic-stream");thread.start();}
  /**
   * The streaming thread sees wanted turn false through stillWanted() and ends; its audio is
   * released in run()'s finally block.
   */
  synchronized void stop(){wanted=false;running=false;state="off";try{if(record!=null)record.stop();}catch(Exception ignored){}notifyState("off",-96,"已使用手机收音");}

  void diagnose(){
    if(!hasPermission()){notifyState("permission",-96,"请先允许麦克风权限");activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},73);return;}
    new Thread(() -> {
      // While streaming, the live recorder is not opened twice: levelDb is sampled once per second
      // for 10 s. The countdown shows 10 down to 1.
      if(running){
        int seconds=10; float max=-96,total=0; int count=0;
        while(seconds-->0){notifyState("diagnostic",levelDb,"麦克风诊断 · 还剩 "+(seconds+1)+" 秒");max=Math.max(max,levelDb);total+=levelDb;count++;sleep(1000);}
        notifyState("ready",levelDb,"诊断通过 · 平均 "+Math.round(total/Math.max(1,count))+" dB · 峰值 "+Math.round(max)+" dB");
        return;
      }
      // Otherwise a temporary recorder is opened, and 500 frames of 20 ms make a 10 s test.
      AudioRecord testRecord=null; NoiseSuppressor testSuppressor=null; byte[] buffer=new byte[SAMPLES*2];
      try {
        // createRecorder() stores its suppressor in the field, so it is captured here and cleared
        // in finally only if the field still points to it.
        testRecord=createRecorder(); testSuppressor=suppressor; testRecord.startRecording(); float max=-96; int voiced=0;
        // index/50 gives the countdown, for example index 450 shows 1 second left. Any short read
        // aborts the test.
        for(int index=0;index<500;index++){int read=readDiagnostic(testRecord,buffer); if(read!=buffer.length) throw new IOException("empty audio"); Stats frameStats=stats(buffer);max=Math.max(max,frameStats.db); if(frameStats.db>-90) voiced++; if(index%50==0)notifyState("diagnostic",frameStats.db,"麦克风诊断 · 还剩 "+(10-index/50)+" 秒");}
        // More than 475 of 500 frames (95%) must exceed -90 dB. An all-zero frame measures about
        // -90.3 dB, so it never counts.
        notifyState("off",max,voiced>475 ? "诊断通过 · 48 kHz · 峰值 "+Math.round(max)+" dB" : "检测到空音频 · 请重试");
      } catch(Exception error) { notifyState("error",-96,"眼镜麦不可用 · "+error.getClass().getSimpleName()); }
      finally { if(testRecord!=null){try{testRecord.stop();}catch(Exception ignored){}} if(testRecord!=null){try{testRecord.release();}catch(Exception ignored){}} if(testSuppressor!=null){try{testSuppressor.release();}catch(Exception ignored){}} if(suppressor==testSuppressor)suppressor=null; }
    },"remote-mic-diagnostic").start();
  }

  /**
   * Loops until the buffer is full, because a blocking read may return fewer bytes. A negative
   * error code is passed through unchanged.
   */
  int readDiagnostic(AudioRecord audioRecord,byte[] buffer){int total=0;while(total<buffer.length){int read=audioRecord.read(buffer,total,buffer.length-total,AudioRecord.READ_BLOCKING);if(read<0)return read;total+=read;}return total;}
  void close(){stop();}
  /** True while the user wants the stream and the calling thread is the one start() made last. */
  boolean stillWanted(){return wanted&&thread==Thread.currentThread();}

  /**
   * Retries every 900 ms until stopped or replaced by a newer thread. The finally block frees the
   * recorder after each attempt.
   */
  void run(){while(stillWanted()){try{ensurePairing();syncClock();stream();}catch(Exception ex){if(!stillWanted())break;Log.w("RemoteMicStreamer","retry",ex);notifyState("disconnected",levelDb,"眼镜麦中断 · 手机原声保底");sleep(900);}finally{releaseAudio();}}running=false;}
  /**
   * A stored key skips pairing entirely, and the secret is saved only after the phone approves.
   */
  void ensurePairing() throws Exception{String key=prefs.getString("phone_key",null);if(key!=null)return;notifyState("pairing",-96,"正在安全配对眼镜麦…");
    JSONObject body=new JSONObject().put("deviceId",deviceId).put("publicKey",Base64.encodeToString(keys.getPublic().getEncoded(),Base64.NO_WRAP));
    JSONObject start=new JSONObject(http("POST","/api/pair/start",body.toString()));
    byte[] phoneBytes=Base64.decode(start.getString("phonePublicKey"),Base64.NO_WRAP);
    PublicKey phonePublic=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(phoneBytes));
    // The shared secret is hashed with a fixed label into 32 bytes, which stream() requires for
    // its AES key.
    byte[] secret=kdf(derive(keys.getPrivate(),phonePublic),"QualerixRemoteMic-v3");
    notifyState("pairing",-96,"配对码 "+start.getString("code")+" · 请在手机确认");
    // Polls up to 120 times at 500 ms, about 60 s plus request time, and stops early if this
    // thread is no longer wanted.
    for(int i=0;i<120&&stillWanted();i++){sleep(500);JSONObject status=new JSONObject(http("GET","/api/pair/status?deviceId="+url(deviceId),null));if(status.optBoolean("approved")){prefs.edit().putString("phone_key",Base64.encodeToString(secret,Base64.NO_WRAP)).apply();notifyState("ready",-96,"眼镜麦已安全配对");return;}}
    // run() catches this and retries after 900 ms, which starts a fresh pairing round.
    throw new IOException("pairing not approved");}
  /**
   * Takes five round trips and keeps the one with the smallest RTT. The offset is the server time
   * minus the local midpoint: with t0=1000, t1=1400 and server 5200, the offset is 5200-1200=4000.
   */
  void syncClock() throws Exception{long bestRtt=Long.MAX_VALUE,bestOffset=0;for(int i=0;i<5;i++){long t0=SystemClock.elapsedRealtimeNanos();JSONObject c=new JSONObject(http("GET","/api/clock",null));long t1=SystemClock.elapsedRealtimeNanos();long rtt=t1-t0;if(rtt<bestRtt){bestRtt=rtt;bestOffset=c.getLong("serverMonotonicNs")-(t0+t1)/2;}}clockRttNs=bestRtt;clockOffsetNs=bestOffset;}
  /**
   * A missing key decodes to zero bytes and fails this length check.
   */
  void stream() throws Exception{String key=prefs.getString("phone_key","");byte[] secret=Base64.decode(key,Base64.NO_WRAP);if(secret.length!=32)throw new SecurityException("no key");
    // commit() writes the new session id synchronously before it enters any nonce, so a restart
    // never reuses a session/seq pair.
    String host=new URL(base).getHost();int sessionId=prefs.getInt("session_id",0)+1;prefs.edit().putInt("session_id",sessionId).commit();try(Socket socket=new Socket(host,8788)){socket.setTcpNoDelay(true);DataOutputStream out=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(),65536));
      // The header is written and flushed before the network thread starts, so the two threads
      // never write to out at the same time.
      out.writeUTF("RMA3");out.writeUTF(deviceId);out.writeInt(sessionId);out.writeLong(clockOffsetNs);out.writeLong(clockRttNs);out.flush();record=createRecorder();record.startRecording();logActiveMicrophones();running=true;notifyState("ready",-96,"眼镜麦已就绪 · 人声定向");
      // 200 queued packets hold about 4 s of audio. If the network thread fails it clears running,
      // which ends the capture loop; stream() then returns normally and run() loops again without
      // the 900 ms pause.
      byte[] pcm=new byte[SAMPLES*2];long seq=0;int quiet=0,hotCount=0,windyCount=0;ArrayBlockingQueue<byte[]> sendQueue=new ArrayBlockingQueue<>(200);Thread netThread=new Thread(()->{try{int pending=0;while(wanted&&running){byte[] packet=sendQueue.take();out.write(packet);pending++;
        // 凑 5 包(≈100ms 音频)一起 flush
        if(pending>=5){out.flush();pending=0;}}out.flush();}catch(Exception ignored){running=false;}},"remote-mic-network");netThread.start();
      while(wanted&&running){if(readFully(record,pcm)!=pcm.length)throw new IOException("short audio");long capturedNs=SystemClock.elapsedRealtimeNanos();Stats frameStats=stats(pcm);levelDb=frameStats.db;quiet=frameStats.db<-42?quiet+1:0;hotCount=frameStats.clipShare>.005?hotCount+1:0;windyCount=frameStats.wind?windyCount+1:0;
        // Applies only when createRecorder() had to use VOICE_RECOGNITION. After at least 50
        // frames, 1 s of frames below -42 dB switches to the raw MIC. continue drops this frame
        // without advancing seq.
        if(usingVoiceRecognition&&seq>=50&&quiet>=50){notifyState("fallback",frameStats.db,"定向音源无信号 · 正在尝试原始麦克风");replaceWithRawMic();quiet=0;continue;}
        // 75 consecutive windy frames make 1.5 s.
        boolean windy=windyCount>=75;
        // Plaintext layout: version byte 3, wind flag, seq, capture time, sample count, level and
        // PCM. That is 1+1+8+8+4+4+1920 = 1946 bytes.
        ByteArrayOutputStream raw=new ByteArrayOutputStream(1950);DataOutputStream frame=new DataOutputStream(raw);frame.writeByte(3);frame.writeByte(windy?1:0);frame.writeLong(seq);frame.writeLong(capturedNs);frame.writeInt(SAMPLES);frame.writeFloat(frameStats.db);frame.write(pcm);
        // The packet is a 4-byte length, the ciphertext with its 16-byte tag (1962 bytes), then
        // seq in clear, 1974 bytes in all.
        byte[] encrypted=encrypt(secret,sessionId,seq,deviceId,raw.toByteArray());ByteArrayOutputStream packet=new ByteArrayOutputStream(encrypted.length+16);DataOutputStream packetOut=new DataOutputStream(packet);packetOut.writeInt(encrypted.length);packetOut.write(encrypted);packetOut.writeLong(seq);
        // offer() never blocks. A full queue throws, which drops the connection and makes run()
        // retry.
        if(!sendQueue.offer(packet.toByteArray()))throw new IOException("network too slow");
        // Hints are checked in order: 5 s quiet (250 frames), then 0.5 s clipping (25 frames),
        // then wind. A UI update is posted for every frame, 50 per second.
        String hint=quiet>=250?"声音有点小 · 请靠近一点":hotCount>=25?"声音太大 · 稍微轻一点":windy?"风有点大 · 换个方向会更清楚":"眼镜麦已就绪";notifyState("ready",frameStats.db,hint);seq++;}
      netThread.interrupt();try{netThread.join(500);}catch(InterruptedException e){Thread.currentThread().interrupt();}}}
  /**
   * Allocates at least 8 frames (15360 bytes). MIC is tried first and VOICE_RECOGNITION second,
   * and the flag records which one succeeded.
   */
  AudioRecord createRecorder() throws Exception{int buffer=Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT),SAMPLES*2*8);usingVoiceRecognition=false;AudioRecord ar=build(MediaRecorder.AudioSource.MIC,buffer);if(ar.getState()!=AudioRecord.STATE_INITIALIZED){ar.release();usingVoiceRecognition=true;ar=build(MediaRecorder.AudioSource.VOICE_RECOGNITION,buffer);}
    if(ar.getState()!=AudioRecord.STATE_INITIALIZED)throw new IOException("麦克风不可用");applyWearerBeamforming(ar);attachNoiseSuppressor(ar);return ar;}
  /**
   * Frees the current recorder and suppressor before building a MIC recorder. Failure throws out
   * of stream(), and run() then retries.
   */
  void replaceWithRawMic() throws Exception{try{record.stop();}catch(Exception ignored){}try{record.release();}catch(Exception ignored){}try{if(suppressor!=null)suppressor.release();}catch(Exception ignored){}suppressor=null;int buffer=Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT),SAMPLES*2*8);record=build(MediaRecorder.AudioSource.MIC,buffer);usingVoiceRecognition=false;if(record.getState()!=AudioRecord.STATE_INITIALIZED)throw new IOException("原始麦克风不可用");applyWearerBeamforming(record);attachNoiseSuppressor(record);record.startRecording();logActiveMicrophones();}
  /**
   * create() may return null; the field keeps whatever it returns so releaseAudio() can free it.
   */
  void attachNoiseSuppressor(AudioRecord ar){if(!NoiseSuppressor.isAvailable())return;try{suppressor=NoiseSuppressor.create(ar.getAudioSessionId());if(suppressor!=null)suppressor.setEnabled(true);}catch(Exception ignored){}}

  @SuppressLint("NewApi")
  void applyWearerBeamforming(AudioRecord ar){
    // The direction and field-dimension setters need API 29.
    if(Build.VERSION.SDK_INT<29)return;
    // 0.65 on the API's -1 (wide) to 1 (narrow) scale leans toward a narrow pickup. Only the
    // returned status codes are logged.
    try{Log.i("RemoteMicStreamer","wearer beamforming direction="+ar.setPreferredMicrophoneDirection(AudioRecord.MIC_DIRECTION_TOWARDS_USER)+" field="+ar.setPreferredMicrophoneFieldDimension(.65f));}
    catch(Exception error){Log.w("RemoteMicStreamer","beamforming hint unavailable",error);}
  }

  @SuppressLint("NewApi")
  void logActiveMicrophones(){
    // record is null outside stream(), so nothing is logged from diagnose().
    if(record==null)return;
    try{for(MicrophoneInfo info:record.getActiveMicrophones())Log.i("RemoteMicStreamer","active mic="+info.getDescription()+" directionality="+info.getDirectionality()+" mapping="+info.getChannelMapping());}
    catch(Exception error){Log.w("RemoteMicStreamer","microphone metadata unavailable",error);}
  }

  AudioRecord build(int source,int bufferBytes){return new AudioRecord(source,SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferBytes);}
  /**
   * Returns a short count once wanted turns false or a newer thread takes over. stream() treats that
   * as an error, which run() reports only while its thread is still wanted.
   */
  int readFully(AudioRecord ar,byte[] bytes){int total=0;while(total<bytes.length&&stillWanted()){int n=ar.read(bytes,total,bytes.length-total,AudioRecord.READ_BLOCKING);if(n<0)return n;total+=n;}return total;}
  /**
   * Clearing running also ends the network thread's loop. Each release step is wrapped so one
   * failure does not skip the rest.
   */
  void releaseAudio(){running=false;try{if(record!=null)record.stop();}catch(Exception ignored){}try{if(record!=null)record.release();}catch(Exception ignored){}record=null;try{if(suppressor!=null)suppressor.release();}catch(Exception ignored){}suppressor=null;}
  /**
   * db is the frame RMS level in dBFS, clipShare the fraction of near-full-scale samples, and wind
   * a loud frame with few zero crossings.
   */
  static final class Stats{float db;boolean wind;float clipShare;}
  /**
   * Samples are little-endian, with the high byte sign-extended. RMS 327.68 gives 20*log10(0.01) =
   * -40 dB. Fewer than 18 sign changes in 20 ms means content below about 450 Hz, and a clipShare
   * above .005 means 5 or more of 960 samples.
   */
  static Stats stats(byte[] bytes){long sum=0;int i,clipped=0,crossings=0;short prev=0;for(i=0;i<bytes.length;i+=2){short value=(short)((bytes[i]&255)|(bytes[i+1]<<8));sum+=(long)value*value;if(Math.abs(value)>32600)clipped++;if(i>0&&((value<0)!=(prev<0)))crossings++;prev=value;}double rms=Math.sqrt(sum/(double)SAMPLES);Stats result=new Stats();result.db=(float)Math.max(-96,20*Math.log10(Math.max(1,rms)/32768.0));result.clipShare=clipped/(float)SAMPLES;result.wind=result.db>-34&&crossings<18;return result;}
  /**
   * state and levelDb change on the calling thread; only the listener call is posted to the UI
   * thread.
   */
  void notifyState(String next,float db,String detail){state=next;levelDb=db;activity.runOnUiThread(() -> listener.onState(next,db,detail));}
  /**
   * Connect and read time out after 1.8 s and 3.5 s. An error status makes getInputStream() throw,
   * and the caller's retry handles that.
   */
  String http(String method,String path,String body)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(base+path).openConnection();c.setConnectTimeout(1800);c.setReadTimeout(3500);c.setRequestMethod(method);if(body!=null){c.setDoOutput(true);c.setRequestProperty("content-type","application/json");try(OutputStream os=c.getOutputStream()){os.write(body.getBytes("UTF-8"));}}try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[2048];int n;while((n=in.read(b))>=0)out.write(b,0,n);return out.toString("UTF-8");}}
  /**
   * The key pair persists as Base64 X.509 and PKCS#8 so the phone keeps recognizing the same
   * public key across restarts.
   */
  KeyPair loadOrCreateKeys()throws Exception{String pub=prefs.getString("glass_pub",null),priv=prefs.getString("glass_priv",null);KeyFactory factory=KeyFactory.getInstance("EC");if(pub!=null&&priv!=null)return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(pub,Base64.NO_WRAP))),factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priv,Base64.NO_WRAP))));KeyPairGenerator generator=KeyPairGenerator.getInstance("EC");generator.initialize(256);KeyPair pair=generator.generateKeyPair();prefs.edit().putString("glass_pub",Base64.encodeToString(pair.getPublic().getEncoded(),Base64.NO_WRAP)).putString("glass_priv",Base64.encodeToString(pair.getPrivate().getEncoded(),Base64.NO_WRAP)).apply();return pair;}
  static byte[] derive(PrivateKey priv,PublicKey pub)throws Exception{KeyAgreement agreement=KeyAgreement.getInstance("ECDH");agreement.init(priv);agreement.doPhase(pub,true);return agreement.generateSecret();}
  /**
   * Hashes the label bytes followed by the secret with SHA-256, giving a 32-byte AES-256 key.
   */
  static byte[] kdf(byte[] secret,String info)throws Exception{MessageDigest digest=MessageDigest.getInstance("SHA-256");digest.update(info.getBytes("UTF-8"));return digest.digest(secret);}
  /**
   * The 12-byte GCM nonce is the 4-byte session id followed by the 8-byte sequence number. It
   * stays unique because each connection takes the next session id, kept in prefs beside the key,
   * and seq never repeats within it. The device id is authenticated as AAD, so the receiver must
   * supply the same bytes.
   */
  static byte[] encrypt(byte[] key,int sessionId,long seq,String deviceId,byte[] plain)throws Exception{byte[] nonce=ByteBuffer.allocate(12).putInt(sessionId).putLong(seq).array();Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,nonce));cipher.updateAAD(deviceId.getBytes("UTF-8"));return cipher.doFinal(plain);}
  /**
   * Encodes the device id for use in a query string.
   */
  static String url(String value)throws Exception{return URLEncoder.encode(value,"UTF-8");}
  /**
   * An interrupt ends only the current sleep and re-sets the flag, so callers keep looping until
   * their own conditions stop them.
   */
  static void sleep(long ms){try{Thread.sleep(ms);}catch(InterruptedException e){Thread.currentThread().interrupt();}}
}
