/*
 * Stand-in for WebRTC's EglBase (the shared EGL context of the renderers), which is Android-only
 * native code not served for a desktop JVM. Not packaged in the SDK's jar.
 */
package org.webrtc;

public class EglBase {
	/** The context shared by the renderers and the peer connection. */
	public interface Context {
	}

	private final Context context = new Context() {
	};

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}

	/** Whether release() has freed the context. */
	public boolean released;

	public void release() {
		released = true;
	}
}
