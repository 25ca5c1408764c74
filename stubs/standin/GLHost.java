// Stand-in for the GL host of android.opengl.GLSurfaceView (the GL thread with its EGL surface and
// GL10), which never runs under Robolectric: there the view's own GL thread starts but waits for a
// surface that is never made. GLHost is a thread that calls the view's renderer as that GL thread
// would: once the view has a size, onSurfaceCreated and onSurfaceChanged with that size (again when
// it changes), then onDrawFrame each time the view asks for a frame (requestRender; at most one frame
// per 16 ms), with a GL11 that draws nothing. It stops when the view's GL thread is told to exit (the view leaves its
// window, or Robolectric resets it after a test) or when another view is attached.
package standin;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL11;

public class GLHost implements Runnable, InvocationHandler {

	private static GLHost current;

	private final GLSurfaceView view;
	private final GLSurfaceView.Renderer renderer;
	// The lock the view's GL thread waits on; requestRender sets the thread's flag and notifies it.
	private final Object manager;
	private final Object glThread;
	private final Field requestRender;
	private final Field shouldExit;
	private int width;
	private int height;
	private boolean drawing = true;
	private boolean stopped;
	private Throwable failure;
	private int textures;

	// Starts drawing the view (the game screen's GameBoard), in place of any view attached before.
	public static synchronized void attach(GLSurfaceView view) {
		if (current != null) {
			synchronized (current.manager) {
				current.stopped = true;
			}
		}
		try {
			current = new GLHost(view);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		Thread thread = new Thread(current, "GLHost");
		thread.setDaemon(true);
		thread.start();
	}

	// Waits until the surface is sized and the view asks for no more frames (animations done); false
	// after timeoutMs. Throws what a renderer call threw, as the app would crash on it.
	public static boolean awaitIdle(long timeoutMs) throws InterruptedException {
		GLHost host = current;
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			synchronized (host.manager) {
				if (host.failure != null) {
					throw new RuntimeException("GL renderer failed", host.failure);
				}
				if (!host.drawing && !host.requested()) {
					return true;
				}
			}
			Thread.sleep(10);
		}
		return false;
	}

	private GLHost(GLSurfaceView view) throws ReflectiveOperationException {
		this.view = view;
		renderer = (GLSurfaceView.Renderer) field(GLSurfaceView.class, "mRenderer").get(view);
		glThread = field(GLSurfaceView.class, "mGLThread").get(view);
		manager = field(GLSurfaceView.class, "sGLThreadManager").get(null);
		requestRender = field(glThread.getClass(), "mRequestRender");
		shouldExit = field(glThread.getClass(), "mShouldExit");
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private boolean requested() {
		try {
			return requestRender.getBoolean(glThread);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean sized() {
		return view.getWidth() == width && view.getHeight() == height;
	}

	@Override
	public void run() {
		GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, this);
		try {
			while (true) {
				synchronized (manager) {
					drawing = false;
					// Like the GL thread: wait for a surface with a size, and for a frame request or
					// a new size.
					while (!stopped && !shouldExit.getBoolean(glThread)
							&& (view.getWidth() == 0 || view.getHeight() == 0 || (!requested() && sized()))) {
						manager.wait(10);
					}
					if (stopped || shouldExit.getBoolean(glThread)) {
						return;
					}
					requestRender.setBoolean(glThread, false);
					drawing = true;
				}
				if (!sized()) {
					if (width == 0) {
						renderer.onSurfaceCreated(gl, null);
					}
					width = view.getWidth();
					height = view.getHeight();
					renderer.onSurfaceChanged(gl, width, height);
				}
				renderer.onDrawFrame(gl);
				Thread.sleep(16);
			}
		} catch (Throwable e) {
			synchronized (manager) {
				failure = e;
			}
			e.printStackTrace();
		}
	}

	// The GL: every call draws nothing; glGenTextures hands out new names; other results are 0,
	// false or null.
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
			for (int i = 0; i < (Integer) args[0]; i++) {
				((int[]) args[1])[(Integer) args[2] + i] = ++textures;
			}
		}
		if (method.getReturnType() == int.class) {
			return 0;
		}
		if (method.getReturnType() == boolean.class) {
			return false;
		}
		return null;
	}
}
