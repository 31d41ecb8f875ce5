/*
 * Small Android helpers. One shows a titled message dialog with a single neutral button. Another
 * writes a bitmap to a given file as JPEG and returns a file Uri pointing at it.
 */
package com.pelnevik.alturario.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Ui {
    public static void showDialog(Context activity, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With a null listener, the neutral button only dismisses the dialog.
        builder.setMessage(text)
              .setTitle(title)
              .setNeutralButton("Continuar", null);
        AlertDialog d = builder.create();
        d.show();
    }
    
    public static Uri getImageUri2() {
    	return null;
    	
    }

	/**
	 * Quality 100 is the highest JPEG setting, and the Uri is returned even when writing fails,
	 * because IOExceptions are only printed.
	 */
	public static Uri getImageUri(Context inContext, Bitmap inImage, File file) {
	  FileOutputStream out = null;
	      try {
	          out = new FileOutputStream(file);
	          inImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	      } catch (IOException e) {
	          e.printStackTrace();
	      } finally {
	          // The stream is closed whether or not compression threw, and a failure to close is
	          // likewise only printed.
	          try {
	              if (out != null) {
	                  out.close();
	              }
	          } catch (IOException e) {
	              e.printStackTrace();
	          }
	      }
		return Uri.fromFile(file);
	}
}
