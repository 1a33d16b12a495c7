/*
 * Shows a full-screen animated busy indicator over a brand background while other work runs, then
 * switches the display onward. getInstance reuses one shared canvas, resets its target screen,
 * title and flags, and starts a new animation thread on every call. Stop ends that thread's loop,
 * after which run shows either the item set by setNextItem or the Displayable given to SetNext or
 * getInstance. paint redraws the background, title and logo only while isInitialized is false,
 * which setTitle, showNotify and hideNotify force; otherwise it draws just the current frame over
 * the previous picture.
 */
package evdalio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class QPProgressScreen extends Canvas implements Runnable {

	/**
	 * Shared across calls, so the images are loaded only once, in the constructor.
	 */
	private static QPProgressScreen instance = null;
	private Display display;
	private Displayable next;
	private Item nextItem;
	private String title;

	private Image Rolling_1 = null, Rolling_2 = null, Rolling_3 = null,
			Rolling_4 = null, Rolling_5 = null, Rolling_6 = null,
			Rolling_7 = null;

	private Image brand_background = null, logo = null;
	private Font headlineFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	private XMS midlet = null;

	private int currentFrame = 0;
	public boolean isInitialized = false;

	private Graphics screen = null;

	int stripY = 0;

	public static QPProgressScreen getInstance(XMS midlet,
			String title, Display display, Displayable next) {
		if (instance == null)
			instance = new QPProgressScreen();
		instance.midlet = midlet;
		instance.display = display;
		instance.next = next;
		instance.title = title;
		// Resetting these flags makes the next paint do a full redraw and lets the new thread's
		// loop run.
		instance.isInitialized = false;
		instance.running = true;
		Thread t = new Thread(instance);
		t.start();
		return instance;
	}

	public QPProgressScreen() {

		this.setTitle(null);
		this.setFullScreenMode(true);

		// A failed image load is only logged, and the images not yet loaded stay null for paint.
		try {

			logo = Image.createImage("/icons/connectinglogo.png");

			Rolling_1 = Image.createImage("/icons/connecting1.png");
			Rolling_2 = Image.createImage("/icons/connecting2.png");
			Rolling_3 = Image.createImage("/icons/connecting3.png");
			Rolling_4 = Image.createImage("/icons/connecting4.png");
			Rolling_5 = Image.createImage("/icons/connecting5.png");
			Rolling_6 = Image.createImage("/icons/connecting6.png");
			Rolling_7 = Image.createImage("/icons/connecting7.png");

			brand_background = Image.createImage("/icons/brand_bg.png");

		} catch (Exception e) {
			U.log(this, "ProgressScreen(): " + e.toString());
		}

	}

	/**
	 * Listen for key pressed
	 * @param keyCode  keycode id
	 */
	protected void keyPressed(int keyCode) {
	}

	/**
	 * Paint brand background, logo, action etc.
	 * @param g Graphics
	 */
	public void paint(Graphics g) {
		// The full redraw happens once per show, hide or title change; later repaints from run
		// draw only a frame and rely on the earlier background staying on screen.
		if (!isInitialized) {

			// screen must be erased
			screen = g;
			screen.setColor(0x000000);
			screen.fillRect(0, 0, getWidth(), getHeight());

			g.drawImage(brand_background, 0, 0, 0);

			// A second copy placed to the right covers screens wider than one background image.
			if (getWidth() > brand_background.getWidth())
				g.drawImage(brand_background, brand_background.getWidth(),
						0, 0);

			g.setColor(0xB2B2B2);

			g.setFont(headlineFont);
			g.drawString(title,
					(getWidth() - g.getFont().charsWidth(
							title.toCharArray(), 0, title.length())) / 2,
					(brand_background.getHeight() - g.getFont()
							.getHeight()) / 2, 0);

			// stripY first sits just below the background and logo when all three images fit; the
			// next test pulls it down to the centred position if it is above that or would run off
			// the bottom. For a 320-pixel screen with 40, 60 and 20 pixel background, logo and
			// frame, 40+60 gives 100, the centre is (320-20-60)/2+60=180, so stripY becomes 180
			// and the logo is drawn at 120.
			if (brand_background.getHeight() + logo.getHeight()
					+ Rolling_1.getHeight() < getHeight())
				stripY = brand_background.getHeight() + logo.getHeight();

			if (stripY < ((getHeight() - Rolling_1.getHeight() - logo
					.getHeight()) / 2)
					+ logo.getHeight()
					|| stripY + Rolling_1.getHeight() > getHeight())
				stripY = ((getHeight() - Rolling_1.getHeight() - logo
						.getHeight()) / 2)
						+ logo.getHeight();

			g.drawImage(logo,
					(getWidth() - logo.getWidth()) / 2,
					stripY - logo.getHeight(), 0);

			isInitialized = true;
		}

		// The modulo in run keeps currentFrame between 0 and 6, one case per frame image; every
		// frame is centred using the first frame's width.
		switch (currentFrame) {
		case 0:
			g.drawImage(Rolling_1, (getWidth() - Rolling_1.getWidth()) / 2,
					stripY, 0);
			break;
		case 1:
			g.drawImage(Rolling_2, (getWidth() - Rolling_1.getWidth()) / 2,
					stripY, 0);
			break;
		case 2:
			g.drawImage(Rolling_3, (getWidth() - Rolling_1.getWidth()) / 2,
					stripY, 0);
			break;
		case 3:
			g.drawImage(Rolling_4, (getWidth() - Rolling_1.getWidth()) / 2,
					stripY, 0);
			break;
		case 4:
			g.drawImage(Rolling_5, (getWidth() - Rolling_1.getWidth()) / 2,
					stripY, 0);
			break;
		case 5:
			g.drawImage(Rolling_6, (getWidth() - Rolling_1.getWidth()) / 2,
					stripY, 0);
			break;
		case 6:
			g.drawImage(Rolling_7, (getWidth() - Rolling_1.getWidth()) / 2,
					stripY, 0);
			break;
		}
	}

	private boolean running = true;

	/**
	 * Runnable thread method
	 */
	public void run() {
		try {
			while (running) {
				// Advances through the seven frames, one every 250 ms, until Stop or an interrupt
				// clears running.
				currentFrame = (currentFrame + 1) % 7;
				repaint();
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					U.log(this, "Interrupt thread while sleep");
					running = false;
				}
			}
		} catch (Exception e) {
			U.log(this, "run(): " + e.toString());
		}
		// A pending item takes priority and is cleared so that a later run does not reuse it;
		// otherwise the stored next screen is shown and the session is repainted.
		if (nextItem != null) {
			midlet.getDisplay().setCurrentItem(nextItem);
			nextItem = null;
		} else {
			midlet.getDisplay().setCurrent(next);
			midlet.QPSession.repaint();
		}

	}

	public void Stop() {
		running = false;
	}

	public void SetNext(Displayable anext) {
		next = anext;
	}

	public void setNextItem(Item item) {
		nextItem = item;
	}

	public void setTitle(String title) {
		this.title = title;
		// Clearing isInitialized makes the next paint redraw the new title.
		isInitialized = false;
	}

	protected void hideNotify() {
		isInitialized = false;
	}

	protected void showNotify() {
		isInitialized = false;
	}
}
