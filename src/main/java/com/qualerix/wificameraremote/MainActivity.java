/*
 * Builds the whole screen in code as one vertical column and hands every button to a single
 * RemoteMicStreamer. The streamer reports back through a three-value listener that rewrites the
 * status line. Permission results can restart it, and the Activity closes it when destroyed.
 */
package com.qualerix.wificameraremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's start: the phone's base URL, Start, Stop and Diagnose, and a status line that the streamer's listener fills.
 */
public final class MainActivity extends Activity {
  EditText url; TextView status; Button start, stop, diagnose; RemoteMicStreamer streamer;
  @Override protected void onCreate(Bundle saved){super.onCreate(saved);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
    url=new EditText(this);url.setHint("http://127.0.0.1:8787");url.setSingleLine(true);root.addView(url);status=new TextView(this);status.setText("off");
    // The click lambdas read streamer only when clicked, so assigning it on the next line still
    // works. The URL is trimmed before Start.
    root.addView(start=button("开始",v->streamer.start(url.getText().toString().trim())));root.addView(stop=button("停止",v->streamer.stop()));root.addView(diagnose=button("诊断",v->streamer.diagnose()));root.addView(status);setContentView(root);
    // For state "ready", level -20.4 and detail "x", the line reads "ready · -20 dB · x".
    // Launch.await strips the "-20 dB" part when it compares lines.
    streamer=new RemoteMicStreamer(this,(state,db,detail)->status.setText(state+" · "+Math.round(db)+" dB · "+detail));}
  Button button(String label,View.OnClickListener click){Button b=new Button(this);b.setText(label);b.setOnClickListener(click);return b;}
  /**
   * Request code 73 is the streamer's. Start runs again only while the streamer is still wanted, so a grant asked for by Diagnose starts nothing.
   */
  @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){if(code==73&&streamer.wanted&&streamer.hasPermission())streamer.start(streamer.base);}
  /**
   * The streamer is closed before super.onDestroy. MainActivityTest's tearDown requires the
   * streaming thread to have ended once the Activity is destroyed.
   */
  @Override protected void onDestroy(){streamer.close();super.onDestroy();}
}
