/*
 * Draws one frame of a strip image at a set position through SoundCanvas.drawImageRegion; frames
 * are read top to bottom when the image is taller than one frame, and left to right otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    private SoundCanvas canvas;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frame;
    private int posX;
    private int posY;

    private boolean visible = true;
    private boolean vertical;

    public SpriteAnimation(final SoundCanvas sc, final Image img, final int frameW, final int frameH) {
        canvas = sc;
        image = img;
        frameWidth = frameW;
        frameHeight = frameH;

        if (image.getHeight() > frameH) {
            vertical = true;
        } else {
            vertical = false;
        }
    }

    public void setFrame(final int frame) {
        this.frame = frame;
    }

    public void setPosition(final int x, final int y) {
        posX = x;
        posY = y;
    }

    public void paint(final Graphics g) {
        if (visible == false) return;

        if (vertical) {
            // Frame n starts n frame heights down, e.g. frame 2 of 16-pixel frames at source y 32;
            // the horizontal case steps by frameWidth the same way.
            canvas.drawImageRegion(g, image, 0, frame * frameHeight, frameWidth, frameHeight, 0, posX, posY);
        } else {
            canvas.drawImageRegion(g, image, frame * frameWidth, 0, frameWidth, frameHeight, 0, posX, posY);
        }
    }

}
