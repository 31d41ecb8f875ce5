/*
 * Callbacks a host provides so sharing from WindInfoView can request permission and open a
 * chooser.
 */
package com.pelnevik.alturario;

import android.content.Intent;

public interface SharePermissionDelegate {
    public boolean shouldRequestPermissionRationale();
    public void requestPermissionForShare(WindInfoView windInfoView);
    public void openChooser(Intent intent);
}
