/*
 * Opens a window holding one canvas and runs a fixed sequence of drawing passes through
 * java.awt.Graphics. The passes draw shapes, lines, text or copied areas at coordinates taken from
 * one shared array of pseudo-random numbers. main reads an optional iteration count, packs and
 * shows the frame, then calls randomCoordinates once, since every pass reads the data, colors and
 * fonts arrays it fills. Each pass gets its own Graphics and calls sync after each primitive,
 * which flushes the toolkit periodically and ends the program once the window is closing.
 * initCopyArea runs right before copyAreaTest so there is a striped image to copy.
 */
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

// This is a test program that can exercise the primitive graphics methods
// found in the java.awt.Graphics class (e.g. drawRect, fillRect, drawString...).

class PrimTest extends Canvas {

    static Toolkit toolkit = Toolkit.getDefaultToolkit();
    static Color colors[];
    static Font fonts[];
    /**
     * Counts sync calls since the last toolkit flush.
     */
    static int syncCount = 0;
    /**
     * Volatile because it is written by the window listener and read by the drawing loop running
     * in main's thread.
     */
    static volatile boolean stopNow = false;
    static int iterations = 50;   // default iterations.

    /**
     * Holds the 1000 random coordinates every pass reads; it stays null until randomCoordinates
     * runs.
     */
    int data[];
    /**
     * Set by getPreferredSize, which pack consults before randomCoordinates runs. It then fixes
     * the coordinate range at 400 and turns off string centering.
     */
    boolean bigScreen = false;
    boolean XORExceptionSeen = false;

    private PrimTest() {}

    class Rect {
	int x, y, width, height;

	/**
	 * Turns the corner points (data[i], data[i+1]) and (data[i+2], data[i+3]) into a top-left
	 * origin with nonnegative size. For example, 50,10,20,30 gives x=20, width=30, y=10,
	 * height=20.
	 */
	void getRect(int data[], int i) {

	    if (data[i] < data[i+2]) {
		x = data[i];
		width = data[i + 2] - data[i];
	    } else {
		x = data[i + 2];
		width = data[i] - data[i+2];
	    }

	    if (data[i+1] < data[i+3]) {
		y = data[i + 1];
		height = data[i + 3] - data[i + 1];
	    } else {
		y = data[i + 3];
		height = data[i + 1] - data[i + 3];
	    }
	}
    }

    void clearRectTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	g.setColor(Color.black);
	// Paints black first so each cleared rectangle shows up against it.
	g.fillRect(0, 0, getSize().width, getSize().height);
	int data[] = this.data;

	// Starting at length-10 leaves room for every read up to i+5, and the stride of 4 gives each
	// rectangle fresh corners. With 1000 values, i runs 990, 986, … down to 2.
	for (int i = data.length - 10; i >= 0; i -= 4) {
	    r.getRect(data, i);
	    g.clearRect(r.x, r.y, r.width, r.height);
	    sync();
	}

