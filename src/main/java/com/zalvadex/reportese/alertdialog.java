/*
 * Shows a small dialog-styled Activity whose title, message, width and buttons come from intent
 * extras, then hands the user's choice back to the caller with setResult. onCreate reads the
 * extras and builds either a single OK button or a Yes and No pair. Each button's listener stores
 * its code in the static resultado and calls returnResult, which attaches resultado and tipo to
 * the launching intent and finishes. Back and menu keys are swallowed. onStop closes the dialog
 * only while the screen is still on, so it survives the screen turning off.
 */
package com.zalvadex.reportese;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class alertdialog extends Activity {
    /**
     * Static result code: 0 for OK, 1 for Yes, 2 for No. It is -1 until a button is pressed and is
     * never reset here, so it keeps the last answer across dialogs.
     */
    public static int resultado = -1;
    public String titulo, mensaje;
    public static Button btnok;
    public static Button btnsi, btnno;
    /**
     * Static, so when there are no extras it keeps the previous dialog's value; it is echoed back
     * together with the answer.
     */
    public static int tipo;
    private boolean yesno;
    /**
     * Window width in pixels, taken from the extras; 0 or less means the window wraps its content.
     */
    public int width = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.alertdialog);
        
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.setFinishOnTouchOutside(false);

        Bundle extras = getIntent().getExtras();

        // With no extras, title and message stay null, width is 0 and yesno is false, so an empty
        // dialog with one OK button appears.
        if (extras != null) {
            titulo = extras.getString("titulo");
            mensaje = extras.getString("mensaje");
            tipo = extras.getInt("tipo");
            width = extras.getInt("width");
            yesno = extras.getBoolean("yesno");

        }
        // Example: a width of 600 gives a window 600 pixels wide whose height wraps its content.
        if (width > 0) {
            this.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
        } else {
            this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        EditText emensaje = findViewById(R.id.admensaje);
        emensaje.setText(mensaje);
        // Clicks and focus are turned off so the message is shown read-only and no keyboard opens.
        emensaje.setClickable(false);
        emensaje.setFocusable(false);
        emensaje.setFocusableInTouchMode(false);

        TextView msgTitle = findViewById(R.id.msgtitle);
        msgTitle.setText(titulo);
        LinearLayout ll = findViewById(R.id.llbotones);

        LinearLayout.LayoutParams p ;
        if (!yesno){
            Button btnok = new Button(this);
            btnok.setText("OK");
            btnok.setTypeface(null, Typeface.BOLD);
            btnok.setTextColor(Color.WHITE);
            btnok.setBackgroundResource(R.drawable.shape_gradientb_w);
            p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.weight = 6;
            p.leftMargin = 10;
            p.rightMargin = 10;
            btnok.setLayoutParams(p);
            ll.addView(btnok);
            btnok.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resultado = 0;
                    returnResult();
                }
            });
        }else{
            Button btnsi = new Button(this);
            btnsi.setText(getResources().getString(R.string.si));
            btnsi.setBackgroundResource(R.drawable.shape_gradientb_w);
            btnsi.setTypeface(null, Typeface.BOLD);
            btnsi.setTextColor(Color.WHITE);
            p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.weight = 4;
            p.leftMargin = 10;
            p.rightMargin = 10;
            btnsi.setLayoutParams(p);
            ll.addView(btnsi);
            btnsi.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resultado = 1;
                    returnResult();
                }
            });

            Button btnno = new Button(this);
            btnno.setText("No");
            btnno.setBackgroundResource(R.drawable.shape_gradientb_w);
            btnno.setTypeface(null, Typeface.BOLD);
            btnno.setTextColor(Color.WHITE);

            // The No button reuses the Yes button's params, so both get weight 4 and 10-pixel side
            // margins.
            btnno.setLayoutParams(p);
            ll.addView(btnno);
            btnno.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resultado = 2;
                    returnResult();
                }
            });
        }
    }

    /**
     * The launching intent is reused as the result, so the caller gets its own extras back plus
     * resultado and tipo, with RESULT_OK for every button.
     */
    private void returnResult() {
        Intent resultIntent = getIntent();
        resultIntent.putExtra("resultado", resultado);
        resultIntent.putExtra("tipo", tipo);
        setResult(RESULT_OK, resultIntent);
        this.finish();
    }

    public void onStop() {
        super.onStop();
        PowerManager pm;
        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        // If the activity stops while the screen is still on, for example because another activity
        // covers it, the dialog ends without setResult and the caller receives RESULT_CANCELED. A
        // stop caused by the screen turning off leaves it open.
        if (isScreenOn && !this.isFinishing()) {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back and menu are consumed on both key down and key up, so neither key closes the
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
