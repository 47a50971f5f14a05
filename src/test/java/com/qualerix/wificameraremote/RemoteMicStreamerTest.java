/*
 * Checks RemoteMicStreamer.stats on synthetic frames; frame writes SAMPLES little-endian 16-bit
 * values from a formula of the index.
 */
package com.qualerix.wificameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RemoteMicStreamerTest {
  static byte[] frame(java.util.function.IntUnaryOperator sample){byte[] b=new byte[RemoteMicStreamer.SAMPLES*2];for(int i=0;i<RemoteMicStreamer.SAMPLES;i++){int s=sample.applyAsInt(i);b[2*i]=(byte)s;b[2*i+1]=(byte)(s>>8);}return b;}

  @Test public void levelIsRmsInDbfsWithAFloor(){
    // 3277/32768 is about 0.1, and 20·log10(0.1) is -20. The silence floor of -90.3 is
    // 20·log10(1/32768).
    assertEquals(-20,RemoteMicStreamer.stats(frame(i->i%2==0?3277:-3277)).db,0.05);
    assertEquals(-90.3,RemoteMicStreamer.stats(frame(i->0)).db,0.05);}

  @Test public void clippingAndWind(){
    // 96 samples at 32700 out of 960 give 0.1; the 96 at exactly 32600 do not count.
    assertEquals("only samples above 32600 clip",0.1,RemoteMicStreamer.stats(frame(i->i<96?32700:i<192?32600:20000)).clipShare,1e-6);
    // In 960 samples, blocks of 54 make 18 blocks with 17 sign changes, and blocks of 53 make 19
    // blocks with 18 changes. This sets the wind boundary for loud frames.
    assertTrue("loud, 17 sign changes",RemoteMicStreamer.stats(frame(i->i/54%2==0?20000:-20000)).wind);
    assertFalse("loud, 18 sign changes",RemoteMicStreamer.stats(frame(i->i/53%2==0?20000:-20000)).wind);
    assertFalse("quiet, 17 sign changes",RemoteMicStreamer.stats(frame(i->i/54%2==0?300:-300)).wind);}
}
