/*
 * Stand-in for WebRTC's SurfaceViewRenderer (a view that shows a video track), Android-only native
 * code not served for a desktop JVM. Not packaged in the SDK's jar.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
	private EglBase.Context eglContext;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	/** Binds the view to the shared EGL context; the callers pass no renderer events (null). */
	public void init(EglBase.Context sharedContext, Object rendererEvents) {
		this.eglContext = sharedContext;
	}
}
