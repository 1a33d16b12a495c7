/*
 * A Canvas subclass whose paint method draws nothing at all.
 */
package evdalio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class EmptyCanvas extends Canvas
{
    protected void paint(Graphics g)
    {

    }
}
