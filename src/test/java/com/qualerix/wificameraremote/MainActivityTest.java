/*
 * Drives MainActivity end to end against PhoneStandIn over loopback. Each test grants the mic
 * through Launch.grant, clicks buttons and waits on the status line with Launch.await, then checks
 * the text and what PhoneStandIn received. setUp installs the sample source and builds the
 * Activity; tearDown destroys it, waits for the streaming thread and closes PhoneStandIn.
 */
package com.qualerix.wificameraremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import phone.PhoneStandIn;

/**
 * Each job through MainActivity, with a paced mic (sample n of each recorder is n*7919, or silence; nothing once the
 * recorder is stopped, as a device returns) and the phone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Consecutive samples differ by 7919 modulo 16 bits, which the check on the received WAV relies
   * on.
   */
  static final short STEP=7919;
  /**
   * Volatile because the test thread flips it while recording threads read it.
   */
  static volatile boolean silent;
  /**
   * Each AudioRecord keeps its own counter in the map, so a new recorder starts again at sample 0.
   * The map is concurrent because recording threads fill it.
   */
  ActivityController<MainActivity> controller; MainActivity a; PhoneStandIn phone; File wav; final Map<AudioRecord,int[]> samples=new ConcurrentHashMap<>();

  @Before public void setUp()throws Exception{silent=false;wav=File.createTempFile("received",".wav");
    // Samples are written low byte first, and the short cast wraps n*7919. A stopped recorder
    // yields 0 bytes rather than data.
    ShadowAudioRecord.setSourceProvider(record->new ShadowAudioRecord.AudioRecordSource(){public int readInByteArray(byte[] b,int off,int len,boolean blocking){RemoteMicStreamer.sleep(len/96);if(record.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED)return 0;int[] n=samples.computeIfAbsent(record,r->new int[1]);for(int i=0;i<len;i+=2,n[0]++){short s=silent?0:(short)(n[0]*STEP);b[off+i]=(byte)s;b[off+i+1]=(byte)(s>>8);}return len;}});
    controller=Robolectric.buildActivity(MainActivity.class).setup();a=controller.get();}
  /**
   * The thread is read before joining because a destroyed Activity is still reachable through a.
   * The join waits at most 5 s before the assertion.
   */
  @After public void tearDown()throws Exception{controller.pause().stop().destroy();Thread streaming=a.streamer.thread;if(streaming!=null)streaming.join(5000);if(phone!=null)phone.close();wav.delete();
    assertFalse("destroying the Activity closes the streamer",streaming!=null&&streaming.isAlive());}
  String await(java.util.function.Predicate<String> until){return Launch.await(a,until,20000);}
  /**
   * Pending main-looper work is drained first. The returned text is the status right after the
   * click, before any further looper task runs.
   */
  String start(String base){ShadowLooper.idleMainLooper();a.url.setText(base);a.start.performClick();return a.status.getText().toString();}

  @Test public void startAsksForTheMicThenRetriesUntilThePhoneIsUp()throws Exception{
    PackageManager pm=a.getPackageManager();assertEquals("com.qualerix.wificameraremote",a.getPackageName());
    // The manifest must request RECORD_AUDIO, or the permission flow below cannot be reached.
    assertTrue(Arrays.asList(pm.getPackageInfo(a.getPackageName(),PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    // The port was free a moment ago and is now closed, so the first connection attempts fail.
    int port;try(ServerSocket free=new ServerSocket(0)){port=free.getLocalPort();}
    assertTrue(start("http://127.0.0.1:"+port).startsWith("permission"));
    ShadowActivity.PermissionsRequest asked=shadowOf(a).getLastRequestedPermission();assertEquals(73,asked.requestCode);assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},asked.requestedPermissions);
    // With nothing listening, the status reaches "disconnected". Stop and Start then restart the
    // streamer on the same port.
    Launch.grant(a);await(t->t.startsWith("disconnected"));a.stop.performClick();start("http://127.0.0.1:"+port);
    // Exactly one live thread named remote-mic-stream must remain, so the restart has not left the
    // old thread running.
    await(t->Thread.getAllStackTraces().keySet().stream().filter(x->x.isAlive()&&x.getName().equals("remote-mic-stream")).count()==1);
    // Once PhoneStandIn listens on that port, the retry must reach it: the pairing code shows,
    // approval follows, and frames arrive.
    phone=new PhoneStandIn(port,wav);await(t->phone.pendingCode!=null&&t.contains(phone.pendingCode));phone.approve();await(t->phone.frames>0);}

  @Test public void pairsStreamsStopsAndStreamsAgainWithoutPairing()throws Exception{
    // Port 0 lets the system choose; port() reads the chosen one.
    Launch.grant(a);phone=new PhoneStandIn(0,wav);start("http://127.0.0.1:"+phone.port());
    // Diagnose is pressed while pairing is still pending, and its result is awaited after
    // approval.
    await(t->phone.pendingCode!=null&&t.startsWith("pairing")&&t.contains("配对码 "+phone.pendingCode));a.diagnose.performClick();phone.approve();await(t->t.contains("眼镜麦已安全配对"));
    // Pairing must leave a key under phone_key in remote_mic_v3. The test then waits for 50 frames
    // beyond those seen at the diagnosis.
    assertNotNull(a.getSharedPreferences("remote_mic_v3",0).getString("phone_key",null));await(t->t.contains("诊断通过 · 48 kHz"));long diagnosed=phone.frames;await(t->phone.frames>=diagnosed+50);
    // A Stop must never pass through "disconnected". It is complete when PhoneStandIn counts one
    // closed connection and the thread has ended.
    a.stop.performClick();await(t->{assertFalse(t,t.startsWith("disconnected"));return phone.closed==1&&!a.streamer.thread.isAlive();});
    // The file holds a 44-byte header plus at least 50 frames of 1920 bytes.
    byte[] got=Files.readAllBytes(wav.toPath());assertTrue(got.length>=44+50*1920);
    // Each sample minus the one before, cast to short, must be 7919. For samples 4 and 5, 31676
    // and -25941 give -57617, which wraps to 7919. This holds only if no sample was dropped or
    // repeated.
    for(int i=46;i+1<got.length;i+=2)assertEquals("sample "+(i-44)/2,STEP,(short)(((got[i]&255)|got[i+1]<<8)-((got[i-2]&255)|got[i-1]<<8)));
    long before=phone.frames;start(a.url.getText().toString());
    // Of the pairing or ready states, ready must come first, so the stored key is reused without
    // pairing again.
    assertTrue(await(t->t.matches("^(pairing|ready).*")).startsWith("ready"));await(t->phone.frames>before+50);
    // Diagnosing while streaming passes through a "diagnostic" state and reports an average.
    a.diagnose.performClick();assertTrue(await(t->!t.startsWith("ready")).startsWith("diagnostic"));await(t->t.contains("诊断通过 · 平均 "));}

  @Test public void diagnoseWhenIdlePassesOnSoundAndCatchesASilentMic(){
    // Diagnosing with the streamer idle keeps the "off" prefix and passes with a peak.
    Launch.grant(a);a.diagnose.performClick();await(t->t.startsWith("off")&&t.contains("诊断通过 · 48 kHz · 峰值 "));
    // silent switches the source to zeros, so the same Diagnose must now report empty audio.
    silent=true;a.diagnose.performClick();await(t->t.contains("检测到空音频 · 请重试"));}
}
