/*
 * Runs a whole session by hand: it swaps the recorder's input for a looped PCM buffer, types the
 * phone URL and presses Start, and grants the mic if asked. It then streams for the given seconds,
 * presses Diagnose, Stop and Diagnose again, and prints each change of the status line. The static
 * await and grant are also what MainActivityTest drives the Activity with.
 */
package com.qualerix.wificameraremote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on this machine: Robolectric hosts MainActivity, and a 48 kHz mono 16-bit WAV, looped and paced in
 * real time, stands in for the glasses' microphone (silence without -Dmic).
 * mvn -q test -Dtest=Launch -Dphone=http://127.0.0.1:8787 -Dmic=speech.wav [-Dseconds=30]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /**
   * Matches the three status texts that this code treats as the end of a diagnosis. Both Diagnose
   * presses wait for one of them.
   */
  static final Predicate<String> DIAGNOSED=t->t.matches(".*(诊断通过|检测到空音频|眼镜麦不可用).*");
  /**
   * print is set only by run, so the same await called from MainActivityTest prints nothing. shown
   * is the last line printed and is kept across calls.
   */
  static boolean print; static String shown="";

  /**
   * Without -Dmic the buffer is one frame of zero bytes, so the loop yields silence. seconds
   * defaults to 30.
   */
  @Test public void run()throws Exception{String mic=System.getProperty("mic","");byte[] pcm=mic.isEmpty()?new byte[RemoteMicStreamer.SAMPLES*2]:wavData(Files.readAllBytes(Paths.get(mic)));long seconds=Long.getLong("seconds",30);print=true;
    // At 48000 samples of 2 bytes per second there are 96 bytes per millisecond, so a 1920-byte
    // read sleeps 20 ms. at wraps at pcm.length, which loops the file.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource(){int at;public int readInByteArray(byte[] b,int off,int len,boolean blocking){RemoteMicStreamer.sleep(len/96);for(int i=0;i<len;i++,at=(at+1)%pcm.length)b[off+i]=pcm[at];return len;}});
    ActivityController<MainActivity> controller=Robolectric.buildActivity(MainActivity.class).setup();MainActivity a=controller.get();
    // This gives the looper up to 1 s to show the first status. The grant happens only if Start
    // actually requested a permission.
    a.url.setText(System.getProperty("phone",""));a.start.performClick();await(a,t->true,1000);if(shadowOf(a).getLastRequestedPermission()!=null){System.out.println("granting the microphone");grant(a);}
    // The predicate turns true once the streaming time is up, and the timeout is one second longer
    // so this wait does not throw.
    long until=System.currentTimeMillis()+seconds*1000;await(a,t->System.currentTimeMillis()>until,seconds*1000+1000);
    // The first Diagnose runs while streaming. The second, after Stop, runs with the streamer
    // idle.
    System.out.println("> 诊断");a.diagnose.performClick();await(a,DIAGNOSED,20000);
    System.out.println("> 停止");a.stop.performClick();await(a,t->true,1000);System.out.println("> 诊断");a.diagnose.performClick();await(a,DIAGNOSED,20000);
    controller.pause().stop().destroy();System.out.println("finished");}

  /** The data chunk of a RIFF WAV file. */
  static byte[] wavData(byte[] wav){ByteBuffer b=ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);for(int at=12;at+8<=wav.length;at+=8+b.getInt(at+4)+(b.getInt(at+4)&1))if(new String(wav,at,4).equals("data"))return Arrays.copyOfRange(wav,at+8,Math.min(wav.length,at+8+b.getInt(at+4)));throw new IllegalArgumentException("no data chunk");}
  /**
   * Marks RECORD_AUDIO granted in Robolectric, then calls onRequestPermissionsResult directly with
   * request code 73, as if the user had allowed it.
   */
  static void grant(MainActivity a){shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);a.onRequestPermissionsResult(73,new String[]{Manifest.permission.RECORD_AUDIO},new int[]{PackageManager.PERMISSION_GRANTED});}
  /**
   * Runs the main looper's tasks one at a time, so that no status line the listener shows is missed, until the
   * status matches; prints each new line (levels aside) when printing.
   */
  static String await(MainActivity a,Predicate<String> until,long ms){ShadowLooper looper=shadowOf(Looper.getMainLooper());for(long end=System.currentTimeMillis()+ms;System.currentTimeMillis()<end;){
      // When idle, it sleeps 5 ms so the streamer's threads can post. Otherwise it runs a single
      // task and reads the status after each one, so an intermediate text cannot be overwritten
      // unseen.
      if(looper.isIdle())RemoteMicStreamer.sleep(5);else looper.runOneTask();String text=a.status.getText().toString();
      // The dB figures are removed before comparing, so "ready · -20 dB · x" after "ready · -21 dB
      // · x" is not printed again.
      if(print&&!text.replaceAll("-?\\d+ dB","").equals(shown.replaceAll("-?\\d+ dB","")))System.out.println(shown=text);if(until.test(text))return text;}
    // On timeout, the error carries the last status text.
    throw new AssertionError("timed out at: "+a.status.getText());}
}
