/*
 * The MIDlet: creates the one SokobanCanvas on the first start, and saves the settings and
 * progress before it ends.
 */
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
	public static Main midlet;
	public String wapLink;
	private SokobanCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			midlet = this;
			canvas = new SokobanCanvas();
		}
	}
	protected void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
		canvas.saveRecords();
		notifyDestroyed();
	}
}
