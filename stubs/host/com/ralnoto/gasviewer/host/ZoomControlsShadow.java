/*
 * Host stand-in: a phone's ZoomButtonsController holds its zoom controls; Robolectric's leaves
 * them out, so getZoomControls() gives a plain ZoomControls view here.
 */
package com.ralnoto.gasviewer.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

@Implements(ZoomButtonsController.class)
public class ZoomControlsShadow extends ShadowZoomButtonsController {
    private ZoomControls controls;

    @Implementation
    @Override
    protected void __constructor__(View ownerView) {
        super.__constructor__(ownerView);
        // Its buttons have no listeners here, unlike Android, where they call the controller's
        // zoom listener.
        controls = new ZoomControls(ownerView.getContext());
    }

    @Implementation
    protected ViewGroup getZoomControls() {
        return controls;
    }
}