	toolkit.sync();
	g.dispose();
    }

    void copyAreaTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	int data[] = this.data;

	for (int i = data.length - 10; i >= 0; i -= 4) {
	    r.getRect(data, i);
	    // The offset runs from this rectangle's first corner to the point at i+4, i+5, so dx and
	    // dy can be negative.
	    g.copyArea(r.x, r.y, r.width, r.height,
			 data[i+4] - data[i], data[i+4 + 1] - data[i + 1]);
	    sync();
	}

	toolkit.sync();
	g.dispose();
    }

    void drawArcTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	g.clearRect(0, 0, getSize().width, getSize().height);
	int data[] = this.data;

	for (int j = 0 ; j < colors.length ; j++) {
	    g.setColor(colors[j]);
	    // Steps by 1, so neighbouring arcs share three of their four corner values.
	    for (int i = data.length - 10; i >= 0; i--) {
		r.getRect(data, i);
		g.drawArc(r.x, r.y, r.width, r.height, 
				data[i+4] % 360, data[i+5] % 360);
		sync();
	    }
	}

	toolkit.sync();
	g.dispose();
    }

    void drawLineTest() {

	Graphics g = getGraphics();
	g.clearRect(0, 0, getSize().width, getSize().height);
	g.setColor(Color.black);
	int data[] = this.data;

	// drawLine() test.
	for (int j = 0 ; j < colors.length ; j++) {
	    g.setColor(colors[j]);
	    for (int i = data.length - 10; i >= 0; i -= 4) {
		g.drawLine(data[i], data[i + 1], data[i + 2], data[i + 3]);
		sync();
	    }
	}

	// drawPolyline() test.
	g.clearRect(0, 0, getSize().width, getSize().height);
	int nPoints = 4;
	int xPoints[] = new int[nPoints];
	int yPoints[] = new int[nPoints];
	// Each polyline takes its x values from four consecutive entries and its y values from the
	// next four, reading up to i+7.
	for (int i = data.length - 10; i >= 0; i -= 4) {
	    xPoints[0] = data[i];
	    xPoints[1] = data[i+1];
	    xPoints[2] = data[i+2];
	    xPoints[3] = data[i+3];
	    yPoints[0] = data[i+4];
	    yPoints[1] = data[i+5];
	    yPoints[2] = data[i+6];
	    yPoints[3] = data[i+7];
	    g.drawPolyline(xPoints, yPoints, nPoints);
	    sync();
	}

	// XOR mode drawLine() test.
	g.clearRect(0, 0, getSize().width, getSize().height);

	try { 
	    g.setXORMode(Color.white);
	} catch (UnsupportedOperationException e) {
	    // Slightly lame, but we'll allow drawLineTest() to
	    // proceed in the event that we're talking to a
	    // java.awt.Graphics which doesn't implement XOR mode.
	    if (XORExceptionSeen == false) {
		System.err.println("Warning: setXORMode not supported.");
		XORExceptionSeen = true;
	    }
	}

	// Every segment here keeps the color left by the first loop (colors[7]), drawn in XOR mode
	// with white wherever that mode is supported.
	for (int i = data.length - 15; i >= 0; i -= 4) {
	    g.drawLine(data[i], data[i + 1], data[i + 2], data[i + 3]);
	    sync();
	}

	toolkit.sync();
	g.dispose();
    }

    void drawOvalTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	g.clearRect(0, 0, getSize().width, getSize().height);
	int data[] = this.data;

	for (int j = 0 ; j < colors.length ; j++) {
	    g.setColor(colors[j]);
	    for (int i = data.length - 10; i >= 0; i -= 4) {
		r.getRect(data, i);
		g.drawOval(r.x, r.y, r.width, r.height);
		sync();
	    }
	}

	toolkit.sync();
	g.dispose();
    }

    void drawRectTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	g.clearRect(0, 0, getSize().width, getSize().height);
	g.setColor(Color.black);
	int data[] = this.data;

	for (int j = 0 ; j < colors.length ; j++) {
	    g.setColor(colors[j]);
	    for (int i = data.length - 10; i >= 0; i -= 4) {
		r.getRect(data, i);
		g.drawRect(r.x, r.y, r.width, r.height);
		sync();
	    }
	}

	toolkit.sync();
	g.dispose();
    }

    void drawRoundRectTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	g.clearRect(0, 0, getSize().width, getSize().height);
	g.setColor(Color.black);
	int data[] = this.data;

	for (int j = 0 ; j < colors.length ; j++) {
	    g.setColor(colors[j]);
	    for (int i = data.length - 10; i >= 0; i -= 4) {
		r.getRect(data, i);
		g.drawRoundRect(r.x, r.y, r.width, r.height, 50, 50);
		sync();
	    }
	}

	toolkit.sync();
	g.dispose();
    }

    void drawStringTest() {

	Graphics g = getGraphics();
	g.clearRect(0, 0, getSize().width, getSize().height);
	g.setColor(Color.black);
	int data[] = this.data;
	String s1 = "Hello there";
	String s2 = "abc";
	String s3 = "This is a slightly longer string";

	for (int j = 0; j < colors.length; j++) {
	    int xOffsets[] = new int[3];
	    g.setColor(colors[j]);
	    // j & 3 cycles through the four fonts, so colors[5] is paired with fonts[1].
	    g.setFont(fonts[j & 3]);
	    FontMetrics fm = g.getFontMetrics();

	    // Half of each string's width is subtracted from its x so the string is centered on the
	    // data point. On a big screen the offsets stay zero.
	    if (bigScreen == false) {
		xOffsets[0] = fm.stringWidth(s1) / 2;
		xOffsets[1] = fm.stringWidth(s2) / 2;
		xOffsets[2] = fm.stringWidth(s3) / 2;
	    }

	    // Steps by 6 because each pass places three strings at three x,y pairs.
	    for (int i = data.length - 10; i >= 0; i -= 6) {
		g.drawString(s1, data[i] - xOffsets[0], data[i+1]);

		g.drawString(s2, data[i+2] - xOffsets[1], data[i+3]);

		g.drawString(s3, data[i+4] - xOffsets[2], data[i+5]);

		sync();
	    }
	}

	toolkit.sync();
	g.dispose();
    }

    void fill3DRectTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	int j = 0;
	g.clearRect(0, 0, getSize().width, getSize().height);
	g.setColor(Color.black);
	int data[] = this.data;

	for (int i = data.length - 10; i >= 0; i--) {
	    // j advances before it is used, so the first rectangle gets colors[1], and the loop then
	    // cycles through all eight colors.
	    j = (j+1) % colors.length;
	    g.setColor(colors[j]);
	    r.getRect(data, i);
	    // The low bit of data[i+4] decides whether the 3D rectangle looks raised.
	    g.fill3DRect(r.x, r.y, r.width, r.height, (data[i+4] & 1) == 1);
	    sync();
	}

	toolkit.sync();
	g.dispose();
    }

    void fillOvalTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	int j = 0;
	g.clearRect(0, 0, getSize().width, getSize().height);
	int data[] = this.data;

	for (int i = data.length - 10; i >= 0; i--) {
	    j = (j+1) % colors.length;
	    g.setColor(colors[j]);
	    r.getRect(data, i);
	    g.fillOval(r.x, r.y, r.width, r.height);
	    sync();
	}

	toolkit.sync();
	g.dispose();
    }

    void fillRectTest() {

	Rect r = new Rect();
	Graphics g = getGraphics();
	int j = 0;
	g.clearRect(0, 0, getSize().width, getSize().height);
	g.setColor(Color.black);
	int data[] = this.data;

	for (int i = data.length - 10; i >= 0; i--) {
	    j = (j+1) % colors.length;
	    g.setColor(colors[j]);
	    r.getRect(data, i);
	    g.fillRect(r.x, r.y, r.width, r.height);
	    sync();
	}

	toolkit.sync();
	g.dispose();
    }

    public Dimension getMaximumSize() {
	// Maximize in the correct orientation.

	Dimension d = toolkit.getScreenSize();
	// Returns a square that fits the screen's shorter side. A 1920x1080 screen gives 1000x1000.
	if (d.width > d.height) { 
	    d.height -= 80;
	    d.width = d.height;
	} else {
	    d.width -= 6;
	    d.height = d.width;
	}
	return d;
    }

    public Dimension getPreferredSize() {

	Dimension d = getMaximumSize();

	// That 1000x1000 square is capped to 600x400 and marks the screen as big. The
	// non-short-circuit & still gives plain boolean AND here.
	if ((d.width > 600) & (d.height > 400)) {
	    d.width = 600;
	    d.height = 400;
	    bigScreen = true;
	}

	return d;
    }

    void initCopyArea() {

	Graphics g = getGraphics();
	int j = 0, i = 0, x = 0, y = 0, width = getSize().width,
	    height = getSize().height;

	g.clearRect(0, 0, getSize().width, getSize().height);

	// Fills nested rectangles in cycling colors, with insets that grow by one step each time
	// round. On a 600x400 canvas the height after step n is 400-2n(n+1): 36 at n=13, then negative
	// at n=14. That stops the loop after 14 fills.
	while (true) {
	    g.setColor(colors[j]);
	    // cycle to the next color.
	    j = (j + 1) % colors.length;

	    int wInc = getSize().width * i / 200;
	    int hInc = getSize().height * i / 200;
	    x += wInc;
	    width -= 2*wInc;
	    y += hInc;
	    height -= 2*hInc;

	    if (height <= 0) {
		g.dispose();
		return;
	    }

	    g.fillRect(x, y, width, height);
	    i++;
	}
    }

    public static void main(String args[]) {

	// An optional argument gives the number of iterations.
	for (int i = 0; i < args.length ; i++) {
	    String arg = args[i];
	    try {
		iterations = Integer.parseInt(arg);
		// Values below 1 fall back to 50. When several numbers are given, the last one wins.
		if (iterations < 1) {
		    iterations = 50;
		}
	    } catch (NumberFormatException e) {
		System.err.println("Bad command line argument '" +
					arg + "'");
		System.exit(1);
	    }
	}

	Frame frame = new Frame("PrimTest");
	PrimTest canvas = new PrimTest();

	frame.setLayout(new BorderLayout());
	frame.add("Center", canvas);
	frame.pack();
	// pack has already settled the canvas size that randomCoordinates reads.
	frame.show();
	frame.setLocation(3, 20);

        // Exit when the window is closed.
	frame.addWindowListener(
	    new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    stopNow = true;
		}
	    }
	);

	// Create the random coordinates up front so that their cost
	// isn't included in the timing loop.
	canvas.randomCoordinates();

	for (int i = 1; i <= iterations; i++) {
	    canvas.fillRectTest();
	    canvas.fillOvalTest();
	    canvas.fill3DRectTest();
	    canvas.drawRectTest();
	    canvas.drawLineTest();
	    canvas.initCopyArea();
	    canvas.copyAreaTest();
	    canvas.drawRoundRectTest();
	    canvas.drawOvalTest();
	    canvas.drawArcTest();
	    canvas.drawStringTest();
	    canvas.clearRectTest();

	    // Pauses between rounds so each finished round stays visible.
	    sleep(2000);
	}

	System.exit(0);
    }

    void randomCoordinates() {

	data = new int[1000];

	// The fixed seed makes every run draw the same coordinates.
	Random rand = new Random(0);

	// Generate random coordinates for use in the testing
	// methods.
	int range;
	// A range of 400 matches the capped 400-pixel height. Otherwise the canvas's smaller side is
	// used; a zero-sized canvas makes the modulo throw ArithmeticException.
	if (bigScreen == true) {
	    range = 400;
	} else  if (getSize().width < getSize().height) { 
	    range = getSize().width;
	} else {
	    range = getSize().height;
	}
	for (int i = 0; i < data.length; i++) {
	    // Masking to 24 bits clears the sign bit, so each value falls in 0..range-1.
	    data[i] = (rand.nextInt() & 0xffffff) % range;
	}

	colors = new Color[ 8 ];
	colors[0] = Color.gray;
	colors[1] = Color.white;
	colors[2] = Color.yellow;
	colors[3] = Color.blue;
	colors[4] = Color.cyan;
	colors[5] = Color.red;
	colors[6] = Color.green;
	colors[7] = Color.black;

	fonts = new Font[ 4 ];
	fonts[0] = new Font("Serif", Font.PLAIN, 10);
	fonts[1] = new Font("SansSerif", Font.BOLD, 20);
	fonts[2] = new Font("Monospaced", Font.ITALIC, 8);
	fonts[3] = new Font("Serif", Font.BOLD, 14);
    }

    static void sleep(int n) {
	try {
	    Thread.sleep(n);
	} catch (InterruptedException e) {}
    }

    static void sync() {

	// Every pass calls sync after each primitive, so closing the window stops the program within
	// one drawing call.
	if (stopNow) System.exit(0);

	// The test reads the count before incrementing it, so the toolkit is flushed once every 102
	// calls, after which the count restarts at 0.
	if (syncCount++ > 100) {
	    toolkit.sync();
	    syncCount = 0;
	}
    }
}
